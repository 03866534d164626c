/*
 * Runs the host's Start.start for each loader against the compiled mod classes and checks the
 * returned list of registration descriptions. Both loaders must register the two Lua modules and
 * the generic source, and the speaker peripheral must expose SpeakerAudioExAccess. Each loader
 * then adds its own networking: a NeoForge payload, or a Forge channel message.
 */
package cc.speaker;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.speaker.cc.SpeakerAudioExAccess;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPeripheral;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import host.Start;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Each loader's start, run on the mod's classes as the loader finds them. */
class LoaderStartTest {
    /**
     * The compiled main classes, which are the classes the loader is given.
     */
    private static final Path MOD = Path.of("target/classes");

    /**
     * Checks shared by both loaders. registered::toString prints the whole list only when an
     * assertion fails.
     */
    private static void assertCommonRegistrations(List<String> registered) {
        assertTrue(registered.contains("lua module cc.audio.pcm (cc.speaker.cc.PcmLuaApi)"), registered::toString);
        assertTrue(registered.contains("lua module cc.audio.ogg (cc.speaker.cc.OggLuaApi)"), registered::toString);
        assertTrue(registered.contains("generic source cc_audio_expand:speaker_audio_ex (cc.speaker.cc.SpeakerAudioExLuaSource)"), registered::toString);
        // After start, a newly built SpeakerPeripheral must be a SpeakerAudioExAccess, so the
        // loaded class has gained that interface.
        assertInstanceOf(SpeakerAudioExAccess.class, new SpeakerPeripheral(new SpeakerPosition(null, new Vec3(0, 0, 0), null)));
    }

    @Test
    void neoforgeStartRegistersModulesSourceAndPayload() throws Exception {
        List<String> registered = Start.start("neoforge", MOD);
        assertCommonRegistrations(registered);
        assertTrue(registered.contains("neoforge mod cc.speaker.neoforge.CcSpeakerNeoForgeMod"), registered::toString);
        // NeoForge sends the PCM audio as a versioned payload from the server to the client.
        assertTrue(registered.contains("payload cc_audio_expand:speaker_pcm version 1 play to client"), registered::toString);
    }

    @Test
    void forgeStartRegistersModulesSourceAndChannelMessage() throws Exception {
        List<String> registered = Start.start("forge", MOD);
        assertCommonRegistrations(registered);
        assertTrue(registered.contains("forge mod cc.speaker.forge.CcSpeakerForgeMod"), registered::toString);
        // Forge registers its client message as id 0 on a versioned channel.
        assertTrue(registered.contains("channel cc_audio_expand:network version 1 message 0 SpeakerPcmClientMessage PLAY_TO_CLIENT"), registered::toString);
    }
}
