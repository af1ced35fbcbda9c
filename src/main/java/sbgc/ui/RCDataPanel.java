/*
 * Paints one horizontal gauge for a value on a min–max scale, 1000 to 2000 by default. It shows a
 * filled bar up to the value, an optional translucent alert fill, marker ticks, a label on the
 * left and the formatted value on the right. The setters only store state, and only setData calls
 * repaint. Changes to the range, markers, alert or format therefore appear at the next repaint,
 * whatever triggers it.
 */
package sbgc.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;

public class RCDataPanel extends JPanel {

    private static final Color backgroundColor = new Color(68, 68, 68);

    private static final Color barColor = new Color(0, 85, 153);
    private static final Color barCapColor = new Color(0, 51, 102);
    private static final Color markerColor = new Color(255, 255, 255, 100);
    private static final Color labelColor = new Color(255, 255, 255, 150);
    private static final Color valueColor = new Color(255, 255, 255);

    private static final Font labelFont = new Font("Arial", Font.BOLD, 11);

    private static final Color alertColor = new Color(255, 51, 0, 100);

    /**
     * While null, neither the bar nor the value text is drawn.
     */
    private Float data = null;

    private String label = null;

    /**
     * Markers only accumulate; nothing here removes them.
     */
    private ArrayList<Float> markers = new ArrayList<Float>();

    private float min = 1000;
    private float max = 2000;

    private Float alert = null;

    /**
     * Applied with String.format to the Float value, so the default prints it rounded to no
     * decimals.
     */
    private String valueFormat = "%.0f";

    public RCDataPanel(String label) {
        setVisible(true);

        this.label = label;
    }

    public RCDataPanel(String label, String valueFormat) {
        this(label);

        this.valueFormat = valueFormat;
    }

    public RCDataPanel(String label, int width, int height) {
        this(label);

        setPreferredSize(new Dimension(width, height));
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;

        int x0 = getInsets().left;
        int y0 = getInsets().top;
        int w = getWidth() - getInsets().left - getInsets().right;
        int h = getHeight() - getInsets().top - getInsets().bottom;

        g2d.setPaint(backgroundColor);
        g2d.fillRect(x0, y0, w, h);

        int x;

        if (data != null) {
            // Maps the value linearly onto the inner width. With min 1000, max 2000 and w 200, a
            // value of 1500 gives x = 500 * 200 / 1000 = 100 pixels. A value below min gives a
            // negative x, and fillRect draws nothing for a negative width.
            x = (int) ((data - min) * w / (max - min));

            g2d.setPaint(barColor);
            g2d.fillRect(x0, y0,
                    x, h);

            g2d.setColor(barCapColor);
            // A 3-pixel darker strip marks the bar's end at x.
            g2d.fillRect(x0 + x, y0, 3, h);
        }

        if (alert != null) {
            // Painted after the bar with a translucent colour, so it tints the area from the left
            // edge up to the alert value on top of the bar.
            x = (int) ((alert - min) * w / (max - min));

            g2d.setPaint(alertColor);
            g2d.fillRect(x0, y0,
                    x, h);
        }

        for (Float marker : markers) {
            g2d.setPaint(markerColor);
            // Each marker is a 5-pixel-wide translucent tick, inset 3 pixels at top and bottom,
            // with its left edge at the marker's scaled position.
            g2d.fillRect(x0 + (int) ((marker - min) * w / (max - min)), y0 + 3, 5, h - 6);
        }

        int labelY;
        g2d.setFont(labelFont);
        FontMetrics fm = g2d.getFontMetrics();
        // Puts the text baseline so that the font's full height is vertically centred within the
        // inner area.
        labelY = y0 + (h - fm.getHeight()) / 2 + fm.getAscent();

        if (label != null) {
            g2d.setColor(labelColor);
            g2d.drawString(label, x0 + 10, labelY);
        }

        if (data != null) {
            g2d.setColor(valueColor);
            String dataStr = String.format(valueFormat, data);
            // Right-aligns the value 10 pixels from the inner right edge, mirroring the label's
            // 10-pixel left margin.
            g2d.drawString(dataStr,
                    x0 + w - fm.stringWidth(dataStr) - 10,
                    labelY);
        }
    }

    public void setData(Integer data) {
        // A null Integer becomes a null Float, which clears the bar and value text.
        setData(data != null ? new Float(data) : null);
    }

    public void setData(Float data) {
        this.data = data;
        repaint();
    }

    public Float getData() {
        return data;
    }

    public void addMarker(Integer marker) {
        // A null Integer is ignored, so no marker is added.
        if (marker != null) {
            addMarker(new Float(marker));
        }
    }

    public void addMarker(Float marker) {
        markers.add(marker);
    }

    /**
     * Neither setMin nor setMax repaints.
     */
    public void setMax(float max) {
        this.max = max;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setValueFormat(String valueFormat) {
        this.valueFormat = valueFormat;
    }

    public void setAlert(Float alert) {
        this.alert = alert;
    }
}
