// Stand-in for Minecraft's ticking sound (host not served by any registry).
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
