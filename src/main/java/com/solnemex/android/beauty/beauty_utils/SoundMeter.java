/*
 * Turns the peak input level of a MediaRecorder owned by the caller into a small number for a
 * level meter; start and stop only attach and detach it.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.media.MediaRecorder;

/**
 * Loudness of a recording that the caller has already started. It never stops or releases the
 * recorder: the caller does that.
 */
public class SoundMeter {

	/** getMaxAmplitude() (0..32767) is divided by this, giving about 0..12. */
	private static final double AMPLITUDE_STEP = 2700.0;

	private MediaRecorder recorder;

	public SoundMeter() {
	}

	public void start(MediaRecorder recorder) {
		this.recorder = recorder;
	}

	public void stop() {
		recorder = null;
	}

	/** Peak since the last call, scaled to about 0..12; 0 when not started or not recording. */
	public double getAmplitude() {
		// Copied to a local so a concurrent stop() cannot null it between the check and the call;
		// a recorder not recording throws here, giving 0.
		MediaRecorder r = recorder;
		if (r == null) {
			return 0;
		}
		try {
			return r.getMaxAmplitude() / AMPLITUDE_STEP;
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
