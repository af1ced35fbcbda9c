package sbgc.ui;

/**
 * Moving average of the last size samples (of all samples while fewer have arrived).
 */
public class AvgFilter {
	private final float[] data;
	private int pos = 0;
	private int count = 0;
	private double sum = 0;

	/**
	 * size must be at least 1: with a zero-length buffer, addData fails on data[pos].
	 */
	public AvgFilter(int size) {
		data = new float[size];
	}

	public void addData(float value) {
		// Once the buffer is full, pos points at the oldest sample, which leaves the sum before
		// being overwritten. With size 3 and samples 1, 2, 3, 4, the buffer holds 4, 2, 3, the sum
		// is 9 and res() is 3.
		if (count == data.length)
			sum -= data[pos];
		else
			count++;
		data[pos] = value;
		sum += value;
		pos = (pos + 1) % data.length;
	}

	/**
	 * Returns 0 before the first sample.
	 */
	public float res() {
		return count > 0 ? (float) (sum / count) : 0;
	}
}
