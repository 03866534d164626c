/*
 * Forge entry point for the mod id below; construction registers the ComputerCraft integration,
 * then the speaker PCM network channel.
 */
package cc.speaker.forge;

import cc.speaker.cc.CcSpeakerComputerCraft;

import net.minecraftforge.fml.common.Mod;

@Mod(CcSpeakerForgeMod.MOD_ID)
public final class CcSpeakerForgeMod {
    public static final String MOD_ID = "cc_audio_expand";

    public CcSpeakerForgeMod() {
        CcSpeakerComputerCraft.register();
        CcSpeakerForgeNetwork.register();
    }
}
