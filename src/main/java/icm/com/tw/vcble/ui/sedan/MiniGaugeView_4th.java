/*
 * Draws a grey ring sized from the smaller side of the view; it has no value and no state but one
 * Paint, reused on every draw.
 */
package icm.com.tw.vcble.ui.sedan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain placeholder for the small gauge: a grey ring.
 */
public class MiniGaugeView_4th extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MiniGaugeView_4th(Context context) {
		super(context);
	}

	public MiniGaugeView_4th(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the smaller side. The radius is half that side less one stroke,
		// so a 200x100 view gets a stroke of 10 and a radius of 40, and the ring's outer edge sits
		// at 45, inside the view.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - stroke, paint);
	}
}
