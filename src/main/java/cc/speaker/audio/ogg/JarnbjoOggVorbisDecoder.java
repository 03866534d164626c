/*
 * Decodes a whole in-memory OGG payload in one pass with the de.jarnbjo library. It opens the
 * bytes as a physical stream and picks the first logical stream whose format is audio/x-vorbis. It
 * then reads PCM in 8 KiB chunks, swaps the two bytes of each 16-bit sample, and returns the
 * result with the stream's sample rate and channel count. Any IOException or RuntimeException
 * raised inside the try, including this class's own OggCodecExceptions, comes back wrapped in a
 * new OggCodecException.
 */
package cc.speaker.audio.ogg;

import de.jarnbjo.ogg.BasicStream;
import de.jarnbjo.ogg.EndOfOggStreamException;
import de.jarnbjo.ogg.LogicalOggStream;
import de.jarnbjo.ogg.PhysicalOggStream;
import de.jarnbjo.vorbis.IdentificationHeader;
import de.jarnbjo.vorbis.VorbisStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class JarnbjoOggVorbisDecoder implements OggVorbisDecoder {
    @Override
    public OggDecodedAudio decode(byte[] input, boolean endOfStream) {
        // Only complete payloads are supported, so a partial chunk is refused before any bytes are
        // parsed.
        if (!endOfStream) {
            throw new OggCodecException("Streaming OGG/Vorbis decode is not implemented yet; pass a complete OGG payload");
        }

        BasicStream physical = null;
        try {
            physical = new BasicStream(new ByteArrayInputStream(input));
            LogicalOggStream logical = findVorbisStream(physical);
            if (logical == null) {
                throw new OggCodecException("No Vorbis stream found in OGG payload");
            }

            VorbisStream vorbis = new VorbisStream(logical);
            IdentificationHeader header = vorbis.getIdentificationHeader();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends on a non-positive read count or on EndOfOggStreamException, and both
            // count as the normal end of data.
            while (true) {
                try {
                    int read = vorbis.readPcm(buffer, 0, buffer.length);
                    if (read <= 0) {
                        break;
                    }
                    // The swap is done in place and covers only the first read bytes. Stale bytes
                    // past read, left over from an earlier chunk, are never written out.
                    swapPcm16BeToLe(buffer, read);
                    out.write(buffer, 0, read);
                } catch (EndOfOggStreamException ignored) {
                    break;
                }
            }
            return new OggDecodedAudio(out.toByteArray(), header.getSampleRate(), header.getChannels(), true);
        } catch (IOException | RuntimeException e) {
            throw new OggCodecException("Failed to decode OGG/Vorbis payload", e);
        } finally {
            // physical stays null if BasicStream construction fails. Close errors are swallowed so
            // they cannot replace the decode result or the exception already being thrown.
            if (physical != null) {
                try {
                    physical.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void swapPcm16BeToLe(byte[] buffer, int length) {
        // An odd count, such as 8191, would leave half a sample and put the pair swap out of step,
        // so it is refused.
        if ((length & 1) != 0) {
            throw new OggCodecException("OGG decoder returned an odd number of PCM bytes");
        }
        for (int i = 0; i < length; i += 2) {
            byte high = buffer[i];
            buffer[i] = buffer[i + 1];
            buffer[i + 1] = high;
        }
    }

    private static LogicalOggStream findVorbisStream(PhysicalOggStream physical) {
        for (Object stream : physical.getLogicalStreams()) {
            // The first match wins, and logical streams of any other format in the file are
            // skipped.
            if (stream instanceof LogicalOggStream logical && "audio/x-vorbis".equals(logical.getFormat())) {
                return logical;
            }
        }
        return null;
    }
}
