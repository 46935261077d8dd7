/*
 * Times one sample in milliseconds of uptime: start marks a reference point, each lap returns the
 * time since the last start and adds it to the running total, min and max, and average divides the
 * total by the lap count.
 */
package com.zenvivel.log;

import android.os.SystemClock;

public final class StopWatch {

	private int sampleCount = 1;
	private Sample[] samples = new Sample[sampleCount];

	public StopWatch() {
		for (int i = 0; i < sampleCount; i++)
			samples[i] = new Sample();
	}

	public void start() {
		if (sampleCount > 0)
			samples[0].markStart(SystemClock.uptimeMillis());
	}

	public long lap() {
		long elapsed = 0;
		if (sampleCount > 0)
			elapsed = samples[0].recordLap(SystemClock.uptimeMillis());
		return elapsed;
	}

	public float average() {
		float ave = 0;
		if (sampleCount > 0)
			ave = samples[0].averageLap();
		return ave;
	}

	protected final class Sample {
		private long min;
		private long max;
		private long total;
		private long count;
		private long start;
		private long last;

		final void markStart(long now) {
			last = now;
			start = start != 0 ? start : now;
		}

		final long recordLap(long now) {
			// last moves only in markStart, so laps without a new start all measure from the same
			// point: start at 1000, laps at 1250 and 1400 give 250 and 400, average 325.
			long lap = now - last;
			total += lap;
			min = min != 0 ? Math.min(lap, min) : lap;
			max = max != 0 ? Math.max(lap, max) : lap;
			count++;
			return lap;
		}

		final float averageLap() {
			float ave = 0;
			if (count > 0)
				ave = (float) total / count;
			return ave;
		}
	}
}
