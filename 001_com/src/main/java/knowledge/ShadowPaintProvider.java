/*
 * Lazily builds one static anti-aliased Paint, black at alpha 153 (60% of 255), and hands the same
 * object to every caller, so one caller's changes affect all the others.
 */
package knowledge;

import android.graphics.Color;
import android.graphics.Paint;

public class ShadowPaintProvider {

    private static Paint shadowPaint;

    public static Paint getShadowPaint() {
        if (shadowPaint == null) {
            shadowPaint = new Paint();
            shadowPaint.setAntiAlias(true);
            shadowPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
        }
        return shadowPaint;
    }

}
