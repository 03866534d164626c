/*
 * Sends a packet from the server to players chosen relative to a speaker, reaching the level,
 * chunk map and player connections by reflection. sendToAllTracking turns the speaker position
 * into a block position and finds its chunk. It then asks the chunk map which players track that
 * chunk, sends to each, and returns how many it sent to. sendToAllPlayers broadcasts to everyone
 * on the server. Each lookup tries a readable name, then an alternate one, and any unresolved
 * member reaches the caller as a ReflectiveOperationException.
 */
package cc.speaker.speaker;

import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.level.Level;

public final class SpeakerPcmTrackingSender
{
	private SpeakerPcmTrackingSender()
	{
	}

	public static int sendToAllTracking( SpeakerPosition position, Object packet ) throws ReflectiveOperationException
	{
		Level level = position.level();
		// Without a level nothing is sent and the count is zero.
		if( level == null )
		{
			return 0;
		}

		Object chunk = invoke( level, "getChunkAt", "m_46745_", blockPos( position.position() ) );
		Object chunkLevel = invoke( chunk, "getLevel", "m_62953_" );
		Object chunkSource = invoke( chunkLevel, "getChunkSource", "m_7726_" );
		Object chunkMap = field( chunkSource, "chunkMap", "f_8325_" );
		Object chunkPos = invoke( chunk, "getPos", "m_7697_" );
		// The false argument is a boxed Boolean, which compatible accepts for a primitive boolean
		// parameter.
		Object players = invoke( chunkMap, "getPlayers", "m_183262_", chunkPos, false );
		int count = 0;
		// A result that is not Iterable sends nothing and returns zero.
		if( players instanceof Iterable<?> iterable )
		{
			for( Object player : iterable )
			{
				sendToPlayer( player, packet );
				// A failed send to one player throws out of the loop, leaving later players
				// unsent.
				count++;
			}
		}
		return count;
	}

	public static void sendToAllPlayers( SpeakerPosition position, Object packet ) throws ReflectiveOperationException
	{
		Level level = position.level();
		if( level == null )
		{
			return;
		}

		Object server = invoke( level, "getServer", "m_7654_" );
		Object playerList = invoke( server, "getPlayerList", "m_6846_" );
		invoke( playerList, "broadcastAll", "m_11268_", packet );
	}

	private static Object blockPos( Object vec ) throws ReflectiveOperationException
	{
		Class<?> blockPos = Class.forName( "net.minecraft.core.BlockPos" );
		double x = coordinate( vec, "x", "f_82479_", "x", "m_7096_" );
		double y = coordinate( vec, "y", "f_82480_", "y", "m_7098_" );
		double z = coordinate( vec, "z", "f_82481_", "z", "m_7094_" );
		// The three doubles select a containing(double, double, double) overload, because
		// compatible needs an exact wrapper for each primitive.
		return invokeStatic( blockPos, "containing", "m_274561_", x, y, z );
	}

	private static void sendToPlayer( Object player, Object packet ) throws ReflectiveOperationException
	{
		// The field is searched on the player's class and then on each of its superclasses.
		Object connection = field( player, "connection", "f_8906_" );
		invoke( connection, "send", "m_9829_", packet );
	}

	private static Object field( Object target, String named, String srg ) throws ReflectiveOperationException
	{
		try
		{
			return field( target.getClass(), named ).get( target );
		}
		catch( NoSuchFieldException ignored )
		{
			return field( target.getClass(), srg ).get( target );
		}
	}

	/**
	 * Checks the class, then each superclass, and returns the first declared field with that name,
	 * made accessible.
	 */
	private static Field field( Class<?> type, String name ) throws NoSuchFieldException
	{
		Class<?> current = type;
		while( current != null )
		{
			try
			{
				Field field = current.getDeclaredField( name );
				field.setAccessible( true );
				return field;
			}
			catch( NoSuchFieldException ignored )
			{
				current = current.getSuperclass();
			}
		}
		throw new NoSuchFieldException( type.getName() + "." + name );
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

	private static Object invokeStatic( Class<?> target, String named, String srg, Object... args ) throws ReflectiveOperationException
	{
		try
		{
			return method( target, named, args ).invoke( null, args );
		}
		catch( NoSuchMethodException ignored )
		{
			return method( target, srg, args ).invoke( null, args );
		}
	}

	/**
	 * Public methods, inherited ones included, are checked first; only then are declared
	 * non-public methods searched up the hierarchy and made accessible.
	 */
	private static Method method( Class<?> type, String name, Object[] args ) throws NoSuchMethodException
	{
		for( Method method : type.getMethods() )
		{
			if( matches( method, name, args ) )
			{
				return method;
			}
		}
		for( Class<?> current = type; current != null; current = current.getSuperclass() )
		{
			for( Method method : current.getDeclaredMethods() )
			{
				if( matches( method, name, args ) )
				{
					method.setAccessible( true );
					return method;
				}
			}
		}
		throw new NoSuchMethodException( type.getName() + "." + name );
	}

	private static boolean matches( Method method, String name, Object[] args )
	{
		if( !method.getName().equals( name ) || method.getParameterCount() != args.length )
		{
			return false;
		}

		Class<?>[] parameters = method.getParameterTypes();
		for( int i = 0; i < parameters.length; i++ )
		{
			if( !compatible( parameters[i], args[i] ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A null argument fits any reference type; a primitive parameter needs the exact wrapper, so
	 * an Integer does not match a long parameter and no widening happens.
	 */
	private static boolean compatible( Class<?> parameter, Object argument )
	{
		if( argument == null )
		{
			return !parameter.isPrimitive();
		}
		if( !parameter.isPrimitive() )
		{
			return parameter.isAssignableFrom( argument.getClass() );
		}
		if( parameter == Boolean.TYPE )
		{
			return argument instanceof Boolean;
		}
		if( parameter == Byte.TYPE )
		{
			return argument instanceof Byte;
		}
		if( parameter == Short.TYPE )
		{
			return argument instanceof Short;
		}
		if( parameter == Integer.TYPE )
		{
			return argument instanceof Integer;
		}
		if( parameter == Long.TYPE )
		{
			return argument instanceof Long;
		}
		if( parameter == Float.TYPE )
		{
			return argument instanceof Float;
		}
		if( parameter == Double.TYPE )
		{
			return argument instanceof Double;
		}
		if( parameter == Character.TYPE )
		{
			return argument instanceof Character;
		}
		return false;
	}

	/**
	 * Tries, in order, the readable field, the alternate field, the readable accessor and the
	 * alternate accessor; only a missing member moves on to the next.
	 */
	private static double coordinate( Object vec, String namedField, String srgField, String namedMethod, String srgMethod ) throws ReflectiveOperationException
	{
		try
		{
			return field( vec.getClass(), namedField ).getDouble( vec );
		}
		catch( NoSuchFieldException ignored )
		{
			try
			{
				return field( vec.getClass(), srgField ).getDouble( vec );
			}
			catch( NoSuchFieldException ignored2 )
			{
				try
				{
					return ((Number) method( vec.getClass(), namedMethod, new Object[0] ).invoke( vec )).doubleValue();
				}
				catch( NoSuchMethodException ignored3 )
				{
					return ((Number) method( vec.getClass(), srgMethod, new Object[0] ).invoke( vec )).doubleValue();
				}
			}
		}
	}
}
