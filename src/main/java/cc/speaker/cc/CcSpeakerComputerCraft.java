/*
 * Hooks the mod into ComputerCraft. It first sets up networking, then adds the cc.audio.pcm and
 * cc.audio.ogg modules to computers and playAudioEx to speaker peripherals.
 */
package cc.speaker.cc;

import cc.speaker.network.CcAudioExpandNetwork;

import dan200.computercraft.api.ComputerCraftAPI;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CcSpeakerComputerCraft {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private CcSpeakerComputerCraft() {
    }

    public static void register() {
        // Registration only runs on the first call.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        CcAudioExpandNetwork.register();
        // Each lambda builds a fresh instance on every call, so computers do not share API
        // objects.
        ComputerCraftAPI.registerAPIFactory(computer -> new PcmLuaApi());
        ComputerCraftAPI.registerAPIFactory(computer -> new OggLuaApi());
        ComputerCraftAPI.registerGenericSource(new SpeakerAudioExLuaSource());
    }
}
