// Stand-in for Forge's physical side (Forge is a host no registry serves).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
