/*
 * Holds at most one outgoing audio packet and paces its release against an estimate of when the
 * client will finish what it already has. push wraps the bytes in a validated packet and records
 * its play length. pullPending hands the packet out once that estimated end is within
 * CLIENT_BUFFER_NANOS of now, then pushes the estimate forward. Every method locks on the
 * instance.
 */
package cc.speaker.speaker;

import cc.speaker.audio.SpeakerAudioOptions;
import cc.speaker.audio.SpeakerAudioPacket;

import dan200.computercraft.shared.util.PauseAwareTimer;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class SpeakerPcmQueue {
	private static final long SECOND = TimeUnit.SECONDS.toNanos( 1 );

	private SpeakerAudioPacket pendingAudio;
	private long pendingDuration;
	private long nextSequence;
	/**
	 * Starts from PauseAwareTimer, so times passed to pullPending and nanosUntilReady must come
	 * from that same clock.
	 */
	private long clientEndTime = PauseAwareTimer.getTime();

	public synchronized boolean push( UUID source, byte[] audio, SpeakerAudioOptions options )
	{
		// Only one packet can wait; a false return means the caller must offer the audio again
		// after a pull.
		if( pendingAudio != null )
		{
			return false;
		}

		SpeakerAudioPacket packet = new SpeakerAudioPacket(
			source,
			options.streamId(),
			options.format(),
			options.sampleRate(),
			options.channels(),
			options.volume(),
			nextSequence++,
			0,
			System.nanoTime(),
			audio
		);
		packet.validate( SpeakerPcmNetwork.LIMITS );
		int frames = audio.length / options.format().bytesPerFrame( options.channels() );
		// For instance, 4800 frames at 48000 Hz gives 4800 * 1e9 / 48000 ns, or 100 ms.
		pendingDuration = frames * SECOND / options.sampleRate();
		pendingAudio = packet;
		return true;
	}

	public synchronized SpeakerAudioPacket pullPending( long now )
	{
		if( pendingAudio != null && now >= clientEndTime - SpeakerPcmNetwork.CLIENT_BUFFER_NANOS )
		{
			SpeakerAudioPacket result = pendingAudio;
			pendingAudio = null;
			// Taking the max credits no idle gap: if the old end has passed, the new end is now
			// plus this packet's length.
			clientEndTime = Math.max( now, clientEndTime ) + pendingDuration;
			pendingDuration = 0;
			return result;
		}
		return null;
	}

	public synchronized boolean hasPending()
	{
		return pendingAudio != null;
	}

	public synchronized long nanosUntilReady( long now )
	{
		if( pendingAudio == null )
		{
			return 0;
		}
		return Math.max( 0, clientEndTime - SpeakerPcmNetwork.CLIENT_BUFFER_NANOS - now );
	}

	public synchronized String describe( long now )
	{
		return "pending=" + (pendingAudio != null)
			+ " sequence=" + (pendingAudio == null ? -1 : pendingAudio.sequence())
			+ " format=" + (pendingAudio == null ? "none" : pendingAudio.format().id())
			+ " payloadBytes=" + (pendingAudio == null ? 0 : pendingAudio.payload().length)
			+ " waitNanos=" + nanosUntilReady( now )
			+ " pendingDuration=" + pendingDuration
			+ " clientEndDelta=" + (clientEndTime - now);
	}

	public synchronized void clear()
	{
		pendingAudio = null;
		pendingDuration = 0;
		clientEndTime = PauseAwareTimer.getTime();
	}

	public synchronized boolean isPlaying()
	{
		return pendingAudio != null || clientEndTime >= PauseAwareTimer.getTime();
	}
}
