// Stand-in for Minecraft's sound file cache (host not served by any registry). This client ships no sound files,
// so only sounds that bring their own stream can play.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> getStream(ResourceLocation location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException(location.toString()));
    }
}
