/*
 * Holds audio encoder settings in a five-slot int array, indexed by the private constants: codec,
 * sample rate, bits per sample, channels and bitrate. All slots stay zero until set. The array
 * constructor accepts this form and getConfiguration returns it. equals and hashCode compare the
 * slots, so two configs with identical values are equal.
 */
package com.rd.recorder.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 音频编码参数
 */
public class AudioConfig implements Serializable {
    private static final int CODEC = 0;
    private static final int SAMPLERATE = 1;
    private static final int BITPERSAMPLE = 2;
    private static final int CHANNELS = 3;
    private static final int BITRATE = 4;
    private static final int CODEC_AAC = 1;

    private final int[] values = new int[5];

    public AudioConfig() {
    }

    public AudioConfig(int[] v) {
        // Copies at most five values. A shorter array leaves the remaining slots zero, and extra
        // values are ignored; for example, a 3-element array sets only codec, sample rate and bits
        // per sample.
        System.arraycopy(v, 0, values, 0, Math.min(v.length, values.length));
    }

    /**
     * AAC, 44100 Hz, 16-bit, stereo, 128000 bps.
     */
    public void setDefaultAACConfiguration() {
        values[CODEC] = CODEC_AAC;
        setInSamplerate(44100);
        setBitPerSample(16);
        setNumChannels(2);
        setBitrate(128000);
    }

    public void setInSamplerate(int samplerate) {
        values[SAMPLERATE] = samplerate;
    }

    public void setBitPerSample(int bits) {
        values[BITPERSAMPLE] = bits;
    }

    public void setNumChannels(int channels) {
        values[CHANNELS] = channels;
    }

    public void setBitrate(int bitrate) {
        values[BITRATE] = bitrate;
    }

    /**
     * Returns a copy of the settings.
     */
    public int[] getConfiguration() {
        return values.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioConfig && Arrays.equals(values, ((AudioConfig) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
