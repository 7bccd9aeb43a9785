/*
 * An ImageView that tints itself while pressed. dispatchTouchEvent sets the pressed state on down
 * and clears it on up, and setPressed applies the colour filter only when pressing is allowed and
 * the view is pressed. The default matrix scales red, green and blue by 0.8, adds 0.7 to each and
 * keeps alpha unchanged. setColorMatrix can replace this filter.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
* @Description:  按下时带颜色滤镜效果的图片按钮
*/
public class ImageViewSelector extends ImageView
{
	
	private ColorMatrixColorFilter colorFilter;
	
	/**
	 * When false, presses never tint the image; set together with the enabled state in
	 * setCanPress.
	 */
	private boolean canPress = true;
	
	public ImageViewSelector(Context context)
	{
		this(context, null);
	}

	public ImageViewSelector(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ImageViewSelector(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initColorFilter();
	}

	@Override
	public void setPressed(boolean pressed)
	{
	    super.setPressed(pressed);
	    if (canPress && pressed)
        {
            setColorFilter(colorFilter);
        }
        else
        {
            // Every other case clears the filter, including a press while canPress is false.
            clearColorFilter();
        }
	}
	
	public void setCanPress(boolean canPress)
	{
	    // Disabling the view and blocking the tint go together, so one call turns off both clicks
	    // and feedback.
	    setEnabled(canPress);
        this.canPress = canPress;
	}
	
	public void setColorMatrix(ColorMatrix colorMartix)
	{
		// The new filter takes effect on the next press, not immediately.
		colorFilter = new ColorMatrixColorFilter(colorMartix);
	}
	
	private final void initColorFilter()
    {
        ColorMatrix matrix = new ColorMatrix();
        matrix.set(new float[] {0.8f, 0f, 0f, 0f, 0.7f, 0f, 0.8f, 0f, 0f, 0.7f, 0f, 0f, 0.8f, 0f, 0.7f, 0f, 0f, 0f, 1f, 0f});
        colorFilter = new ColorMatrixColorFilter(matrix);
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
	    // super handles the event first, so listeners run before the pressed state is set here;
	    // its result is returned unchanged.
	    boolean result = super.dispatchTouchEvent(event);
	    switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            break;

        case MotionEvent.ACTION_UP:
            // Falls through into default, which only breaks.
            setPressed(false);
        default:
            break;
        }
	    return result;
	}
}
