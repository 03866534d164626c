// Stand-in for Minecraft's sound categories (host not served by any registry).
package net.minecraft.sounds;

public enum SoundSource {
    RECORDS
}
