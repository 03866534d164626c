/*
 * Drives the speaker's PCM path on the server through the woven mod. Lua calls go through
 * Lua.callGeneric or the peripheral's own playAudio. update() then ticks the server, and each test
 * reads what the fake player connections received. The mod starts once for the class under the
 * neoforge loader, while each test builds its own SpeakerWorld with a tracking player (near) and a
 * non-tracking one (far). A chunk is queued, refused while one is pending, sent on the next update
 * and followed by a speaker_audio_empty event, and stop reaches every player as an empty packet.
 */
package cc.speaker.cc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.SpeakerAudioPacket;
import cc.speaker.audio.SpeakerAudioWireCodec;
import cc.speaker.forge.CcSpeakerForgeNetwork;
import cc.speaker.neoforge.SpeakerPcmNeoForgePayload;
import cc.speaker.network.SpeakerPcmClientMessage;
import cc.speaker.speaker.SpeakerPcmNetwork;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.ObjectLuaTable;

import host.Lua;
import host.SpeakerWorld;
import host.Start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** speaker.playAudioEx, the legacy playAudio, update and stop on the woven ComputerCraft speaker. */
class SpeakerPlayAudioTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh world and
     * an empty queue.
     */
    private final SpeakerWorld world = new SpeakerWorld();

    @BeforeAll
    static void startMod() throws Exception {
        // Weaves the mod from the compiled classes; the forge test calls this again with the other
        // loader name.
        Start.start("neoforge", Path.of("target/classes"));
    }

    private Object playAudioEx(byte[] audio, Map<String, Object> options) throws LuaException {
        // Each byte becomes one ISO-8859-1 char, which IArguments.getBytes turns back into the
        // same byte, so every byte value survives as a Lua string; [0] is the first value returned
        // to Lua.
        return Lua.callGeneric(world.speaker, "playAudioEx", new String(audio, StandardCharsets.ISO_8859_1), options)[0];
    }

    private boolean playAudio(Object... samples) throws LuaException {
        ObjectLuaTable table = new ObjectLuaTable(Map.of());
        // Keys are the doubles 1.0, 2.0, ... as Lua passes numbers, which is what LuaTable.length
        // and getInt look up; no samples gives an empty table.
        for (int i = 0; i < samples.length; i++) table.put((double) (i + 1), samples[i]);
        return world.speaker.playAudio(null, table, Optional.of(1.0));
    }

    @Test
    void playAudioExQueuesThenRefusesWhileBusyAndMakesSound() throws LuaException {
        assertFalse(world.speaker.madeSound());
        // 480 zero bytes are accepted and already count as sound before any update runs.
        assertEquals(true, playAudioEx(new byte[480], Map.of()));
        assertTrue(world.speaker.madeSound());
        // The first chunk is still pending, so a second one is refused with false rather than an
        // error.
        assertEquals(false, playAudioEx(new byte[480], Map.of()));
    }

    @Test
    void playAudioExOptionErrorsReachLua() {
        // Lua.invoke rethrows a LuaException from the method unchanged, so these are exactly the
        // messages a Lua program sees.
        assertEquals("speaker.playAudioEx sampleRate must be 48000",
            assertThrows(LuaException.class, () -> playAudioEx(new byte[4], Map.of("sampleRate", 44100.0))).getMessage());
        assertEquals("volume must be between 0 and 3",
            assertThrows(LuaException.class, () -> playAudioEx(new byte[4], Map.of("volume", 5.0))).getMessage());
        assertEquals("playAudioEx only accepts PCM formats",
            assertThrows(LuaException.class, () -> playAudioEx(new byte[4], Map.of("format", "dfpwm"))).getMessage());
    }

    @Test
    void legacyPlayAudioGoesToThePcmQueueAndChecksItsSamples() throws LuaException {
        assertEquals("Cannot play empty audio", assertThrows(LuaException.class, this::playAudio).getMessage());
        // The index is 1-based like the table: 128 is the second sample and one past the signed
        // 8-bit range.
        assertEquals("table item #2 must be between -128 and 127",
            assertThrows(LuaException.class, () -> playAudio(0.0, 128.0)).getMessage());
        assertTrue(playAudio(-128.0, 127.0));
        // The legacy call filled the same queue, so playAudioEx is refused until the next update.
        assertEquals(false, playAudioEx(new byte[2], Map.of()));
        world.speaker.update();
        SpeakerPcmNeoForgePayload sent = (SpeakerPcmNeoForgePayload) world.near.connection.received().get(0);
        // Decoding the sent bytes shows the legacy samples went out as PCM_S8 with their values
        // unchanged.
        SpeakerAudioPacket packet = SpeakerAudioWireCodec.decode(sent.message().packet(), SpeakerPcmNetwork.LIMITS);
        assertEquals(AudioFormatId.PCM_S8, packet.format());
        assertArrayEquals(new byte[] {-128, 127}, packet.payload());
    }

    @Test
    void tickSendsToTrackingPlayersOnlyAndQueuesEmptyEvent() throws Exception {
        playAudioEx(new byte[] {1, 2, 3}, Map.of("volume", 2.0));
        world.speaker.update();
        List<Object> near = world.near.connection.received();
        assertEquals(1, near.size());
        assertEquals(2.0f, ((SpeakerPcmNeoForgePayload) near.get(0)).message().volume());
        // The far player does not track the speaker, so audio never reaches it.
        assertEquals(List.of(), world.far.connection.received());
        // Once the chunk is sent, the attached computer is told the queue is empty.
        assertEquals(List.of("speaker_audio_empty", "right"), world.computer.pullEvent(0, TimeUnit.SECONDS));
        world.speaker.update();
        // A second tick with nothing queued sends nothing more.
        assertEquals(1, world.near.connection.received().size());
    }

    @Test
    void stopReachesEveryPlayerAndClearsTheQueue() throws Exception {
        playAudioEx(new byte[480], Map.of());
        world.speaker.stop();
        // The stop clears the pending chunk, so this update sends only the stop.
        world.speaker.update();
        for (var player : List.of(world.near, world.far)) {
            List<Object> received = player.connection.received();
            assertEquals(1, received.size());
            // An empty packet is the stop signal, and it goes to the far player as well.
            assertEquals(0, ((SpeakerPcmNeoForgePayload) received.get(0)).message().packet().length);
        }
        // The cleared queue accepts a new chunk at once.
        assertEquals(true, playAudioEx(new byte[480], Map.of()));
    }

    @Test
    void forgeChannelDeliversAudioToTrackingPlayersAndStopToAll() throws Exception {
        Start.start("forge", Path.of("target/classes"));
        byte[] audio = {5, 6, 7, 8};
        SpeakerAudioPacket packet = new SpeakerAudioPacket(world.speaker.getSource(), 0, AudioFormatId.PCM_S8, 48000, 1, 1.0f, 0, 0, 0, audio);
        assertTrue(CcSpeakerForgeNetwork.send(world.position, new SpeakerPcmClientMessage(world.speaker.getSource(), world.position, packet)));
        assertTrue(CcSpeakerForgeNetwork.send(world.position, SpeakerPcmClientMessage.stop(world.speaker.getSource(), world.position)));
        List<Object> near = world.near.connection.received();
        assertEquals(2, near.size());
        SpeakerPcmClientMessage audioMessage = (SpeakerPcmClientMessage) near.get(0);
        assertEquals(world.speaker.getSource(), audioMessage.source());
        // Comparing with a freshly built message's packet checks that the audio bytes arrive as
        // encoded.
        assertArrayEquals(new SpeakerPcmClientMessage(world.speaker.getSource(), world.position, packet).packet(), audioMessage.packet());
        assertEquals(0, ((SpeakerPcmClientMessage) near.get(1)).packet().length);
        // The far player gets only the stop: audio goes to tracking players, stop to all.
        assertEquals(1, world.far.connection.received().size());
    }
}
