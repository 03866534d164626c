/*
 * Mod entry point for the NeoForge side. Constructing it registers the ComputerCraft integration,
 * and its mod-bus subscriber registers the single client-bound speaker PCM payload with its codec.
 */
package cc.speaker.neoforge;

import cc.speaker.cc.CcSpeakerComputerCraft;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

@Mod(CcSpeakerNeoForgeMod.MOD_ID)
@EventBusSubscriber(modid = CcSpeakerNeoForgeMod.MOD_ID, bus = EventBusSubscriber.Bus.MOD)
public final class CcSpeakerNeoForgeMod {
    public static final String MOD_ID = "cc_audio_expand";
    private static final String PROTOCOL = "1";

    public CcSpeakerNeoForgeMod() {
        CcSpeakerComputerCraft.register();
    }

    @SubscribeEvent
    public static void registerNetwork(final RegisterPayloadHandlersEvent event) {
        // handleClient reaches the client sound manager, so it is deferred through enqueueWork
        // onto the game thread instead of running where the payload arrives.
        final IPayloadHandler<SpeakerPcmNeoForgePayload> handler = (payload, context) ->
                context.enqueueWork(() -> payload.message().handleClient());
        event.registrar(MOD_ID)
                .versioned(PROTOCOL)
                .playToClient(SpeakerPcmNeoForgePayload.TYPE, SpeakerPcmNeoForgePayload.STREAM_CODEC, handler);
    }
}
