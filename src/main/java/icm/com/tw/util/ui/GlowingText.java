package icm.com.tw.util.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

/**
 * Gives a text its glow: a shadow layer of the given radius and colour, centred on the text.
 */
public class GlowingText {

	public GlowingText(Activity activity, Context context, TextView view, float glowRadius, int glowColor) {
		view.setShadowLayer(glowRadius, 0, 0, glowColor);
	}
}
