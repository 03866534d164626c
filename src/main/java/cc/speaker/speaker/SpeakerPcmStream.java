/*
 * Queues incoming PCM chunks on the client and feeds them to the sound engine as 16-bit mono
 * little-endian audio. push appends a chunk stamped with its arrival time and trims the backlog to
 * MAX_CLIENT_QUEUE_BYTES. read drains chunks in order, skipping any that waited too long without
 * being read. attach must run first to supply the engine channel and executor, because
 * pumpIfNeeded does nothing without both. The chunk queue and queuedBytes are shared across
 * threads under the instance lock.
 */
package cc.speaker.speaker;

import cc.speaker.CcAudioLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

public final class SpeakerPcmStream implements AudioStream
{
	private static final int SAMPLE_RATE = SpeakerPcmNetwork.SPEAKER_SAMPLE_RATE;
	private static final int BYTES_PER_FRAME = SpeakerPcmNetwork.SPEAKER_OUTPUT_BYTES_PER_FRAME;
	private static final int BYTES_PER_SECOND = SAMPLE_RATE * BYTES_PER_FRAME;
	private static final int MAX_CLIENT_QUEUE_BYTES = SpeakerPcmNetwork.MAX_CLIENT_QUEUE_BYTES;
	private static final long STALE_THRESHOLD_NANOS = 200_000_000L;
	private static final AudioFormat FORMAT = new AudioFormat( SAMPLE_RATE, 16, 1, true, false );
	/**
	 * Chunks in arrival order; each ByteBuffer's position marks how much of it has already been
	 * read or dropped.
	 */
	private final Queue<TimestampedBuffer> buffers = new ArrayDeque<>( 2 );
	private Object channel;
	private Executor executor;
	/**
	 * Running count of unread bytes across all queued chunks, clamped so it never goes below zero.
	 */
	private long queuedBytes;
	private boolean pumpWarningLogged;

	public synchronized void attach( Object channel, Object soundEngine )
	{
		this.channel = channel;
		// May be null when the engine has no Executor field; pumping then stays off until a later
		// attach finds one.
		this.executor = findExecutor( soundEngine );
		CcAudioLog.info( "client stream attach stream=" + System.identityHashCode( this )
			+ " channel=" + (channel != null)
			+ " executor=" + (executor != null) );
	}

	public void push( ByteBuffer buffer )
	{
		synchronized( this )
		{
			int bytes = buffer.remaining();
			long arrivalTime = System.nanoTime();
			buffers.add( new TimestampedBuffer( buffer, arrivalTime ) );
			queuedBytes += bytes;
			// Trimming runs right after the add, so the new chunk counts toward the limit and the
			// oldest audio is dropped first.
			long droppedBytes = calibrateBacklog();
			CcAudioLog.info( "client stream push stream=" + System.identityHashCode( this )
				+ " bytes=" + bytes
				+ " queuedBytes=" + queuedBytes
				+ " droppedBytes=" + droppedBytes
				+ " queuedBuffers=" + buffers.size() );
		}
	}

	public synchronized boolean isEmpty()
	{
		return buffers.isEmpty();
	}

	public void pumpIfNeeded( boolean wasEmpty, boolean volumeChanged )
	{
		// The fields are copied once so the task below uses the pair that was current when it was
		// scheduled.
		Object currentChannel = channel;
		Executor currentExecutor = executor;
		if( currentChannel == null || currentExecutor == null )
		{
			return;
		}

		currentExecutor.execute( () -> {
			try
			{
				if( channelStopped( currentChannel ) )
				{
					return;
				}
				// Asks the channel for one buffer when the stream had been empty, and two
				// otherwise.
				pumpBuffers( currentChannel, wasEmpty ? 1 : 2 );
			}
			catch( ReflectiveOperationException | RuntimeException e )
			{
				warnPumpFailure( e );
			}
		} );
	}

	@Override
	public AudioFormat getFormat()
	{
		return FORMAT;
	}

	public AudioFormat m_6206_()
	{
		return getFormat();
	}

	@Override
	public synchronized ByteBuffer read( int size )
	{
		// Allocated at the full requested size; a short queue leaves it partly filled.
		ByteBuffer output = ByteBuffer.allocateDirect( size );
		long now = System.nanoTime();
		while( output.hasRemaining() )
		{
			TimestampedBuffer current = buffers.peek();
			if( current == null )
			{
				break;
			}

			long age = now - current.arrivalTime;
			// Age is measured from arrival. Only a buffer that has waited over 200 ms with nothing
			// read from it is dropped; one that has begun playing is read to its end.
			if( age > STALE_THRESHOLD_NANOS && current.buffer.position() == 0 )
			{
				int staleBytes = current.buffer.remaining();
				buffers.remove();
				queuedBytes -= staleBytes;
				if( queuedBytes < 0 )
				{
					queuedBytes = 0;
				}
				CcAudioLog.info( "client stream skip stale stream=" + System.identityHashCode( this )
					+ " ageMs=" + (age / 1_000_000L)
					+ " skippedBytes=" + staleBytes
					+ " remainingBuffers=" + buffers.size() );
				continue;
			}

			int copied = Math.min( current.buffer.remaining(), output.remaining() );
			// An absolute bulk put moves neither buffer's position, so both are advanced by hand
			// on the next two lines.
			output.put( output.position(), current.buffer, current.buffer.position(), copied );
			output.position( output.position() + copied );
			current.buffer.position( current.buffer.position() + copied );
			queuedBytes -= copied;
			if( queuedBytes < 0 )
			{
				queuedBytes = 0;
			}
			if( !current.buffer.hasRemaining() )
			{
				buffers.remove();
			}
		}

		output.flip();
		// Null rather than an empty buffer tells the engine no bytes were available.
		return output.hasRemaining() ? output : null;
	}

	public ByteBuffer m_7118_( int size ) throws IOException
	{
		return read( size );
	}

	@Override
	public synchronized void close()
	{
		// Drops all queued audio and zeroes the count; later pushes still queue normally.
		buffers.clear();
		queuedBytes = 0;
	}

	private long queuedMillis()
	{
		// Whole milliseconds of queued audio; for instance, at 96000 bytes per second, 9600 queued
		// bytes give 100.
		return queuedBytes * 1000 / BYTES_PER_SECOND;
	}

	private long calibrateBacklog()
	{
		if( queuedBytes <= MAX_CLIENT_QUEUE_BYTES )
		{
			return 0;
		}

		long bytesToDrop = queuedBytes - MAX_CLIENT_QUEUE_BYTES;
		// Rounds the excess down to whole frames: with 2-byte frames, an excess of 5 bytes drops
		// 4.
		bytesToDrop -= bytesToDrop % BYTES_PER_FRAME;
		if( bytesToDrop <= 0 )
		{
			return 0;
		}

		long droppedBytes = dropQueuedBytes( bytesToDrop );
		if( droppedBytes > 0 )
		{
			CcAudioLog.info( "client stream calibrated stream=" + System.identityHashCode( this )
				+ " droppedBytes=" + droppedBytes
				+ " remainingBytes=" + queuedBytes
				+ " maxClientQueueBytes=" + MAX_CLIENT_QUEUE_BYTES
				+ " remainingMillis=" + queuedMillis() );
		}
		return droppedBytes;
	}

	private long dropQueuedBytes( long bytesToDrop )
	{
		long droppedBytes = 0;
		while( bytesToDrop > 0 )
		{
			TimestampedBuffer current = buffers.peek();
			if( current == null )
			{
				break;
			}

			int currentBytes = current.buffer.remaining();
			if( currentBytes <= bytesToDrop )
			{
				buffers.remove();
				droppedBytes += currentBytes;
				queuedBytes -= currentBytes;
				bytesToDrop -= currentBytes;
			}
			else
			{
				// Trims the head chunk by whole frames only; moving its position past zero also
				// marks it as started, so read will no longer skip it as stale.
				int bytesFromCurrent = (int) (bytesToDrop - (bytesToDrop % BYTES_PER_FRAME));
				if( bytesFromCurrent > 0 )
				{
					current.buffer.position( current.buffer.position() + bytesFromCurrent );
					droppedBytes += bytesFromCurrent;
					queuedBytes -= bytesFromCurrent;
				}
				break;
			}
		}
		if( queuedBytes < 0 )
		{
			queuedBytes = 0;
		}
		return droppedBytes;
	}

	private static Executor findExecutor( Object soundEngine )
	{
		if( soundEngine == null )
		{
			return null;
		}

		// Tries the two known field names first, then any declared field that holds an Executor.
		for( String name : new String[] { "executor", "f_120223_" } )
		{
			try
			{
				Field field = soundEngine.getClass().getDeclaredField( name );
				field.setAccessible( true );
				Object value = field.get( soundEngine );
				if( value instanceof Executor executor )
				{
					return executor;
				}
			}
			catch( ReflectiveOperationException e )
			{
				// Try the next known SoundEngine field name.
			}
		}

		try
		{
			for( Field field : soundEngine.getClass().getDeclaredFields() )
			{
				field.setAccessible( true );
				Object value = field.get( soundEngine );
				if( value instanceof Executor executor )
				{
					return executor;
				}
			}
		}
		catch( ReflectiveOperationException e )
		{
			return null;
		}

		return null;
	}

	private static boolean channelStopped( Object channel ) throws ReflectiveOperationException
	{
		return (Boolean) invoke( channel, new String[] { "stopped", "m_83680_" } );
	}

	private static void pumpBuffers( Object channel, int count ) throws ReflectiveOperationException
	{
		invoke( channel, new String[] { "pumpBuffers", "m_83652_" }, Integer.TYPE, count );
	}

	private synchronized void warnPumpFailure( Throwable error )
	{
		// Only the first pump failure per stream is logged; later ones pass silently.
		if( pumpWarningLogged )
		{
			return;
		}
		pumpWarningLogged = true;
		CcAudioLog.warn( "Cannot pump cc-audio-expand PCM stream: " + error );
	}

	private static Object invoke( Object target, String[] names, Class<?> parameterType, Object argument ) throws ReflectiveOperationException
	{
		Method method = method( target.getClass(), names, parameterType );
		return method.invoke( target, argument );
	}

	private static Object invoke( Object target, String[] names ) throws ReflectiveOperationException
	{
		Method method = method( target.getClass(), names );
		return method.invoke( target );
	}

	private static Method method( Class<?> type, String[] names, Class<?>... parameterTypes ) throws NoSuchMethodException
	{
		// Walks from the given class up through its superclasses, trying every name on each class
		// before moving up, and matching exact parameter types.
		for( Class<?> current = type; current != null; current = current.getSuperclass() )
		{
			for( String name : names )
			{
				try
				{
					Method method = current.getDeclaredMethod( name, parameterTypes );
					method.setAccessible( true );
					return method;
				}
				catch( NoSuchMethodException ignored )
				{
					// Try the next name in the ordered list.
				}
			}
		}
		throw new NoSuchMethodException( type.getName() + "." + String.join( "/", names ) );
	}

	private record TimestampedBuffer( ByteBuffer buffer, long arrivalTime )
	{
	}
}
