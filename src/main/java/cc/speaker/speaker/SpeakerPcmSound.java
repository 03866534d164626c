/*
 * Plays a SpeakerPcmStream through the client sound engine instead of a sound file, since both
 * stream getters return that one stream already complete. Its inherited AbstractSoundInstance
 * fields (volume, pitch, attenuation, x/y/z, looping) are written by reflection, trying a readable
 * name and then an alternate one. When bound to an entity, tick follows the entity and marks the
 * sound stopped once the entity is no longer alive. Otherwise the position stays where the
 * constructor or setPosition put it.
 */
package cc.speaker.speaker;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SpeakerPcmSound extends AbstractSoundInstance implements TickableSoundInstance
{
	private final SpeakerPcmStream stream;
	private Entity entity;
	private float pcmVolume;
	private boolean stopped;

	public SpeakerPcmSound( ResourceLocation id, SpeakerPcmStream stream, SpeakerPosition position, float volume, float pitch )
	{
		// The random source is made before any field is set; if neither static method name
		// resolves, construction fails with IllegalStateException.
		super( id, SoundSource.RECORDS, randomSource() );
		this.stream = stream;
		setPosition( position );
		setSoundField( "volume", "f_119573_", volume );
		setSoundField( "pitch", "f_119574_", pitch );
		// Linear attenuation is set only here; no other method changes it.
		setSoundField( "attenuation", "f_119580_", Attenuation.LINEAR );
		this.pcmVolume = volume;
	}

	public void setPosition( SpeakerPosition position )
	{
		Vec3 pos = position.position();
		setSoundField( "x", "f_119575_", coordinate( pos, "x", "f_82479_", "x", "m_7096_" ) );
		setSoundField( "y", "f_119576_", coordinate( pos, "y", "f_82480_", "y", "m_7098_" ) );
		setSoundField( "z", "f_119577_", coordinate( pos, "z", "f_82481_", "z", "m_7094_" ) );
		// A null entity leaves the sound at the fixed position just written, and tick then returns
		// at once.
		this.entity = position.entity();
	}

	/**
	 * Returns true only when the value differs from the last one applied, so a repeated equal
	 * volume skips the reflective write.
	 */
	public boolean setVolume( float volume )
	{
		if( pcmVolume == volume )
		{
			return false;
		}
		pcmVolume = volume;
		setSoundField( "volume", "f_119573_", volume );
		return true;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	/**
	 * Alternate method name that reports the same flag as isStopped.
	 */
	public boolean m_7801_()
	{
		return isStopped();
	}

	public void tick()
	{
		if( entity == null )
		{
			return;
		}

		if( !entityAlive( entity ) )
		{
			stopped = true;
			// The stopped flag is never cleared again, so once the entity dies this instance stays
			// stopped.
			setSoundField( "looping", "f_119578_", false );
		}
		else
		{
			setSoundField( "x", "f_119575_", entityCoordinate( entity, "getX", "m_20185_" ) );
			setSoundField( "y", "f_119576_", entityCoordinate( entity, "getY", "m_20186_" ) );
			setSoundField( "z", "f_119577_", entityCoordinate( entity, "getZ", "m_20189_" ) );
		}
	}

	public void m_7788_()
	{
		tick();
	}

	/**
	 * The sound and looping arguments are ignored; every request yields the stream given to the
	 * constructor.
	 */
	public CompletableFuture<AudioStream> getStream( SoundBufferLibrary soundBuffers, Sound sound, boolean looping )
	{
		return CompletableFuture.completedFuture( stream );
	}

	public CompletableFuture<AudioStream> getAudioStream( SoundBufferLibrary soundBuffers, ResourceLocation sound, boolean looping )
	{
		return CompletableFuture.completedFuture( stream );
	}

	public AudioStream getStream()
	{
		return stream;
	}

	private static RandomSource randomSource()
	{
		try
		{
			return (RandomSource) invokeStatic( SoundInstance.class, "createUnseededRandom", "m_235150_" );
		}
		catch( ReflectiveOperationException e )
		{
			throw new IllegalStateException( "Cannot create sound random source", e );
		}
	}

	private void setSoundField( String named, String srg, Object value )
	{
		try
		{
			// Because this class is final, getSuperclass() is always AbstractSoundInstance, where
			// the fields are declared.
			field( getClass().getSuperclass(), named, srg ).set( this, value );
		}
		catch( ReflectiveOperationException e )
		{
			throw new IllegalStateException( "Cannot set sound field " + named, e );
		}
	}

	/**
	 * Looks only at fields declared on the given class itself, not inherited ones; if both names
	 * miss, the caller sees the alternate name's NoSuchFieldException.
	 */
	private static Field field( Class<?> type, String named, String srg ) throws NoSuchFieldException
	{
		try
		{
			Field field = type.getDeclaredField( named );
			field.setAccessible( true );
			return field;
		}
		catch( NoSuchFieldException ignored )
		{
			Field field = type.getDeclaredField( srg );
			field.setAccessible( true );
			return field;
		}
	}

	private static boolean entityAlive( Entity entity )
	{
		try
		{
			return (Boolean) invoke( entity, "isAlive", "m_6084_" );
		}
		catch( ReflectiveOperationException e )
		{
			throw new IllegalStateException( "Cannot query speaker entity state", e );
		}
	}

	private static double entityCoordinate( Entity entity, String named, String srg )
	{
		try
		{
			return ((Number) invoke( entity, named, srg )).doubleValue();
		}
		catch( ReflectiveOperationException e )
		{
			throw new IllegalStateException( "Cannot query speaker entity position", e );
		}
	}

	private static double coordinate( Object vec, String namedField, String srgField, String namedMethod, String srgMethod )
	{
		try
		{
			// Reads the coordinate as a field first; any reflective failure there falls back to
			// calling the accessor method.
			return field( vec.getClass(), namedField, srgField ).getDouble( vec );
		}
		catch( ReflectiveOperationException e )
		{
			try
			{
				return ((Number) invoke( vec, namedMethod, srgMethod )).doubleValue();
			}
			catch( ReflectiveOperationException e1 )
			{
				throw new IllegalStateException( "Cannot query speaker position", e1 );
			}
		}
	}

	private static Object invokeStatic( Class<?> type, String named, String srg, Object... args ) throws ReflectiveOperationException
	{
		try
		{
			return method( type, named, args ).invoke( null, args );
		}
		catch( NoSuchMethodException ignored )
		{
			return method( type, srg, args ).invoke( null, args );
		}
	}

	private static Object invoke( Object target, String named, String srg, Object... args ) throws ReflectiveOperationException
	{
		try
		{
			return method( target.getClass(), named, args ).invoke( target, args );
		}
		catch( NoSuchMethodException ignored )
		{
			return method( target.getClass(), srg, args ).invoke( target, args );
		}
	}

	/**
	 * Returns the first public method, inherited ones included, with a matching name and argument
	 * count; parameter types are not compared.
	 */
	private static Method method( Class<?> type, String name, Object[] args ) throws NoSuchMethodException
	{
		for( Method method : type.getMethods() )
		{
			if( method.getName().equals( name ) && method.getParameterCount() == args.length )
			{
				return method;
			}
		}
		throw new NoSuchMethodException( type.getName() + "." + name );
	}
}
