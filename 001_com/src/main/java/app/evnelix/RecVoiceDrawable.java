/*
 * Draws a voice button: a bitmap stretched to the bounds, one image when idle and another while
 * playing, with five white rounded bars that pulse on top while playing. onBoundsChange lays the
 * bars out in the central 80% of the bounds. A repeating 0-to-1 animator resizes every bar on each
 * frame and invalidates the host view. The shared playing flag, set by start and stop, gates both
 * the frame updates and the drawing of the bars.
 */
package app.evnelix;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音按钮drawable 展示动画/图像
 */
public class RecVoiceDrawable extends Drawable
{
private WeakReference<View> view;

	private int amplitude=0;
	private Bitmap bgBitmap;
	private Bitmap voiceBitmap;
	private Rect bounds;


	private float progress=0;
	private float barWidth=0;

	private boolean playing;

	private List<Bar> bars;


	private Paint paint;

	private boolean staticMode;

	public RecVoiceDrawable(View view, float density){
		this.view=new WeakReference<>(view);

		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		bars=new ArrayList<>();
		// Each phase is a whole number from 0 to 6, so the bars rise and fall out of step.
		for (int i=0;i<5;i++){
			Bar bar=new Bar();
			bar.rect=new RectF();
			bar.phase=(int)(Math.random()*2*Math.PI);
			bars.add(bar);
		}
		bgBitmap=VolleyLoader.getInstance().get(view.getContext(), R.drawable.cover_voice_bg);
		voiceBitmap=VolleyLoader.getInstance().get(view.getContext(), R.drawable.cover_voice);
		
		// One cycle lasts 500 ms and restarts forever; Animation.INFINITE and Animation.RESTART
		// have the same values as the ValueAnimator constants.
		animator = ValueAnimator.ofFloat(0, 1);
		animator.setInterpolator(new LinearInterpolator());
		animator.setRepeatCount(Animation.INFINITE);
		animator.setRepeatMode(Animation.RESTART);
		animator.setDuration(500);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (!playing) {
					return;
				}
				progress = (float) animation.getAnimatedValue();
				for (int i = 0; i < bars.size(); i++) {
					Bar bar = bars.get(i);

					// Progress becomes an angle from 0 to 2π, and each bar's height is maxHeight
					// plus amplitude times sin(angle + phase), centred on ry. For 100x100 bounds
					// the middle bar has maxHeight 56 and amplitude 16, so at offset 16 it spans y
					// 14 to 86.
					int offset = computeOffset((float) (progress * 2 * Math.PI), (int) bar.phase);
					bar.rect.set(bar.centerX - barWidth / 2, bar.ry - (bar.maxHeight + offset) / 2, bar.centerX + barWidth / 2, bar.ry + (bar.maxHeight + offset) / 2);
				}
				if (RecVoiceDrawable.this.view != null && RecVoiceDrawable.this.view.get() != null) {
					RecVoiceDrawable.this.view.get().invalidate();
				}
			}
		});

	}

	private ValueAnimator animator;
	private class WaveAnimation extends Animation{
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if(!playing){
				return;
			}
			progress=interpolatedTime;
			for (int i=0;i<bars.size();i++){
				Bar bar=bars.get(i);
				
				int offset=computeOffset((float)(progress*2*Math.PI),(int)bar.phase);
				bar.rect.set(bar.centerX-barWidth/2,bar.ry-(bar.maxHeight+offset)/2,bar.centerX+barWidth/2,bar.ry+(bar.maxHeight+offset)/2);
			}
			if(view!=null&&view.get()!=null){
				view.get().invalidate();
			}
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}
	}

	private class Bar{
		private int maxHeight;
		private RectF rect;

		private float centerX;
		private float rx;
		private float ry;
		private float phase;
	}

	@Override
	protected void onBoundsChange(Rect rect){
		super.onBoundsChange(rect);
		// The bounds are kept at origin zero, so the bitmap and bars are drawn in the drawable's
		// local space.
		this.bounds=new Rect(0,0,rect.right-rect.left,rect.bottom-rect.top);

		int zoneW=(int)((rect.right-rect.left)*0.8f);
		int zoneH=(int)((rect.bottom-rect.top)*0.8f);
		
		// Integer division: a zone 80 wide gives bars 5 wide, and a zone 80 high gives an
		// amplitude of 16.
		barWidth=zoneW/16;
		amplitude=zoneH/5;

		if(zoneW>0&&zoneH>0){
			// The zone is split into six gaps for five bars. With bounds 100 wide, interval is 13
			// and offsetX starts at 10, which gives centres 23, 36, 49, 62 and 75.
			int interval=zoneW/(bars.size()+1);
			int offsetX=bounds.centerX()-zoneW/2;

			for (int i=0;i<bars.size();i++){
				offsetX+=interval;

				Bar bar=bars.get(i);
				bar.maxHeight=barHeight(i,zoneH);
				bar.centerX=offsetX;
				bar.rx=offsetX;
				// Every bar is centred vertically, and its rx and ry are also passed to
				// drawRoundRect as the corner radii.
				bar.ry=(rect.bottom-rect.top)/2;
			}
		}
	}

	@Override
	public void draw(Canvas canvas){
		if(view==null||view.get()==null||view.get().getVisibility()!=View.VISIBLE){
			return;
		}
		if (bounds.height()==0){
			return;
		}
		// Static mode skips the bitmap and draws only the bars, and only while playing.
		if (!staticMode) {
			drawBitmap(canvas, playing);
		}
		if (playing) {
			drawBars(canvas);
		}
	}

	public void setStaticMode(boolean staticMode) {
		this.staticMode = staticMode;
	}

	private void drawBitmap(Canvas canvas,boolean playing){
		Bitmap bitmap=playing?bgBitmap:voiceBitmap;
		canvas.drawBitmap(bitmap,null,bounds,null);
	}

	private void drawBars(Canvas canvas){
		for (int i=0;i<bars.size();i++){
			Bar wave=bars.get(i);
			canvas.drawRoundRect(wave.rect,wave.rx,wave.ry,paint);
		}
	}

	public void start(){
		if(view==null||view.get()==null){
			return;
		}
		// A second start while playing is ignored, so the animator is not restarted.
		if(playing){
			return;
		}
		playing=true;
		animator.start();
	}

	public void stop(){
		if(view==null||view.get()==null){
			return;
		}
		// With playing cleared, any late frame returns early and draw stops painting the bars.
		playing=false;
		animator.cancel();
	}

	private int computeOffset(float progress,int phase){
		return (int)(amplitude*Math.sin(progress+phase));
	}

	/**
	 * Heights rise to the middle bar and fall again: 30%, 50%, 70%, 50% and 30% of the zone
	 * height. Any index past 4 gets 0.
	 */
	private int barHeight(int index,int zoneHeight){
		switch (index){
			case 0:
				return (int)(zoneHeight*0.3);
			case 1:
				return zoneHeight/2;
			case 2:
				return (int)(zoneHeight*0.7);
			case 3:
				return zoneHeight/2;
			case 4:
				return (int)(zoneHeight*0.3);
		}
		return 0;
	}
	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return 0;
	}
}
