// Stand-in for ComputerCraft's client speaker registry (host not served by any registry).
package dan200.computercraft.client.sound;

import com.mojang.blaze3d.audio.Channel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundEngine;

public final class SpeakerManager {
    private static final Map<UUID, SpeakerInstance> SOUNDS = new ConcurrentHashMap<>();

    private SpeakerManager() {
    }

    /** The client speaker for a source, made on first use. */
    public static SpeakerInstance getSound(UUID source) {
        return SOUNDS.computeIfAbsent(source, ignored -> new SpeakerInstance());
    }

    /** Called by the sound engine when a streamed sound starts; ComputerCraft's own streams need nothing here. */
    public static void onPlayStreaming(SoundEngine engine, Channel channel, AudioStream stream) {
    }
}
