/*
 * Draws the throttle gauge as two arcs on the same bounds: a dark grey track of 270 degrees, then
 * an amber arc over it whose sweep grows with the value from setTargetValue. The setter redraws
 * through postInvalidate, so it can be called from a thread other than the UI thread.
 */
package icm.com.tw.vcble.ui.sedan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The throttle gauge: an arc of 270 degrees, filled in proportion to the throttle value (0 to 100).
 */
public class TPSGaugeView_4th extends View {

	private int targetValue = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public TPSGaugeView_4th(Context context) {
		super(context);
	}

	public TPSGaugeView_4th(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the throttle value, kept within 0 to 100, and redraws. */
	public void setTargetValue(int value) {
		// Clamping means 150 becomes 100 and -5 becomes 0, so the amber arc never sweeps past the
		// track or backwards.
		targetValue = Math.max(0, Math.min(100, value));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		// The bounds are inset by one stroke on each side, so the thick stroke stays inside the
		// view.
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.DKGRAY);
		// The track starts at 135 degrees, measured clockwise from three o'clock, so its 270
		// degrees leave a 90-degree gap centred at the bottom.
		canvas.drawArc(bounds, 135, 270, false, paint);
		paint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
		// The product 270 * targetValue is an int, but dividing by 100f keeps the fraction: 50
		// gives 135 degrees, and 33 gives 89.1.
		canvas.drawArc(bounds, 135, 270 * targetValue / 100f, false, paint);
	}
}
