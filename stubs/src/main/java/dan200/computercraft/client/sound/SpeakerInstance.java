// Stand-in for ComputerCraft's client-side speaker (host not served by any registry). Its bodies
// are plain; the mod's client mixin hooks each of them.
package dan200.computercraft.client.sound;

import dan200.computercraft.shared.peripheral.speaker.EncodedAudio;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import net.minecraft.resources.ResourceLocation;

public class SpeakerInstance {
    private SpeakerPosition position;
    private EncodedAudio playedAudio;
    private ResourceLocation playedSound;

    public void playAudio(SpeakerPosition position, float volume, EncodedAudio audio) {
        this.position = position;
        this.playedAudio = audio;
    }

    public void playSound(SpeakerPosition position, ResourceLocation sound, float volume, float pitch) {
        this.position = position;
        this.playedSound = sound;
    }

    public void setPosition(SpeakerPosition position) {
        this.position = position;
    }

    public void stop() {
        playedAudio = null;
        playedSound = null;
    }

    /** What this speaker last played itself: the DFPWM audio, the sound, or null. */
    public Object lastPlayed() {
        return playedAudio != null ? playedAudio : playedSound;
    }
}
