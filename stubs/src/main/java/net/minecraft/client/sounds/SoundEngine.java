// Stand-in for Minecraft's sound engine (host not served by any registry). Streamed sounds take their audio from the
// sound's getStream hook; the loader and ComputerCraft are told of each new streaming channel.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import dan200.computercraft.client.sound.SpeakerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundEngine {
    /** The loader's PlayStreamingSourceEvent, posted when a streamed sound gets its channel. */
    public interface StreamingListener {
        void onPlayStreaming(SoundEngine engine, SoundInstance sound, Channel channel);
    }

    public static final List<StreamingListener> STREAMING_LISTENERS = new ArrayList<>();

    /** The sound thread; this stand-in runs its tasks at once on the caller's thread. */
    private final Executor executor = Runnable::run;
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Map<SoundInstance, Channel> playing = new LinkedHashMap<>();
    private final List<Channel> opened = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        AudioStream stream = sound.getStream(soundBuffers, new Sound(sound.getLocation(), true), false).join();
        Channel channel = new Channel();
        playing.put(sound, channel);
        opened.add(channel);
        for (StreamingListener listener : STREAMING_LISTENERS) {
            listener.onPlayStreaming(this, sound, channel);
        }
        SpeakerManager.onPlayStreaming(this, channel, stream);
        executor.execute(() -> channel.attachBufferStream(stream));
    }

    public synchronized void stop(SoundInstance sound) {
        Channel channel = playing.remove(sound);
        if (channel != null) channel.stop();
    }

    public synchronized boolean isActive(SoundInstance sound) {
        Channel channel = playing.get(sound);
        return channel != null && !channel.stopped();
    }

    /** One client tick: ticks sounds, refills channels and drops those that have stopped. */
    public synchronized void tick() {
        for (SoundInstance sound : List.copyOf(playing.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) stop(sound);
            }
        }
        playing.values().forEach(Channel::updateStream);
        playing.values().removeIf(Channel::stopped);
    }

    /** The sounds playing now, with their channels. */
    public synchronized Map<SoundInstance, Channel> playing() {
        return new LinkedHashMap<>(playing);
    }

    /** Every channel opened so far, in order. */
    public synchronized List<Channel> openedChannels() {
        return List.copyOf(opened);
    }
}
