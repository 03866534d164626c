// Stand-in for Minecraft's streaming audio source (host not served by any registry). Like the real one it queues
// one-second buffers read from its stream, refills as they finish playing and stops once the stream
// runs dry; instead of reaching a sound card it keeps the PCM it was given.
package com.mojang.blaze3d.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public class Channel {
    private static final int INITIAL_BUFFERS = 4;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final Deque<Long> bufferEnds = new ArrayDeque<>();
    private AudioStream stream;
    private int bytesPerSecond;
    private long playEnd;
    private boolean stopped;

    public synchronized void attachBufferStream(AudioStream stream) {
        AudioFormat format = stream.getFormat();
        this.stream = stream;
        this.bytesPerSecond = (int) format.getSampleRate() * format.getFrameSize();
        pumpBuffers(INITIAL_BUFFERS);
    }

    /** Queues up to count more one-second buffers from the stream. */
    public synchronized void pumpBuffers(int count) {
        if (stream == null || stopped) return;
        try {
            for (int i = 0; i < count; i++) {
                ByteBuffer buffer = stream.read(bytesPerSecond);
                if (buffer == null || !buffer.hasRemaining()) return;
                int length = buffer.remaining();
                byte[] bytes = new byte[length];
                buffer.get(bytes);
                played.write(bytes, 0, length);
                playEnd = Math.max(System.nanoTime(), playEnd) + length * 1_000_000_000L / bytesPerSecond;
                bufferEnds.add(playEnd);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Called every client tick: refills as many buffers as have finished playing. */
    public synchronized void updateStream() {
        int finished = 0;
        long now = System.nanoTime();
        while (!bufferEnds.isEmpty() && bufferEnds.peek() <= now) {
            bufferEnds.remove();
            finished++;
        }
        if (finished > 0) pumpBuffers(finished);
    }

    /** True once stopped, or once every queued buffer has played. */
    public synchronized boolean stopped() {
        return stopped || playEnd <= System.nanoTime();
    }

    public synchronized void stop() {
        stopped = true;
    }

    /** The PCM this channel queued for playing, in order. */
    public synchronized byte[] playedPcm() {
        return played.toByteArray();
    }
}
