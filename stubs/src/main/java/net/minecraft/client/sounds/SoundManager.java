// Stand-in for Minecraft's sound manager (host not served by any registry).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void tick() {
        soundEngine.tick();
    }

    /**
     * engine() is extra: Minecraft's SoundManager keeps its engine private.
     */
    public SoundEngine engine() {
        return soundEngine;
    }
}
