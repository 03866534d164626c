// Stand-in for the loaders' start (NeoForge and Forge are hosts no registry serves). Given a mod jar
// or class folder, it finds the loader's @Mod class and @EventBusSubscriber classes by their
// bytecode, constructs the mod and registers the subscribers; NeoForge's on real event buses.
package host;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.ILuaAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.minecraftforge.network.simple.SimpleChannel;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Start {
    private static final Map<String, List<String>> STARTED = new ConcurrentHashMap<>();
    /** Forge's game bus, as little of it as calls the @SubscribeEvent methods. */
    private static final List<Method> FORGE_LISTENERS = new ArrayList<>();

    private Start() {
    }

    /** Starts the mod once per loader and returns what it registered. */
    public static List<String> start(String loader, Path mod) throws Exception {
        List<String> done = STARTED.get(loader);
        // Repeated calls for a loader return the first list and construct nothing again.
        if (done != null) return done;
        boolean neoforge = switch (loader) {
            case "neoforge" -> true;
            case "forge" -> false;
            default -> throw new IllegalArgumentException("loader must be neoforge or forge: " + loader);
        };
        String modDescriptor = neoforge ? "Lnet/neoforged/fml/common/Mod;" : "Lnet/minecraftforge/fml/common/Mod;";
        String subscriberDescriptor = neoforge ? "Lnet/neoforged/fml/common/EventBusSubscriber;" : "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : annotatedClasses(mod, modDescriptor)) mods.add(Class.forName(name));
        for (String name : annotatedClasses(mod, subscriberDescriptor)) subscribers.add(Class.forName(name));
        if (mods.isEmpty()) throw new IllegalStateException("No " + loader + " @Mod class in " + mod);

        IEventBus modBus = BusBuilder.builder().build();
        // Only no-argument constructors are used, whereas NeoForge can pass a mod's constructor
        // its mod event bus, container or dist.
        for (Class<?> type : mods) type.getDeclaredConstructor().newInstance();
        for (Class<?> type : subscribers) {
            if (neoforge) {
                var subscriber = type.getAnnotation(net.neoforged.fml.common.EventBusSubscriber.class);
                if (!Arrays.asList(subscriber.value()).contains(net.neoforged.api.distmarker.Dist.CLIENT)) continue;
                (subscriber.bus() == net.neoforged.fml.common.EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            } else {
                var subscriber = type.getAnnotation(net.minecraftforge.fml.common.Mod.EventBusSubscriber.class);
                if (!Arrays.asList(subscriber.value()).contains(net.minecraftforge.api.distmarker.Dist.CLIENT)) continue;
                // Forge subscribers are not split by bus(): every static one-argument
                // @SubscribeEvent method of a client subscriber goes into one list, and only
                // events passed to postForge reach them.
                for (Method method : type.getMethods()) {
                    if (method.isAnnotationPresent(net.minecraftforge.eventbus.api.SubscribeEvent.class)
                            && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                        FORGE_LISTENERS.add(method);
                    }
                }
            }
        }
        if (neoforge) {
            SoundEngine.STREAMING_LISTENERS.add((engine, sound, channel) -> NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent(engine, sound, channel)));
            modBus.post(new RegisterPayloadHandlersEvent());
        } else {
            SoundEngine.STREAMING_LISTENERS.add((engine, sound, channel) -> postForge(
                new net.minecraftforge.client.event.sound.PlayStreamingSourceEvent(engine, sound, channel)));
        }

        List<String> registered = new ArrayList<>();
        for (Class<?> type : mods) registered.add(loader + " mod " + type.getName());
        for (ILuaAPIFactory factory : ComputerCraftAPI.apiFactories()) {
            // Factories get a null computer here, whereas ComputerCraft passes the computer that
            // the API is created for.
            ILuaAPI api = factory.create(null);
            registered.add("lua module " + api.getModuleName() + " (" + api.getClass().getName() + ")");
        }
        for (GenericSource source : ComputerCraftAPI.genericSources()) {
            registered.add("generic source " + source.id() + " (" + source.getClass().getName() + ")");
        }
        registered.addAll(neoforge ? PayloadRegistrar.registered() : SimpleChannel.registered());
        STARTED.put(loader, registered);
        return registered;
    }

    private static void postForge(Object event) {
        // Each matching listener is invoked in list order; real Forge's event bus also applies
        // priorities and cancellation, which this loop ignores.
        for (Method listener : FORGE_LISTENERS) {
            if (listener.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Forge listener " + listener + " failed", e);
                }
            }
        }
    }

    /** Names of the classes in a jar or class folder that carry the annotation, read from their bytecode. */
    private static List<String> annotatedClasses(Path mod, String descriptor) throws IOException {
        if (Files.isDirectory(mod)) return annotatedClasses(mod, mod, descriptor);
        try (FileSystem jar = FileSystems.newFileSystem(mod)) {
            return annotatedClasses(jar.getPath("/"), jar.getPath("/"), descriptor);
        }
    }

    private static List<String> annotatedClasses(Path root, Path start, String descriptor) throws IOException {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(start)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                boolean[] annotated = {false};
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                            annotated[0] |= annotation.equals(descriptor);
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
                if (annotated[0]) {
                    String relative = root.relativize(file).toString();
                    found.add(relative.substring(0, relative.length() - ".class".length()).replace('/', '.').replace('\\', '.'));
                }
            }
        }
        return found;
    }
}
