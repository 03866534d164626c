// Stand-in for Minecraft's playing-sound description (host not served by any registry), with the loader's getStream hook.
package net.minecraft.client.resources.sounds;

import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return new Random()::nextLong;
    }

    ResourceLocation getLocation();

    float getVolume();

    double getX();

    double getY();

    double getZ();

    /** The loader's hook: where the engine takes a streamed sound's audio from. */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return soundBuffers.getStream(sound.location(), looping);
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
