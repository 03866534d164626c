// The speaker example (not part of the mod): a Lua program on a computer attached to a speaker plays
// chunks with speaker.playAudioEx (or the legacy speaker.playAudio) while the server ticks 20 times a
// second; it prints each call's result, each event, each player's messages and what the client
// played, and writes the PCM that the near player's client played to the output file.
package host;

import com.mojang.blaze3d.audio.Channel;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.ObjectLuaTable;
import dan200.computercraft.client.sound.SpeakerManager;
import dan200.computercraft.client.sound.SpeakerInstance;
import dan200.computercraft.shared.peripheral.speaker.EncodedAudio;
import dan200.computercraft.shared.peripheral.speaker.SpeakerPosition;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class SpeakerExample {
    private static final String USAGE = "usage: stubs/run <loader> speaker <output> <chunk file>... [key=value ...] [--move=N] [--sound=N] [--dfpwm=N]\n"
        + "       stubs/run <loader> speaker-legacy <output> <samples file> <volume> [--move=N] [--sound=N] [--dfpwm=N]";
    private final SpeakerWorld world = new SpeakerWorld();
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
    private final SoundEngine engine = Minecraft.getInstance().getSoundManager().engine();
    private final Map<Channel, Integer> reported = new HashMap<>();
    private final Map<String, Integer> actions = new HashMap<>();

    private SpeakerExample() {
    }

    static int run(String[] command) throws Exception {
        SpeakerExample example = new SpeakerExample();
        try {
            return example.play(command);
        } finally {
            example.serverThread.shutdownNow();
        }
    }

    private int play(String[] command) throws Exception {
        List<String> files = new ArrayList<>();
        Map<String, Object> options = new HashMap<>();
        for (int i = 1; i < command.length; i++) {
            String argument = command[i];
            if (argument.startsWith("--") && argument.contains("=")) {
                actions.put(argument.substring(2, argument.indexOf('=')), Integer.parseInt(argument.substring(argument.indexOf('=') + 1)));
            } else if (argument.contains("=")) {
                String value = argument.substring(argument.indexOf('=') + 1);
                options.put(argument.substring(0, argument.indexOf('=')), Lua.value(value));
            } else {
                files.add(argument);
            }
        }
        boolean legacy = command[0].equals("speaker-legacy");
        if (files.size() < (legacy ? 3 : 2)) {
            System.err.println(USAGE);
            return 2;
        }
        serverThread.scheduleAtFixedRate(this::tick, 0, 50, TimeUnit.MILLISECONDS);
        int status = 0;
        try {
            if (legacy) {
                playLegacy(Path.of(files.get(1)), Double.parseDouble(files.get(2)));
            } else {
                for (int i = 1; i < files.size(); i++) {
                    playChunk(i, Files.readAllBytes(Path.of(files.get(i))), options);
                }
            }
            // The last chunk goes out with one more event; then the program waits while it plays.
            pullEvent();
            while (onServer(world.speaker::madeSound)) Thread.sleep(50);
        } catch (LuaException e) {
            System.out.println("lua error: " + e.getMessage());
            status = 1;
        }
        onServer(() -> {
            world.speaker.stop();
            System.out.println("speaker.stop()");
            return null;
        });
        onServer(() -> {
            report();
            return null;
        });
        for (ServerPlayer player : List.of(world.near, world.far)) {
            List<String> messages = player.connection.received().stream().map(SpeakerExample::describe).toList();
            System.out.println("player " + player.name() + " got " + messages.size() + " message(s): " + String.join(", ", messages));
        }
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        for (Channel channel : engine.openedChannels()) played.write(channel.playedPcm());
        Files.write(Path.of(files.get(0)), played.toByteArray());
        System.out.println("client played " + played.size() + " bytes of pcm_s16le mono 48000 Hz -> " + files.get(0));
        return status;
    }

    private void playChunk(int number, byte[] chunk, Map<String, Object> options) throws Exception {
        String data = new String(chunk, StandardCharsets.ISO_8859_1);
        while (true) {
            boolean accepted = (Boolean) onServer(() -> Lua.callGeneric(world.speaker, "playAudioEx", data, options))[0];
            System.out.println("speaker.playAudioEx(chunk " + number + ", " + chunk.length + " bytes) -> " + accepted);
            if (accepted) break;
            pullEvent();
        }
        actAfter(number);
    }

    private void playLegacy(Path samplesFile, double volume) throws Exception {
        Map<Object, Object> table = new HashMap<>();
        String text = Files.readString(samplesFile).trim();
        String[] samples = text.isEmpty() ? new String[0] : text.split("[\\s,]+");
        for (int i = 0; i < samples.length; i++) table.put((double) (i + 1), Double.parseDouble(samples[i]));
        boolean accepted = onServer(() -> world.speaker.playAudio(null, new ObjectLuaTable(table), Optional.of(volume)));
        System.out.println("speaker.playAudio(" + samples.length + " samples, " + volume + ") -> " + accepted);
        actAfter(1);
    }

    private void pullEvent() throws InterruptedException {
        // Unlike os.pullEvent, which waits until an event arrives, this gives up after 10 seconds
        // and returns null.
        List<Object> event = world.computer.pullEvent(10, TimeUnit.SECONDS);
        System.out.println("event " + (event == null ? "(none within 10 s)" : event));
    }

    /** The client-side actions asked for after a chunk: as ComputerCraft's own speaker messages would do. */
    private void actAfter(int number) throws Exception {
        if (!actions.containsValue(number)) return;
        // Acts once that chunk has reached the near player's client.
        for (int wait = 0; wait < 200 && world.near.connection.received().size() < number; wait++) Thread.sleep(25);
        onServer(() -> {
            SpeakerInstance instance = SpeakerManager.getSound(world.speaker.getSource());
            SpeakerPosition moved = new SpeakerPosition(null, new Vec3(100.5, 70.5, 100.5), null);
            if (actions.getOrDefault("move", -1) == number) {
                instance.setPosition(moved);
                System.out.println("client: speaker moved to " + moved.position() + "; pcm sounds at " + positions());
            }
            if (actions.getOrDefault("sound", -1) == number) {
                instance.playSound(moved, ResourceLocation.fromNamespaceAndPath("minecraft", "block.note_block.harp"), 1, 1);
                System.out.println("client: speaker played a sound; pcm sounds playing: " + engine.playing().size());
            }
            if (actions.getOrDefault("dfpwm", -1) == number) {
                instance.playAudio(moved, 1, new EncodedAudio(ByteBuffer.wrap(new byte[] {85, 85})));
                System.out.println("client: speaker given DFPWM; it played " + (instance.lastPlayed() == null ? "nothing (blocked)" : instance.lastPlayed()));
            }
            return null;
        });
    }

    private String positions() {
        return engine.playing().keySet().stream().map(s -> "(" + s.getX() + ", " + s.getY() + ", " + s.getZ() + ")").toList().toString();
    }

    private void tick() {
        try {
            world.speaker.update();
            // The client is ticked on the server's thread here, whereas the game runs its client
            // and its integrated server on separate threads.
            Minecraft.getInstance().tick();
            report();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Prints each new sound and what each channel was given since the last report. */
    private void report() {
        List<Channel> channels = engine.openedChannels();
        Map<Channel, SoundInstance> sounds = new HashMap<>();
        engine.playing().forEach((sound, channel) -> sounds.put(channel, sound));
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            int before = reported.getOrDefault(channel, -1);
            int now = channel.playedPcm().length;
            String volume = sounds.containsKey(channel) ? " volume " + sounds.get(channel).getVolume() : "";
            if (before < 0) System.out.println("client: sound " + (i + 1) + " started" + volume);
            if (now > Math.max(before, 0)) {
                System.out.println("client: sound " + (i + 1) + " appended " + (now - Math.max(before, 0)) + " pcm bytes" + volume);
            }
            reported.put(channel, now);
        }
    }

    private static String describe(Object received) {
        try {
            Object message = received.getClass().getMethod("message").invoke(received);
            return describe(message);
        } catch (NoSuchMethodException e) {
            try {
                byte[] packet = (byte[]) received.getClass().getMethod("packet").invoke(received);
                return packet.length == 0 ? "stop" : "audio (" + packet.length + " bytes)";
            } catch (ReflectiveOperationException inner) {
                return received.toString();
            }
        } catch (ReflectiveOperationException e) {
            return received.toString();
        }
    }

    /** Runs a call on the server thread, as a mainThread Lua function is, and waits for it. */
    private <T> T onServer(Callable<T> call) throws Exception {
        try {
            // The calling thread blocks on the future here, whereas in ComputerCraft a mainThread
            // call yields the Lua program until the server task completes.
            return serverThread.submit(call).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }
}
