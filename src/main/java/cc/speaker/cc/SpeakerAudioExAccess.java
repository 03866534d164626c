package cc.speaker.cc;

import cc.speaker.audio.SpeakerAudioOptions;

import dan200.computercraft.api.lua.LuaException;

/** Mixed-in speaker access used by {@code speaker.playAudioEx}. */
public interface SpeakerAudioExAccess {
    /**
     * Returns whether the speaker accepted the audio. playAudioEx validates the options before
     * calling.
     */
    boolean ccspeaker$pushAudio(byte[] audio, SpeakerAudioOptions options) throws LuaException;
}
