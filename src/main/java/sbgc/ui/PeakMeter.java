package sbgc.ui;

/**
 * Keeps the last value and the lowest and highest values seen; the peaks start again from the
 * current value every resetPeriod samples.
 */
public class PeakMeter {
	private final int resetPeriod;
	private int count = 0;
	private float cur = 0;
	private float min = 0;
	private float max = 0;

	public PeakMeter(int resetPeriod) {
		this.resetPeriod = resetPeriod;
	}

	public void addData(float value) {
		cur = value;
		// The first sample of a period replaces min and max whatever they held.
		if (count == 0 || value < min)
			min = value;
		if (count == 0 || value > max)
			max = value;
		// After resetPeriod samples count returns to 0, so the next sample replaces both peaks. A
		// resetPeriod of 1 or less makes every sample start new peaks.
		if (++count >= resetPeriod)
			count = 0;
	}

	public float getCur() {
		return cur;
	}

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}
}
