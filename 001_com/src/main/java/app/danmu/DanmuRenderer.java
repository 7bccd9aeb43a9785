/*
 * Lays out and animates a sequence of danmu that move right to left across a rectangle of a
 * ZoomImageView, driven by frame times from a DanmuTimer. Each Danmu is wrapped in a model
 * renderer, measured and added to danmus. updatePosition gives each one a cumulative end time, so
 * item i stays at the right edge until item i-1's time has passed. On each frame, onFrame advances
 * at most STEP items beyond those already in shownDanmus and keeps them in pendingDanmus, which is
 * what draw paints. It moves an item to shownDanmus once the item is past the left bound, and
 * restarts the timer after the last item. Runnables run on the UI thread start, pause, restart or
 * clear the timer.
 */
package app.danmu;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util.media.ReaderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DanmuRenderer implements DanmuTimer.FrameListener {

	/**
	 * The number of items after the already-shown ones that onFrame moves on each frame.
	 */
	private static final int STEP = 2;
	private int density;
	private int left, top, right, bottom;
	private DanmuTimer timer;
	private View view;
	/**
	 * Pixels per millisecond of play time. For example, defaultSpeed 6000 with density 3 gives 360
	 * / 6000 * 3 = 0.18, so a 1080 px area is crossed in 6000 ms. A non-positive defaultSpeed
	 * leaves it 0, and onFrame then stops the timer.
	 */
	private float speed;
	private Runnable clearRunnable, updateRunnable, stopRunnable, restartRunnable;
	/**
	 * All renderers in play order, then those already past the left bound in this round, then
	 * those being drawn, and finally the source Danmu used to reject duplicates.
	 */
	private List<com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer> danmus = Collections.synchronizedList(new ArrayList<com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer>());
	private List<com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer> shownDanmus = Collections.synchronizedList(new ArrayList<com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer>());
	private List<com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer> pendingDanmus = Collections.synchronizedList(new ArrayList<com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer>());
	private List<Danmu> danmuData = Collections.synchronizedList(new ArrayList<Danmu>());

	DanmuRenderer(View view, long defaultSpeed, long delay) {
		this.view = view;
		density = Util.dipToPixel2(APP.getAppContext(), 1);
		if (defaultSpeed > 0)
			speed = 360.0F / defaultSpeed * density;
		timer = new DanmuTimer(delay);
		timer.setListener(this);
		initRunnables();
	}

	/**
	 * Each runnable is built once, and the same instances are reused so clearAll can remove them
	 * from the application handler.
	 */
	private void initRunnables() {
		if (updateRunnable == null) {
			updateRunnable = new Runnable() {
				@Override
				public void run() {
					// Pauses when there is nothing to show or the view reports danmu hidden;
					// otherwise starts or resumes the timer with this renderer as its listener.
					if (danmus == null || danmus.size() == 0 || view == null ||
							!((ZoomImageView) view).isDanmuVisible()) {
						timer.pause();
					} else {
						timer.start(DanmuRenderer.this);
					}
				}
			};
		}
		if (stopRunnable == null) {
			stopRunnable = new Runnable() {
				@Override
				public void run() {
					timer.pause();
				}
			};
		}
		if (restartRunnable == null) {
			restartRunnable = new Runnable() {
				@Override
				public void run() {
					timer.reset();
					timer.restart(DanmuRenderer.this);
				}
			};
		}
		if (clearRunnable == null) {
			clearRunnable = new Runnable() {
				@Override
				public void run() {
					timer.reset();
					refreshView();
				}
			};
		}
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setBounds(int left, int top, int right, int bottom) {
		// The width is compared with the old bounds before they are overwritten. For example, the
		// first call from 0,0,0,0 to width 1080 counts as resized.
		boolean resized = getWidth() != right - left;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		if (resized) {
			//宽度改变后需要重新计算弹幕时间
			updateAll(resized);

			//动画已启动时清空显示列表并重新开始
			if (timer != null && (timer.isRunning() || timer.isPaused())) {
				shownDanmus.clear();
				pendingDanmus.clear();
				postRestart();
			} else {
				postUpdate();
			}
		} else {
			postUpdate();
		}
	}

	public void postUpdate() {
		IreaderApplication.getInstance().runOnUiThread(updateRunnable);
	}

	public boolean isAnimating() {
		return timer != null && timer.isRunning();
	}

	public void postStop() {
		IreaderApplication.getInstance().runOnUiThread(stopRunnable);
	}

	public void postRestart() {
		IreaderApplication.getInstance().runOnUiThread(restartRunnable);
	}

	/**
	 * Lists are cleared and the view refreshed only when danmus is non-empty; the queued runnables
	 * are removed in every case.
	 */
	void clearAll() {
		if (danmus.size() != 0) {
			danmus.clear();
			pendingDanmus.clear();
			shownDanmus.clear();
			danmuData.clear();
			// 刷新页面
			IreaderApplication.getInstance().runOnUiThread(clearRunnable);
		}

		//清除部分事件
		Handler handler = IreaderApplication.getInstance().getHandler();
		if (handler != null) {
			handler.removeCallbacks(updateRunnable);
			handler.removeCallbacks(stopRunnable);
			handler.removeCallbacks(restartRunnable);
			handler.removeCallbacks(clearRunnable);
		}
	}

	List<com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer> getDanmus() {
		return danmus;
	}

	void addDanmu(Danmu danmu) {
		if (danmu != null) {
			// Appends at the end of the play order.
			insertDanmu(danmus.size(), danmu);
		}
	}

	private void insertDanmu(int index, Danmu danmu) {
		// Duplicates are detected through danmuData.contains, that is by equals, and are ignored.
		if (danmu == null || danmuData.contains(danmu)) {
			return;
		}
		danmuData.add(danmu);
		com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer render = new com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer(danmu);
		render.measure();

		if (index <= danmus.size()) {
			danmus.add(index, render);
		} else {
			danmus.add(render);
		}
		// Fills in end times for items that have none yet, so the new item's time follows the item
		// before it.
		updateAll(false);
	}

	void appendDanmu(Danmu danmu) {
		if (danmu != null) {
			if (!danmuData.contains(danmu)) {
				danmuData.add(danmu);
				com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer render = new com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer(danmu);
				render.measure();
				// Inserts right after the items already shown or drawn so it plays next. For
				// example, 3 shown and 2 pending give index 5. Its time is set later, when onFrame
				// reaches it.
				int index = shownDanmus.size() + pendingDanmus.size();
				danmus.add(index, render);
			}
			postUpdate();
		}
	}

	public void draw(Canvas canvas) {
		int drawSize = pendingDanmus == null ? 0 : pendingDanmus.size();
		if (drawSize <= 0) {
			return;
		}

		canvas.save();
		try {
			// Renderer positions are relative to the bounds' top-left corner. Only pending items
			// are painted, and the canvas is restored even if drawing throws.
			canvas.translate(getLeft(), getTop());
			for (int i = 0; i < drawSize; i++) {
				com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer renderItem = pendingDanmus.get(i);
				renderItem.draw(canvas);
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		canvas.restore();
	}

	public void setAlpha(int alpha) {
		int count = danmus == null ? 0 : danmus.size();
		for (int i = 0; i < count; i++) {
			// Every list gets the value; an item held in more than one list receives it more than
			// once.
			danmus.get(i).setState(alpha);
		}

		int shownCount = shownDanmus == null ? 0 : shownDanmus.size();
		for (int i = 0; i < shownCount; i++) {
			shownDanmus.get(i).setState(alpha);
		}

		int pendingCount = pendingDanmus == null ? 0 : pendingDanmus.size();
		for (int i = 0; i < pendingCount; i++) {
			pendingDanmus.get(i).setState(alpha);
		}
	}

	@Override
	public void onFrame(long animationFrameTime) {
		if (speed <= 0 || getWidth() <= 0 || danmus.size() == 0) {
			LOG.I("onUpdate", " return (getWidth() <= 0)" + (getWidth() <= 0) + " size: " + danmus.size());
			postStop();// stop
			return;
		}
		// only take the first two animation into account
		int start = shownDanmus == null ? 0 : shownDanmus.size();
		// For example, 3 shown and 10 items in total means only indices 3 and 4 are handled on
		// this frame.
		int min = Math.min(start + STEP, danmus.size());
		for (int i = start; i < min; i++) {
			com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer renderer = danmus.get(i);
			if (!pendingDanmus.contains(renderer)) {
				pendingDanmus.add(renderer);
			}

			if (renderer == null) {
				continue;
			}

			updatePosition(i == 0 ? 0 : danmus.get(i - 1).getTime(), renderer, false);
			// Play time elapsed since the previous item's end time, clamped at 0. With speed 0.18,
			// width 1080, a previous time of 12000 and a frame at 13000, this gives 1000, so
			// newLeft is 1080 - 180 = 900.
			long newDuration = i == 0 ? animationFrameTime : Math.max(animationFrameTime - danmus.get(i - 1).getTime(), 0);
			float newLeft = getWidth() - newDuration * speed;
			renderer.setPosition((int) newLeft, 0);
			// Once the item's right edge is at or left of the area's left bound, it stops being
			// drawn and counts as shown.
			if (renderer.getRight() <= getLeft() && !shownDanmus.contains(renderer)) {
				shownDanmus.add(renderer);
				pendingDanmus.remove(renderer);
				if (i == danmus.size() - 1) {
					// end and restart again
					shownDanmus.clear();
					timer.restart(this);
				}
			}
		}

		refreshView();
	}

	private void refreshView() {
		// refresh view
		if (view instanceof ZoomImageView) {
			((ZoomImageView) view).invalidateDanmuArea();
		}
	}

	private void updateAll(boolean resized) {
		for (int i = 0; i < danmus.size(); i++) {
			if (danmus.get(i) == null){
				continue;
			}

			// Each end time builds on the previous item's, so the items are updated in list order.
			long latestTime = i == 0 ? 0 : danmus.get(i - 1).getTime();
			updatePosition(latestTime, danmus.get(i), resized);
		}
	}

	private void updatePosition(long lastDuration, com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer renderer, boolean recalculate) {
		if (renderer == null) {
			return;
		}

		// A time is computed when none is set, when it equals the previous item's end time, or
		// when recalculation is forced.
		if (renderer.getTime() == 0 || renderer.getTime() == lastDuration || recalculate) {
			// An item narrower than the area takes width / speed, for example 1080 / 0.18 = 6000
			// ms. A wider item adds the time to travel its own width plus ReaderUtils.ITEM_HEIGHT
			// minus the area width.
			long time = renderer.getWidth() >= getWidth() ?
					(long) (getWidth() * 1.0F / speed + (renderer.getWidth() + ReaderUtils.ITEM_HEIGHT - getWidth()) * 1.0F / speed) :
					(long) (getWidth() * 1.0F / speed);
			renderer.setTime(lastDuration + time);
		}
	}

	/**
	 * Speed and scale changes are ignored; only onFrame acts on the timer.
	 */
	@Override
	public void onSpeedChanged(float newSpeed) {
	}

	@Override
	public void onScaleChanged(float newScale) {
	}

	public int getLeft() {
		return left;
	}

	public int getRight() {
		return right;
	}

	public int getTop() {
		return top;
	}

	public int getBottom() {
		return bottom;
	}

	public int getHeight() {
		return bottom - top;
	}

	public int getWidth() {
		return right - left;
	}
}
