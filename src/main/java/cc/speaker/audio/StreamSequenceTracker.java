/*
 * Drops repeated or late packets by accepting only sequences above the highest accepted so far,
 * under one lock shared by all methods.
 */
package cc.speaker.audio;

public final class StreamSequenceTracker {
    /**
     * -1 means nothing has been accepted yet, so sequence 0 is accepted first.
     */
    private long highestAccepted = -1;

    public synchronized boolean accept(long sequence) {
        if (sequence < 0) {
            throw new SpeakerAudioValidationException("sequence must be non-negative");
        }
        if (sequence <= highestAccepted) {
            return false;
        }
        highestAccepted = sequence;
        return true;
    }

    public synchronized void reset() {
        highestAccepted = -1;
    }

    public synchronized long highestAccepted() {
        return highestAccepted;
    }
}
