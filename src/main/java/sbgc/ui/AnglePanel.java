/*
 * A Swing panel that draws a gimbal angle indicator: a frame image rotated by the current angle,
 * markers for the measured angle and the RC angle, an optional background, a frame arrow, a
 * balance marker, a motor power bar, an error readout with its bar, and ticks for debug variables.
 * Only setRotationAngle() requests a repaint; the other setters just store values, which appear at
 * the next repaint. setRotationAngle() sends each angle-minus-RC error through an averaging filter
 * and then a peak meter, and the readout and bar draw from the peak meter. paintComponent()
 * rotates one Graphics object step after step and keeps the total rotation in a local variable, so
 * each new rotation is a delta from the one before.
 */
package sbgc.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import sbgc.object.DebugVar;
import sbgc.object.RealtimeData;

public class AnglePanel extends JPanel {
	/**
	 * Формат десятичных данных.
	 */
	private static final DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Цвет фона шкалы.
	 */
	private static final Color colorBar = new Color(204, 204, 204);
	/**
	 * Цвет пиков.
	 */
	private static final Color colorPeak = new Color(0, 153, 255);
	/**
	 * Цвет границы силы двигателей.
	 */
	private static final Color colorPowerBarBorder = new Color(0, 0, 0);
	/**
	 * Цвет силы двигателей.
	 */
	private static final Color colorPowerBar = new Color(170, 0, 0);
	/**
	 * Стиль линии debug переменных.
	 */
	private static final Stroke debugVarStroke = new BasicStroke(3);
	/**
	 * Масштаб.
	 */
	private static final int ANG_METER_SCALE = 10;
	/**
	 * Высота шкалы мощности двигателей.
	 */
	private static final int powerBarHeight = 40;
	/**
	 * Ширина шкалы мощности двигателей.
	 */
	private static final int powerBarWidth = 10;
	/**
	 * Изображение рамы.
	 */
	private BufferedImage img = null;
	/**
	 * Изображение фона.
	 */
	private BufferedImage bgImg = null;
	/**
	 * Изображение указателя угла.
	 */
	private BufferedImage markerImg = null;
	/**
	 * Изображение указателя угла RC.
	 */
	private BufferedImage markerRCImg = null;
	/**
	 * Изображение указателя ошибки балансировки.
	 */
	private BufferedImage balanceImg = null;
	/**
	 * Изображение стрелки на раме.
	 */
	private BufferedImage frameArrowImg = null;
	/**
	 * Текущий угол.
	 */
	private float rotationAngle = 0;
	/**
	 * Угол джойстика.
	 */
	private float RCAngle = 0;
	/**
	 * Пиковые значения погрешности перемещения.
	 */
	private PeakMeter peakMeter;
	/**
	 * The filter's res() is subtracted from each error sample before it reaches the peak meter, so
	 * the peaks follow how far the error strays from the filtered value.
	 */
	private AvgFilter avgFilter;
	/**
	 * Мощность моторов.
	 */
	private int power;
	/**
	 * Угол рамы.
	 */
	private Float frameAngle = null; // null = выключено
	/**
	 * Ошибка балансировки.
	 */
	private Integer balanceError = null;
	/**
	 * Отладочные переменные.
	 */
	private HashMap<Integer, DebugVar> debugVars = new HashMap<Integer, DebugVar>();


	/**
	 * Only the background URL may be null. The marker images come from the classpath, and a failed
	 * read ends the constructor with an IOException.
	 */
	public AnglePanel(URL imgURL, URL bgImgURL) throws IOException {
		img = ImageIO.read(imgURL);
		if (bgImgURL != null)
			bgImg = ImageIO.read(bgImgURL);
		markerImg = ImageIO.read(getClass().getResource("/callalin/resources/marker.png"));
		markerRCImg = ImageIO.read(getClass().getResource("/callalin/resources/marker_rc3.png"));
		balanceImg = ImageIO.read(getClass().getResource("/callalin/resources/marker_balance.png"));
		frameArrowImg = ImageIO.read(getClass().getResource("/callalin/resources/frame_arrow.png"));
		setVisible(true);
		// getDecimalFormatSymbols() returns a copy, so the edited symbols must be set back.
		// Because df is static, forcing '.' as the separator applies to every panel whatever the
		// locale.
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symbols);
		peakMeter = new PeakMeter(70); // период сброса пиков
		avgFilter = new AvgFilter(50); // размер фильтра
	}

	/**
	 * Clamps a value into the range: constrain(73, -50, 50) gives 50 and constrain(-7, -50, 0)
	 * gives -7.
	 */
	public static int constrain(int val, int min, int max) {
		return val < min ? min : val > max ? max : val;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int spanX;
		int spanY;
		// The frame is centred horizontally, and it sits as far below the top as it is from each
		// side. For a panel 300 wide and an image 200 by 200, spanX = spanY = 50 and the pivot is
		// at (150, 150).
		spanX = (getWidth() - img.getWidth()) / 2;
		spanY = spanX;
		int centerX = getWidth() / 2;
		int centerY = img.getHeight() / 2 + spanY;

		// стрелка на фоне
		if (frameAngle != null)  {
			double angle = Math.toRadians(frameAngle);
			// The arrow is rotated about the pivot, and the rotation is undone straight away so
			// that later drawing starts unrotated.
			g2d.rotate(angle, centerX, centerY);
			g2d.drawImage(frameArrowImg, centerX - frameArrowImg.getWidth() / 2, centerY - frameArrowImg.getHeight() / 2, this);
			g2d.rotate(-angle, centerX, centerY);
		}

		// фон
		if (bgImg != null) {
			// With a background, spanY is recomputed to centre the frame vertically in it. A
			// background 260 high and a frame 200 high give 30, which the frame drawing below
			// uses.
			spanY = (bgImg.getHeight() - img.getHeight()) / 2;
			int bgSpan = (getWidth() - bgImg.getWidth()) / 2;
			g2d.drawImage(bgImg, bgSpan, 0, this);
		}

		// ошибка
		int y = getHeight() - 30;
		g2d.setFont(new Font("Arial", Font.BOLD, 12));
		g2d.setColor(colorBar);
		g2d.drawString(df.format(rotationAngle), centerX - 25, y);
		g2d.setColor(colorPeak);
		g2d.drawString(df.format(getError()), centerX + 15, y);
		// шкала
		y += 5;
		g2d.setColor(colorBar);
		// The current peak value is scaled by 10 into pixels and capped at 50 each way, so 2.3
		// gives a bar 23 px to the right. Negative sizes are drawn from centerX + size because
		// fillRect needs a positive width.
		int size = constrain((int) (peakMeter.getCur() * ANG_METER_SCALE), -50, 50);
		if (size > 0)
			g2d.fillRect(centerX, y, size, 10);
		else if (size < 0)
			g2d.fillRect(centerX + size, y, -size, 10);
		g2d.setColor(colorPeak);
		// The minimum is clamped to [-50, 0] and the maximum to [0, 50], and each is drawn as a 2
		// px tick centred on its position.
		int min = constrain((int) (peakMeter.getMin() * ANG_METER_SCALE), -50, 0);
		g2d.fillRect(centerX + min - 1, y, 2, 10);
		int max = constrain((int) (peakMeter.getMax() * ANG_METER_SCALE), 0, 50);
		g2d.fillRect(centerX + max - 1, y, 2, 10);
		// мощность
		g2d.setColor(colorPowerBarBorder);
		y = getHeight() - powerBarHeight - 2;
		int x = getWidth() - powerBarWidth - 1;
		g2d.drawRect(x, y, powerBarWidth, powerBarHeight);
		g2d.setColor(colorPowerBar);
		// power is scaled against 0xff into the inner bar height: power 128 gives 39 * 128 / 255 =
		// 19 px, which fills up from the bottom edge.
		int powerHeight = (powerBarHeight - 1) * power / 0xff;
		g2d.fillRect(x + 1, y + powerBarHeight - powerHeight, powerBarWidth - 1, powerHeight);
		// баланс
		if (balanceError != null)
			g2d.drawImage(balanceImg,
					centerX - balanceImg.getWidth() / 2 + balanceError * 50 / RealtimeData.BALANCE_ERROR_MAX,
					105, this);
		
		// рама
		double angle = Math.toRadians(rotationAngle);
		// The frame rotates by the actual angle in degrees. This rotation is never undone, so each
		// later rotation is only the difference from the total applied so far.
		g2d.rotate(angle, centerX, centerY);
		g2d.drawImage(img, spanX, spanY, this);

		// джойстик
		double delta = Math.toRadians(RCAngle * ANG_METER_SCALE) - angle;
		g2d.rotate(delta, centerX, centerY);
		g2d.drawImage(markerRCImg,
				centerX - markerRCImg.getWidth() / 2,
				0, this);
		// угол
		angle += delta;
		// The measured-angle marker is brought the same way to ten times rotationAngle, for
		// example 20° when the angle is 2.
		delta = Math.toRadians(rotationAngle * ANG_METER_SCALE) - angle;
		g2d.rotate(delta, centerX, centerY);
		g2d.drawImage(markerImg,
				centerX - markerImg.getWidth() / 2,
				0, this);
		// отладочные переменные
		angle += delta;
		g2d.setStroke(debugVarStroke);
		// Each debug tick is turned to its own absolute angle, not scaled by ANG_METER_SCALE. A
		// value of 4096 gives π/2, a quarter turn.
		for (DebugVar v : debugVars.values()) {
			float varAngle = v.value * RealtimeData.ANGLE14_RAD_SCALE; // 2*PI / 16384 радиан на единицу
			delta = varAngle - angle;
			g2d.rotate(delta, centerX, centerY);
			g2d.setColor(v.color);
			// A 20 px line drawn down from the top edge, through the pivot's x, in the current
			// rotation.
			g2d.drawLine(centerX, 0, centerX, 20);
			angle += delta;
		}
	}

	/**
	 * The error fed onward is angle minus rc_angle: 2.0 and 1.5 give 0.5, then the filtered value
	 * is taken off before the peak meter sees it.
	 */
	public void setRotationAngle(float angle, float rc_angle) {
		rotationAngle = angle;
		RCAngle = rc_angle;
		float err = angle - rc_angle;
		avgFilter.addData(err);
		peakMeter.addData(err - avgFilter.res());
		repaint();
	}

	/**
	 * The readout shows the spread between the peak maximum and the peak minimum.
	 */
	public final float getError() {
		return peakMeter.getMax() - peakMeter.getMin();
	}

	/**
	 * Stored only; it shows at the next repaint.
	 */
	public void setPower(int power) {
		this.power = power;
	}

	public void setBalanceError(int error) {
		this.balanceError = error;
	}

	/**
	 * Once set, the arrow is drawn on every repaint.
	 */
	public void setFrameAngle(float frameAngle) {
		this.frameAngle = frameAngle;
	}

	/**
	 * Entries are keyed by id, so a new value with the same id replaces the old one.
	 */
	public void setDebugVar(DebugVar v) {
		debugVars.put(v.id, v);
	}
}
