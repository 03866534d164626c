/*
 * Checks the client half: PCM delivered by the server tick is turned into 16-bit samples and
 * streamed through a SoundInstance onto the sound engine's channels, and the client speaker hooks
 * react to it. Each test sends chunks with playAudioEx plus update, then inspects only the
 * channels opened since JUnit built the test instance, because the sound engine is shared across
 * tests. SpeakerPcmStream is also tested on its own for its rules on stale buffers and backlog.
 */
package cc.speaker.speaker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.speaker.audio.AudioFormatId;
import cc.speaker.audio.PcmConverter;

import com.mojang.blaze3d.audio.Channel;

import dan200.computercraft.client.sound.SpeakerInstance;
import dan200.computercraft.client.sound.SpeakerManager;
import dan200.computercraft.shared.peripheral.speaker.EncodedAudio;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import host.Lua;
import host.SpeakerWorld;
import host.Start;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client side: received PCM streamed through a sound, and the client speaker hooks. */
class ClientSpeakerPcmPlaybackTest {
    private final SoundEngine engine = Minecraft.getInstance().getSoundManager().engine();
    /**
     * Minecraft.getInstance is shared by all tests, so the channel count taken when JUnit builds
     * this instance marks where this test's channels begin.
     */
    private final int channelsBefore = engine.openedChannels().size();
    private final SpeakerWorld world = new SpeakerWorld();

    @BeforeAll
    static void startMod() throws Exception {
        Start.start("neoforge", Path.of("target/classes"));
    }

    /** Queues a chunk with playAudioEx and lets the server tick once, which delivers it. */
    private void send(byte[] chunk, String format, double volume) throws Exception {
        // True means the chunk was queued; otherwise update would send nothing and the assertions
        // after it would fail for that reason.
        assertEquals(true, Lua.callGeneric(world.speaker, "playAudioEx", new String(chunk, StandardCharsets.ISO_8859_1),
            Map.of("format", format, "volume", volume))[0]);
        world.speaker.update();
    }

    private List<Channel> channels() {
        List<Channel> opened = engine.openedChannels();
        return opened.subList(channelsBefore, opened.size());
    }

    private SoundInstance playingSound() {
        // The newest channel belongs to the sound started last.
        Channel channel = channels().get(channels().size() - 1);
        // The sound is matched by identity to its channel in the engine's playing map; orElseThrow
        // fails the test if that channel is no longer playing.
        return engine.playing().entrySet().stream().filter(e -> e.getValue() == channel).findFirst().orElseThrow().getKey();
    }

    @Test
    void playedPcmIsTheSixteenBitFormOfTheChunksInOrder() throws Exception {
        // A fixed seed gives the same random chunks on every run.
        Random random = new Random(7);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (AudioFormatId format : List.of(AudioFormatId.PCM_S8, AudioFormatId.PCM_U8, AudioFormatId.PCM_S16LE)) {
            for (int i = 0; i < 2; i++) {
                byte[] chunk = new byte[2400];
                random.nextBytes(chunk);
                send(chunk, format.id(), 1.0);
                // Expected bytes are each chunk converted to signed 16-bit little-endian, in the
                // order sent; an 8-bit chunk of 2400 bytes becomes 4800, a pcm_s16le one stays
                // 2400.
                expected.write(PcmConverter.convert(chunk, format, AudioFormatId.PCM_S16LE));
            }
        }
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Joining every channel of this test in order compares the whole played stream however
        // many channels it spanned.
        for (Channel channel : channels()) played.write(channel.playedPcm());
        assertArrayEquals(expected.toByteArray(), played.toByteArray());
    }

    @Test
    void appendToPlayingSoundKeepsItUpdatesVolumeAndPumpsTheChannel() throws Exception {
        // 12000 signed 8-bit samples become 24000 bytes of 16-bit PCM.
        send(new byte[12000], "pcm_s8", 1.0);
        SoundInstance sound = playingSound();
        send(new byte[12000], "pcm_s8", 0.5);
        // The second chunk joined the playing sound instead of opening a new channel.
        assertEquals(1, channels().size());
        assertEquals(0.5f, sound.getVolume());
        // 48000 = 2 × 24000: the appended chunk was pumped into the channel, not only queued.
        assertEquals(48000, channels().get(0).playedPcm().length);
    }

    @Test
    void stopMessageStopsTheSoundAndNextAudioStartsAnother() throws Exception {
        send(new byte[12000], "pcm_s8", 1.0);
        SoundInstance sound = playingSound();
        world.speaker.stop();
        assertTrue(channels().get(0).stopped());
        assertFalse(Minecraft.getInstance().getSoundManager().isActive(sound));
        send(new byte[480], "pcm_s8", 1.0);
        assertEquals(2, channels().size());
        // 480 samples at two bytes each give 960 bytes, all on the new second channel.
        assertEquals(960, channels().get(1).playedPcm().length);
    }

    @Test
    void streamSkipsStaleUnreadBuffersAndTrimsBacklogFromTheOldest() throws Exception {
        SpeakerPcmStream stream = new SpeakerPcmStream();
        stream.push(ByteBuffer.wrap(new byte[960]));
        Thread.sleep(250);
        // 250 ms without a read makes the untouched 960-byte buffer stale, so it is dropped and
        // read returns null.
        assertNull(stream.read(960));
        stream.push(ByteBuffer.wrap(new byte[1920]));
        // A read takes at most the 960 bytes asked for, leaving the other half of the 1920-byte
        // buffer.
        assertEquals(960, stream.read(960).remaining());
        Thread.sleep(250);
        // The same pause does not drop the rest of a buffer that is already partly read.
        assertEquals(960, stream.read(960).remaining(), "a buffer begun plays to its end");
        stream.push(ByteBuffer.wrap(new byte[1000]));
        byte[] newest = new byte[SpeakerPcmNetwork.MAX_CLIENT_QUEUE_BYTES];
        Arrays.fill(newest, (byte) 2);
        // The newest push alone fills MAX_CLIENT_QUEUE_BYTES, so the 1000 bytes before it are
        // backlog.
        stream.push(ByteBuffer.wrap(newest));
        // Asking for more than both buffers hold still returns only the newest bytes, because the
        // oldest buffer was dropped whole.
        ByteBuffer read = stream.read(newest.length + 1000);
        byte[] left = new byte[read.remaining()];
        read.get(left);
        assertArrayEquals(newest, left);
    }

    @Test
    void speakerHooksMovePcmStopItForASoundAndBlockDfpwm() throws Exception {
        send(new byte[12000], "pcm_s8", 1.0);
        SoundInstance sound = playingSound();
        SpeakerInstance speaker = SpeakerManager.getSound(world.speaker.getSource());
        // Level and entity are null, so the sound can only follow the fixed point.
        SpeakerPosition moved = new SpeakerPosition(null, new Vec3(100.5, 70.5, -3.5), null);
        speaker.setPosition(moved);
        assertEquals(List.of(100.5, 70.5, -3.5), List.of(sound.getX(), sound.getY(), sound.getZ()));
        speaker.playAudio(moved, 1, new EncodedAudio(ByteBuffer.wrap(new byte[] {85})));
        // lastPlayed stays null because the hook kept the DFPWM chunk from the plain body, which
        // would have stored it.
        assertNull(speaker.lastPlayed());
        // DFPWM sent to a speaker that is playing PCM leaves the PCM sound running.
        assertTrue(Minecraft.getInstance().getSoundManager().isActive(sound));
        speaker.playSound(moved, ResourceLocation.fromNamespaceAndPath("minecraft", "block.note_block.harp"), 1, 1);
        // Playing a sound on the same speaker stops the PCM sound.
        assertFalse(Minecraft.getInstance().getSoundManager().isActive(sound));
    }
}
