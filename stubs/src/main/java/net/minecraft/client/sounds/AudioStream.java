// Stand-in for Minecraft's streamed audio source (host not served by any registry).
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to size bytes of PCM, or null when nothing is there. */
    ByteBuffer read(int size) throws IOException;
}
