// Stand-in for NeoForge's physical side (NeoForge is a host no registry serves; only its event bus is real).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
