// Stand-in for Minecraft's game client (host not served by any registry): only its sound manager.
package net.minecraft.client;

import net.minecraft.client.sounds.SoundManager;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final SoundManager soundManager = new SoundManager();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** One client tick. */
    public void tick() {
        soundManager.tick();
    }
}
