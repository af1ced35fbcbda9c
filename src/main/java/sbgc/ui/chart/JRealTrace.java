/*
 * Holds one chart trace: a fixed-size ring buffer of int samples plus a drawing colour, stroke,
 * name and enabled flag. addData writes at curPos and advances it with wraparound, and getLastData
 * reads backwards from it. The inner iterator walks the whole ring newest first for full redraws.
 */
package sbgc.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Iterator;

public class JRealTrace implements Iterable<Integer> {

	/**
	 * Every trace shares this counter, so successive constructions cycle through the 16
	 * DEFAULT_COLORS and wrap after the last.
	 */
	private static int colorCnt = 0;
	
	private Color color = null;
	private Stroke stroke = null;
	
	private int data[];
	
	/**
	 * Index of the slot the next sample goes into; the slot before it holds the newest sample.
	 */
	protected int curPos = 0;

	private String name;

	private boolean enabled = true;
	
	public int id = 0;

	public static final int DEFAULT_BUF_SIZE = 1000;
	
	public static final Color[] DEFAULT_COLORS = new Color[] {
		new Color(0, 25, 229),
		new Color(117, 0, 229),
		new Color(226, 0, 229),
		new Color(229, 0, 43),		
		new Color(230, 145, 0),
		new Color(167, 179, 0),
		new Color(0, 179, 13),
		new Color(6, 155, 244),
		
		new Color(0, 179, 177),
		new Color(0, 120, 179),
		new Color(83, 109, 151),
		new Color(147, 62, 141),
		
		Color.BLACK,
		Color.RED,
		Color.BLUE,
		Color.MAGENTA		
	};
	
	public static final Stroke DEFAULT_STROKE = new BasicStroke(1.0f);
	
	public JRealTrace(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
		data = new int[DEFAULT_BUF_SIZE];
		color = getNextColor();
		stroke = DEFAULT_STROKE;
	}
	
	public static Color getNextColor() {
		return DEFAULT_COLORS[colorCnt++ % DEFAULT_COLORS.length];
	}
	
	public void setBufSize(int size) {
		data = new int[size];
	}
	
	public synchronized void addData(int x) {
		data[curPos++] = x;
		curPos %= data.length;
	}
	
	public synchronized int getLastData(int offset) {
		// Offset 0 is the newest sample, and adding data.length keeps the index non-negative:
		// length 1000 with curPos 0 gives slot 999. Offsets must stay below the buffer length.
		return data[(curPos + data.length - 1 - offset) % data.length];
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Iterator<Integer> iterator() {
		return new DataBackIterator(this);
	}
	
	public class DataBackIterator implements Iterator<Integer> {
		private int pos = 0;
		private int fixedPos = 0;
		private boolean started = false;
		JRealTrace trace = null; 
		
		public DataBackIterator(JRealTrace trace) {
			this.trace = trace;
			// Takes a snapshot of the write position. Iteration ends when, after the first sample,
			// it has wrapped back to that slot, which means it visits every slot, including ones
			// never written.
			pos = fixedPos = trace.curPos;
		}
		
		public boolean hasNext() {
			return !started || pos != fixedPos;
		}

		/**
		 * Steps back before reading, so the first call returns the newest sample. With length 4
		 * and curPos 2 it yields slots 1, 0, 3, 2, after which hasNext turns false.
		 */
		public Integer next() {
			started = true;
			if (pos > 0) pos--;
			else pos = trace.data.length - 1;
			return trace.data[pos];
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
