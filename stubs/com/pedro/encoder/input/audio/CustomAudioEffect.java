// Stand-in for RootEncoder's CustomAudioEffect (not served here): the base an app extends to process PCM buffers; no audio flows through it here.
package com.pedro.encoder.input.audio;

public abstract class CustomAudioEffect {
    /** Takes one buffer of 16-bit little-endian PCM and returns the buffer to send on. */
    public abstract byte[] process(byte[] pcmBuffer);
}
