// Stand-in for RootEncoder's audio sources (not served here): no microphone; MicrophoneSource only keeps the audio effect it is given.
package com.pedro.encoder.input.sources.audio

import com.pedro.encoder.input.audio.CustomAudioEffect

abstract class AudioSource

class MicrophoneSource : AudioSource() {
    @Volatile
    private var audioEffect: CustomAudioEffect? = null

    fun setAudioEffect(effect: CustomAudioEffect) {
        // The effect is only kept here. RootEncoder runs it on each captured microphone buffer.
        audioEffect = effect
    }
}
