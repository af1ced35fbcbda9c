/*
 * Draws a scrolling strip chart of integer traces, with new samples entering at the right edge.
 * Two off-screen images alternate: update copies the previous one shifted left by shiftStep pixels
 * into the other and paints only the newly exposed right strip. redraw instead rebuilds the
 * current image from each trace's stored history. The images are created on the first paint, so
 * update and redraw do nothing before then.
 */
package sbgc.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

public class JRealChart extends JPanel {
	private Image buf1;
	private Image buf2;
	private Image curBuf;
	private Image prevBuf;

	private int shiftStep = 3;
	
	private JRealTrace highlight = null;

	private int centerY;
	/**
	 * A sample v is drawn at centerY - (int)(v * zoomY), so positive values rise; 500 at 0.1 sits
	 * 50 pixels above the centre.
	 */
	private float zoomY = 0.1f;
	
	private int width;
	private int height;
	
	private int gridStepX = 50;
	private int gridStepY = 100;
	
	private Color gridColor = null;
	private Stroke gridStroke = null;
	private Color backgroundColor = null;
	
	/**
	 * Counts pixels scrolled since the last vertical grid line, which update and redraw both use
	 * to keep vertical lines evenly spaced.
	 */
	private int lastGridX = 0;

	public static final Color DEFAULT_BACKGROUND_COLOR = new Color(255, 255, 255);
	public static final Color DEFAULT_GRID_COLOR = new Color(204,204,204);
	public static final Stroke DEFAULT_GRID_STROKE = new BasicStroke(1);
	
	public ArrayList<JRealTrace> traces;
	
	public JRealChart() {
		super();
		setVisible(true);
		
		backgroundColor = DEFAULT_BACKGROUND_COLOR;
		gridColor = DEFAULT_GRID_COLOR;
		gridStroke = DEFAULT_GRID_STROKE;
		traces = new ArrayList<JRealTrace>();
	}
	
	public void addTrace(JRealTrace trace) {
		trace.id = traces.size();
		traces.add(trace);
	}

	/**
	 * Multiplies by 1, 11, 21 and so on until the step reaches 10 pixels, so 5.0 gives 5 and then
	 * 55. The loop ends only for a positive argument, which the 0.001 floor in setZoomY ensures.
	 */
	private int gridStepRound(float gridStep) {
		int scale = 1; int step;
		do {
			step = (int)(gridStep * scale);
			scale += 10;
		} while (step < 10);
		return step;
	}

	private void drawGrid(Graphics2D bufG, int offset) {
		bufG.setColor(backgroundColor);
		bufG.fillRect(0, 0, width, height);

		bufG.setColor(gridColor);
		bufG.setStroke(gridStroke);
		
		int step = gridStepRound(gridStepY * zoomY);
		for (int y1 = centerY, y2 = centerY + 1; y1 < height && y2 > 0; y1 += step, y2 -= step) {
			bufG.drawLine(0, y1, width - 1, y1);
			bufG.drawLine(0, y2, width - 1, y2);
		}

		for (int x = width - 1 - offset; x > 0; x -= gridStepX) {
			bufG.drawLine(x, 0, x, height - 1);
		}
	}

	 @Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Sizes are fixed at the first paint, and later resizes keep them. buf2 receives the grid
		// and becomes current, so the first update copies it into buf1.
		if (curBuf == null) {
			buf1 = createImage(getWidth(), getHeight());
			Graphics2D bufG = (Graphics2D) buf1.getGraphics();
			bufG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						
			width = buf1.getWidth(this);
			height = buf1.getHeight(this);
			centerY = height / 2;
			
			curBuf = buf2 = createImage(getWidth(), getHeight());
			bufG = (Graphics2D) buf2.getGraphics();
			bufG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			drawGrid(bufG, 0);
		}
		g.drawImage(curBuf, 0, 0, this);
	}
	
	public void update() {
		// While the chart is not shown it does not scroll, but traces keep their samples for a
		// later redraw.
		if (curBuf == null || !isShowing()) return;

		if (curBuf == buf1) {
			curBuf = buf2;
			prevBuf = buf1;
		} else { 
			curBuf = buf1;
			prevBuf = buf2;
		}

		Graphics2D bufG = (Graphics2D) curBuf.getGraphics();

		bufG.drawImage(prevBuf, -shiftStep, 0, this);

		int x1 = width - shiftStep;
		int x2 = width - 1;
		bufG.setColor(backgroundColor);
		bufG.fillRect(x1 , 0, shiftStep, height);

		bufG.setColor(gridColor);
		bufG.setStroke(gridStroke);

		int step = gridStepRound(gridStepY * zoomY);
		for (int y1 = centerY, y2 = centerY + 1; y1 < height && y2 > 0; y1 += step, y2 -= step) {
			bufG.drawLine(x1, y1, x2, y1);
			bufG.drawLine(x1, y2, x2, y2);
		}
		
		// With shiftStep 3 and gridStepX 50, the 17th update makes this 51, so a line goes at
		// width - 2 and 1 carries over to the next spacing.
		lastGridX += shiftStep;
		if (lastGridX >= gridStepX) {
			int x = width - (lastGridX - gridStepX) - 1; 
			bufG.drawLine(x, 0, x, height);
			lastGridX -= gridStepX;
		}
		
		for (JRealTrace trace : traces) { 
			if (trace.isEnabled()) {
				bufG.setColor(trace.getColor());
				bufG.setStroke(trace.getStroke());
				// Draws one segment per enabled trace, from its second-newest sample at the
				// strip's left edge to its newest sample at the right edge.
				bufG.drawLine(x1, centerY - (int)(trace.getLastData(1) * zoomY), x2, centerY - (int)(trace.getLastData(0) * zoomY));
			}
		}
		bufG.dispose();
		repaint();
	}
	
	public void redraw() {
		if (curBuf == null || !isShowing()) return;

		Graphics2D bufG = (Graphics2D) curBuf.getGraphics();

		drawGrid(bufG, lastGridX);
		for (JRealTrace trace : traces) { 
			if (trace.isEnabled()) {
				bufG.setColor(trace.getColor());
				bufG.setStroke(trace.getStroke());
				Iterator<Integer> it = trace.iterator();
	
				int prev = it.next();
				// Stops once the start point is shiftStep or more past the left edge, or when the
				// iterator has wrapped the whole ring.
				for (int x = width - 1; x > -shiftStep && it.hasNext(); x -= shiftStep) {
					int val = it.next();
					bufG.drawLine(x, centerY - (int)(prev * zoomY), x - shiftStep, centerY - (int)(val * zoomY));
					prev = val;
				}
			}
		}
		bufG.dispose();
		
		repaint();
	}
	
	public Color getGridColor() {
		return gridColor;
	}

	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
	}

	public Stroke getGridStroke() {
		return gridStroke;
	}

	public void setGridStroke(Stroke gridStroke) {
		this.gridStroke = gridStroke;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public float getZoomY() {
		return zoomY;
	}

	/**
	 * After clamping, the stored history is redrawn at the new scale.
	 */
	public void setZoomY(float zoomY) {
		this.zoomY = Math.max(zoomY, 0.001f);
		redraw();
	}

	public void setHighlight(JRealTrace highlight) {
		this.highlight = highlight;
		redraw();
	}
}
