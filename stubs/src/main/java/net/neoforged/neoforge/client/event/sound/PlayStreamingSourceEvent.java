// Stand-in for NeoForge's streamed-sound event (host not served by any registry), posted on the game bus.
package net.neoforged.neoforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

/**
 * Extends Event directly, unlike NeoForge's, which extends SoundEvent.SoundSourceEvent.
 */
public class PlayStreamingSourceEvent extends Event {
    private final SoundEngine engine;
    private final SoundInstance sound;
    private final Channel channel;

    public PlayStreamingSourceEvent(SoundEngine engine, SoundInstance sound, Channel channel) {
        this.engine = engine;
        this.sound = sound;
        this.channel = channel;
    }

    public SoundEngine getEngine() {
        return engine;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public Channel getChannel() {
        return channel;
    }
}
