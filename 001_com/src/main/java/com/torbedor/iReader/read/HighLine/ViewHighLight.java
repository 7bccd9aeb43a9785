/*
 * A full-page overlay view that turns touch gestures into a text selection on the reading page.
 * ACTION_DOWN hit-tests the two selection handles. ACTION_MOVE extends the selection through
 * pageCore highlight calls and checks the left and right turn areas. ACTION_UP either sends the
 * finished selection to the handler or reports a touch that started outside the handles. Drawing
 * passes the highlight picture, handles and turn areas to highLighter, and adds a magnifier that
 * redraws the page bitmaps near the finger. Holding the finger in a turn area starts a 10 ms
 * polling loop on the handler that turns the page after turnPageDelay and continues the selection
 * there.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class ViewHighLight extends View {
    private RectF nextPageArea; //右区域
    private RectF prevPageArea;  //左区域
    private Point touchPoint; //手指触点
    private Bitmap magnifierBitmap;//放大镜的图片
    private Bitmap copyIconUpBitmap; //左点的图片
    private Bitmap copyIconDownBitmap; //后点的图片
    private int magnifierWidth; //放大镜的宽度
    private int magnifierHeight; //放大镜的高度
    /**
     * Set once a line drag moves farther than touchSlop plus sysBarHeight from the long-press
     * point. Until then, a release counts as a quick tap.
     */
    private boolean pastSlop;
    private PointF dragAnchor; //正在拖动点 位置
    private TouchTarget touchTarget; //当前触摸的目标
    private RectF topHandleRect; //上点的区域
    private RectF bottomHandleRect; //下点的区域
    private Rect handleBounds; //点的位置
    private int touchSlop; //最小的滑动距离
    private TwoPointF selectionPoints; // 选择点的坐标
    private boolean active; //是否可以进行长按选择.

    private Handler handler;
    private HighLighter highLighter; //用于画内容
    
    private boolean turnAreaVisible; //是否显示翻页区域
    private boolean turningPage; //是否进行翻页操作
    private int viewHeight; //控件的高度
    private int bottomLimit; //底部限定高度
    private int topLimit; //上部限定高度
    private boolean turningForward; //是否往后翻页
    
    
    private int showFlag; //显示左点/右点/全部
    private int pageWidth; //页面的宽度
    private int sysBarHeight; //系统状态栏的高度
    /**
     * Reset to zero by ACTION_DOWN and ACTION_MOVE and counted up on release, so only the first
     * release after a press or move runs handleTouchUp.
     */
    private int actionCount; //动作次数
    private boolean multiPointer;//multi-pointer
    private boolean turnPageLocked; //翻页是否被锁住
    private boolean handVisible; //手是否可见
    private boolean turnPageFailed;  //翻页是否失败
    private VelocityTracker velocityTracker;//每一秒划多少象素
    private float maxFlingVelocity; //最大的滑动速度
    private float minFlingVelocity; //最小的滑动速度
    private long lastTurnTime; //最后一次翻页的时间
	private Paint progressPaint; //进度条的画笔
    private boolean useSectionMode; //是否已安装词典插件
    private core pageCore;  //进行划线的核心部件层
	
    /**
     * Milliseconds a finger must stay in a turn area before the page turns. The same value scales
     * the progress bar drawn in the magnifier.
     */
    private final int turnPageDelay = 1500; //每页的频率
    
    
    /**
     * highLighter must be assigned before initLayout, which reads its touch point and turn areas.
     * The limits keep one handle height clear at the top and bottom: h = 1920 with a 60 px handle
     * gives topLimit 60 and bottomLimit 1860.
     */
    public ViewHighLight(Context context, Handler handler, final HighLighter highLighter, final core pageCore, boolean useSectionMode, int w, int h) {
        super(context);
        this.pageCore = pageCore;
        this.handler = handler;
        this.highLighter = highLighter;
        initLayout(context);
        this.pageWidth = w;
        this.viewHeight = h;
        bottomLimit = viewHeight - handleBounds.height();
        topLimit = handleBounds.height();
        sysBarHeight = ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? IMenu.MENU_HEAD_HEI : 0;
    }
    
    
    
    public ViewHighLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }
    
    public ViewHighLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }
    
    public boolean isActive(){
    	return active;
    }

	/**
	 * 初始化
	 * 
	 * @param context
	 */
    private void initLayout(Context context) {
        touchTarget = TouchTarget.line;
        touchPoint = new Point();
        dragAnchor = new PointF();
        magnifierBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.magnifier_plus);
        copyIconUpBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.copy_icon_up);
        copyIconDownBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.copy_icon_down);
        handleBounds = new Rect(0, 0, copyIconUpBitmap.getWidth(), copyIconUpBitmap.getHeight());
        topHandleRect = new RectF();
        bottomHandleRect = new RectF();
        magnifierWidth = Util.dipToPixel(context, 120);
        touchSlop = Util.dipToPixel(context, 10);
        // The magnifier is 1.5 times the bitmap height: for 40 px, (40 << 1) - (40 >> 1) = 80 - 20
        // = 60.
        magnifierHeight = (magnifierBitmap.getHeight() << 1) - (magnifierBitmap.getHeight() >> 1);
        active = true ;
        // Starting at the long-press point lets the magnifier show before the first move.
        touchPoint.x = (int) highLighter.getTouchPointF().x;
        touchPoint.y = (int) highLighter.getTouchPointF().y;
        nextPageArea = highLighter.getTurnPageAreaNext();
        prevPageArea = highLighter.getTurnPageAreaPrev();
        // showFlag is a bit set. Bit 1 enables the top handle and bit 2 the bottom one in
        // hitTestHandle. The value 3 also makes applyHighlight redraw the whole range.
        showFlag = 3;
        LOG.E("LOG","AreaNext:" + nextPageArea + ",AreaPrev:" + prevPageArea);
        Util.closeHardwareAccelerated(this);
        progressPaint = new Paint();
        progressPaint.setColor(0x2200FF00);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // Chooses highlightPoint over highlightSection in highlightAt, and decides whether a line
        // drag waits for the slop before highlighting.
        useSectionMode = PluginFactory.createPlugin("plugin_dict2").isInstall(0.0, false) || PluginFactory.createPlugin("plugin_dict").isInstall(0.0, false);
    }

	/**
	 * 处理触摸事件
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        // Event data.
        int action = event.getAction() & MotionEvent.ACTION_MASK;//处理多点触摸
        int pointerCount = event.getPointerCount(); //触摸点的数目
        int pointerIndex = event.getActionIndex(); //触摸点的序号

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handler.sendEmptyMessage(2003);
                touchTarget = hitTestHandle(x, y);
                actionCount = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ++actionCount;
                LOG.E("LOG","ACTION_UP:" + pointerIndex);
                touchPoint.x = 0;
                touchPoint.y = 0;
                active = false;
                // A second release or cancel with no press or move in between skips handleTouchUp,
                // but still hides the magnifier and clears the turn flags.
                if(actionCount < 2){
                    handleTouchUp();
                }
                invalidate();
                if(pointerCount <= 1){
                	multiPointer = false;
                	LOG.E("LOG","not multiPointer");
                }
                turnAreaVisible = false;
                turningPage = false;
                break;
            case MotionEvent.ACTION_MOVE:
                actionCount = 0;
                touchPoint.x = x;
                // Inside the band between topLimit and bottomLimit, the magnifier anchor is
                // shifted by half a handle height: down when dragging the top handle, up
                // otherwise. Outside the band the last y is kept.
                if(y < bottomLimit && y > topLimit){
                    touchPoint.y = TouchTarget.hand_top == touchTarget ? y + (handleBounds.bottom >> 1) : y - (handleBounds.bottom >> 1);
                }
                updateSelection(x, y, touchTarget);
                invalidate();
                break;
            default:
                break;
        }

        super.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

	/**
	 * 更新点选
	 * 
	 * @param x
	 * @param y
	 * @param target
	 */
    private void updateSelection(int x, int y, TouchTarget target) {
        TwoPointF p = new TwoPointF();
        HighLighter.SelectMode mode = highLighter.getSelectMode();
        switch (target) {
            case line:
                if (selectionPoints == null) {
                    break;
                }
                p.mPoint1 = highLighter.getTouchPointF();
                p.mPoint2 = new PointF(x, y);
                // The first move past the slop sets pastSlop and highlights from the long-press
                // point to the finger. With touchSlop 30 px and no status bar, a finger 31 px away
                // crosses it.
                if (!pastSlop && p.getDistance() > touchSlop + sysBarHeight) {
                    pastSlop = true;
                    turnAreaVisible = true;
                    applyHighlight(p,false);
                    break;
                }
                // Without section mode every move highlights, even before the slop. With section
                // mode, highlighting waits until pastSlop.
                if(!useSectionMode || (useSectionMode && pastSlop)){
                    turnAreaVisible = true;
                    applyHighlight(p,false);
                }
                break;
            case hand_top: 
                turnAreaVisible = true;
                // dragAnchor holds the opposite handle's point, so only the dragged end of the
                // selection moves.
                p.mPoint1 = dragAnchor;
                p.mPoint2 = new PointF(x, y);
                applyHighlight(p, mode == HighLighter.SelectMode.rect);
                break;
            case hand_bottom:
                turnAreaVisible = true;
                p.mPoint1 = dragAnchor;
                p.mPoint2 = new PointF(x, y);
                applyHighlight(p, mode == HighLighter.SelectMode.rect);
                break;
        }
        // Runs for every target, including a line drag with no selection yet.
        checkTurnPageArea(x, y);
    }

	/**
	 * 处理触摸松起事件
	 */
    private void handleTouchUp() {
    	if(highLighter == null){
    		return;
    	}
        HighLighter.SelectMode mode = highLighter.getSelectMode();
        // A release from a touch that started outside both handles sends the select mode's ordinal
        // instead of a selection.
        if (touchTarget == TouchTarget.out) {
            Message msg = handler.obtainMessage();
            msg.what = 2001;
            msg.arg1 = mode.ordinal();
            handler.sendMessage(msg);
        } else {
            // A release that never passed the slop in line mode counts as a tap. It switches to
            // rect mode, highlights at the long-press point and sends the selection.
            if (!pastSlop && mode == HighLighter.SelectMode.line) { //快速选择单词模式
            	PointF pf = highLighter.getTouchPointF();
            	highLighter.setSelectMode(HighLighter.SelectMode.rect);
            	highlightAt(pf.x, pf.y);
            	sendHighlightMessage();
            } else if (mode == HighLighter.SelectMode.rect) {
                sendHighlightMessage();
                BEvent.event("ps_adjust_line");
            } else if (mode == HighLighter.SelectMode.line && !handVisible) { //第一次出点点按照一个单词来处理
                BEvent.event("ps_slide");
            }
            handVisible = true;
        }
        // Clearing turningPage makes a running poll loop stop at its next tick.
        turningPage = false;
        turnPageFailed = false;
    }

	/**
	 * 绘制界面
	 */
    @Override
    protected void onDraw(Canvas canvas) {
        HighLighter.SelectMode mode = highLighter.getSelectMode();
        super.onDraw(canvas);
        // Both modes draw the same four layers in this order, so the magnifier covers the handles
        // and the turn areas are drawn on top of everything.
        switch (mode) {
            case line:
                drawPicture(canvas);
                drawHand(canvas);
                drawMagnifier(canvas);
                drawTurnPageArea(canvas);
                break;
            case rect:
                drawPicture(canvas);
                drawHand(canvas);
                drawMagnifier(canvas);
                drawTurnPageArea(canvas);
                break;
        }
    }

	/**
	 * 绘制画笔  打印一些需要显示内容
	 * 
	 * @param canvas
	 */
    private void drawPicture(Canvas canvas) {
        highLighter.drawPicture(canvas);
    }

    private void drawHand(Canvas canvas) {
        if (!handVisible) {
            return;
        }
        highLighter.drawHand(canvas);
    }

	/**
	 * 绘制放大镜
	 */
    private void drawMagnifier(Canvas canvas) {
        // touchPoint is zeroed on release, so the magnifier hides once the finger lifts. It also
        // stays hidden for touches outside the handles.
        if (touchPoint.x == 0 || touchPoint.y == 0 || touchTarget == TouchTarget.out) {
            return;
        }
        // The box sits two magnifier heights above the finger. If that would be above the top
        // edge, it moves below the finger by one handle height and the content offset flips.
        // Example: height 60 and finger y 100 gives 100 - 120 = -20, so the box moves to 100 plus
        // the handle height.
        int postY = touchPoint.y - (magnifierHeight << 1);
        int postX = touchPoint.x - (magnifierWidth >> 1);
        int offsetY = -(magnifierHeight + handleBounds.bottom);
        if(postY < 0){
            postY = touchPoint.y + handleBounds.bottom;
            offsetY = magnifierHeight;
        }
        if(postX < 0){
            postX = 0;
        }else if(postX + magnifierWidth > pageWidth){
            postX = pageWidth - magnifierWidth;
        }
        canvas.save();
        // The page is redrawn inside the clip box, shifted by offsetY, so the box shows the
        // content around the finger rather than the content under the box.
        canvas.clipRect(new Rect(postX, postY, postX + magnifierWidth, postY + magnifierHeight));
        canvas.translate(0, offsetY);
        drawPageContent(canvas);
        canvas.restore();
        canvas.save();
        // x is recomputed and clamped again so that the frame lines up with the clip box.
        postX = touchPoint.x - (magnifierWidth >> 1);
        if(postX + magnifierWidth > pageWidth){
            postX = pageWidth - magnifierWidth;
        }else if(postX < 0){
            postX = 0;
        }
        canvas.translate(postX, postY);
        Rect magRect = new Rect(0, 0, magnifierWidth, magnifierHeight);
        NinePatch patch = new NinePatch(magnifierBitmap, magnifierBitmap.getNinePatchChunk(), null);
        patch.draw(canvas, magRect);
        // While a turn is pending, a bar fills the magnifier in step with the wait: 750 ms of 1500
        // fills half the width, and the fill stops at full width.
        if(!turnPageLocked && turningPage){
            float ratio = (System.currentTimeMillis() - lastTurnTime) / (float)turnPageDelay;
            ratio = ratio > 1 ? 1 : ratio;
            canvas.drawRoundRect(new RectF(0, 0, magnifierWidth * ratio, magnifierHeight), 3, 3, progressPaint);
        }
        canvas.restore();
    }
    
    private void drawTurnPageArea(Canvas canvas){
        if(!turnAreaVisible){
            return;
        }
        highLighter.drawTurnPageArea(canvas);
    }
    
    /**
     * The new holder keeps references to the caller's two PointF objects. hitTestHandle and
     * sendHighlightMessage read them later.
     */
    public void setPoints(TwoPointF points, int showFlag){
    	selectionPoints = new TwoPointF();
    	PointF p1 = points.mPoint1;
    	PointF p2 = points.mPoint2;
    	selectionPoints.mPoint1 = p1;
    	selectionPoints.mPoint2 = p2;
        this.showFlag = showFlag;
        LOG.E("LOG","showFlag:" + showFlag);
        invalidate();
    }
    
	/**
	 * 绘制页面内容
	 * 
	 * @param canvas
	 */
    private void drawPageContent(Canvas canvas){
        // Draws the background, then the text bitmap, then the highlight picture, and skips null
        // or recycled bitmaps, so the magnifier shows the same layers as the page.
        Bitmap bgBitmap = pageCore.getBgBitmap();
        Bitmap fontBitmap = pageCore.getFontBitmap();
        if(bgBitmap != null && !bgBitmap.isRecycled()){
            canvas.drawBitmap(bgBitmap, 0, 0, null);
        }
        if(fontBitmap != null && !fontBitmap.isRecycled()){
            canvas.drawBitmap(fontBitmap, 0, 0, null);
        }
        highLighter.getPicture().draw(canvas);
    }

    /**
     * 命中测试，获取指定位置点的区别
     *
     * @param x
     * @param y
     * @return
     */
    private TouchTarget hitTestHandle(int x, int y) {
        // With no selection points yet, every press counts as outside.
        if (selectionPoints == null) {
            return TouchTarget.out;
        }
        // Each hit box is centered on its selection point and is twice the handle bitmap's size: a
        // 40×60 bitmap gives an 80×120 box.
        topHandleRect.left = selectionPoints.mPoint1.x - handleBounds.right;
        topHandleRect.right = selectionPoints.mPoint1.x + handleBounds.right;
        topHandleRect.top = selectionPoints.mPoint1.y - handleBounds.bottom;
        topHandleRect.bottom = selectionPoints.mPoint1.y + handleBounds.bottom;
        bottomHandleRect.left = selectionPoints.mPoint2.x - handleBounds.right;
        bottomHandleRect.right = selectionPoints.mPoint2.x + handleBounds.right;
        bottomHandleRect.top = selectionPoints.mPoint2.y - handleBounds.bottom;
        bottomHandleRect.bottom = selectionPoints.mPoint2.y + handleBounds.bottom;
        boolean hitTopHandle = false;
        boolean hitBottomHandle = false;
        if (topHandleRect.contains(x, y) && (showFlag & 1) == 1) {
            hitTopHandle = true;
        }
        if (bottomHandleRect.contains(x, y) && (showFlag & 2) == 2) {
            hitBottomHandle = true;
        }
        // When both boxes contain the finger, the nearer point wins. If point 2 is nearer, the
        // drag is the bottom handle anchored at point 1. Otherwise, ties included, it is the top
        // handle anchored at point 2.
        if (hitTopHandle && hitBottomHandle) {
            float distance1 = TwoPointF.getDistanceOf(x, y, selectionPoints.mPoint1.x, selectionPoints.mPoint1.y);
            float distance2 = TwoPointF.getDistanceOf(x, y, selectionPoints.mPoint2.x, selectionPoints.mPoint2.y);
            if (distance1 > distance2) {
                dragAnchor.set(selectionPoints.mPoint1.x, selectionPoints.mPoint1.y);
                return TouchTarget.hand_bottom;
            } else {
                dragAnchor.set(selectionPoints.mPoint2.x, selectionPoints.mPoint2.y);
                return TouchTarget.hand_top;
            }
        } else if (hitTopHandle && !hitBottomHandle) {
            dragAnchor.set(selectionPoints.mPoint2.x, selectionPoints.mPoint2.y);
            return TouchTarget.hand_top;
        } else if (!hitTopHandle && hitBottomHandle) {
            dragAnchor.set(selectionPoints.mPoint1.x, selectionPoints.mPoint1.y);
            return TouchTarget.hand_bottom;
        }
        return TouchTarget.out;
    }

	/**
	 * 根据是否安装词典插件选择不同的描画方式
	 * 
	 * @param x
	 * @param y
	 */
    private void highlightAt(float x, float y) {
    	if(!useSectionMode){
    		highlightSection(x, y);
    	}else{
    		highlightPoint(x, y);
    	}
    }

	/**
	 * 描画用来显示
	 */
    private boolean applyHighlight(TwoPointF points, boolean rectMode) {
        // Each highlight call first removes queued handler messages of one fixed code.
        cancelPendingTurn();
        // With one handle active (flag 1 or 2), only the end point moves, through highlightTo.
        // With both (3), the range from point 1 to point 2 is redrawn. Any other flag draws
        // nothing and returns false.
        if(showFlag == 1 || showFlag == 2){
            return pageCore.highlightTo(points.mPoint2.x, points.mPoint2.y, rectMode);
        }else if(showFlag == 3){
            return pageCore.highlightRect(points.mPoint1.x, points.mPoint1.y, points.mPoint2.x, points.mPoint2.y, rectMode);
        }
        return false;
    }

	/**
	 * 描画选择某一段
	 * 
	 * @param x
	 * @param y
	 */
    private boolean highlightSection(float x, float y) {
        cancelPendingTurn();
    	return pageCore.highlightSect(x, y);
    }

	/**
	 * 描画选择某一点
	 * 
	 * @param x
	 * @param y
	 */
    private boolean highlightPoint(float x, float y) {
        cancelPendingTurn();
        return pageCore.highlightPoint(x, y);
    }

	/**
	 * 翻到下一页或上一页并继续描画
	 * 
	 * @param forward
	 * @param x
	 * @param y
	 */
	private boolean turnPageHighlight(boolean forward, float x, float y) {
        cancelPendingTurn();
        HighLighter.SelectMode mode = highLighter.getSelectMode();
        int showFlag = -1;
		boolean cancel;
		// A turn is refused on the chapter's last page (or first, going back) unless the current
		// page is a patch page. A refused turn leaves the page and the flags as they were, and
		// shows a toast.
		if (forward) {
			// 本章没有下一页且当前不是补丁页时取消
			cancel = !pageCore.hasNextPageThisChap() && !pageCore.isPatchPageCur();
			showFlag = this.showFlag;
			if (!cancel) {
				// After a forward turn, only the bottom handle stays active (flag 2), and the
				// selection is extended to the finger on the new page if the page change succeeds.
				this.showFlag = 2;
				if (pageCore.onHighlightNextPage()) {
					pageCore.highlightTo(x, y, mode == HighLighter.SelectMode.rect);
				}
			}
		} else { // 本章没有上一页且当前不是补丁页时取消
			cancel = !pageCore.hasPrevPageThisChap() && !pageCore.isPatchPageCur();
			showFlag = this.showFlag;
			if (!cancel) {
				// Going back keeps only the top handle (flag 1) before the selection is extended
				// on the previous page.
				this.showFlag = 1;
				if (pageCore.onHighlightPrevPage()) {
					pageCore.highlightTo(x, y, mode == HighLighter.SelectMode.rect);
				}
			}
		}
		if (cancel) {
			APP.showToast("选择内容达到限制");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 执行翻页操作
	 * 
	 * @param x
	 * @param y
	 */
    private void checkTurnPageArea(float x, float y) {
        // The previous-page area is tested first. Entering an area while no turn is pending
        // records the start time and starts polling; later moves inside it only update the
        // direction.
        if(prevPageArea != null && prevPageArea.contains(x, y) && !turnPageLocked){
            if(!turningPage){
                lastTurnTime = System.currentTimeMillis();
                scheduleTurnPage(x, y);
            }
            turningPage = true;
            turningForward = false;
        }else if(nextPageArea != null && nextPageArea.contains(x, y) && !turnPageLocked){
            if(!turningPage){
                lastTurnTime = System.currentTimeMillis();
                scheduleTurnPage(x, y);
            }
            turningPage = true;
            turningForward = true;
        }else{
            // Leaving both areas stops the loop and clears the failure flag, so the next entry can
            // try again.
            turningPage = false;
            turnPageFailed = false;
        }
    }

	/**
	 * 发送信息在确定频率下 翻页
	 * 
	 * @param x
	 * @param y
	 */
    private void scheduleTurnPage(final float x, final float y){
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                // Redraws on every 10 ms tick so that the magnifier's progress bar animates.
                invalidate();
                // After turnPageDelay in the area, a turn is tried. Success clears turningPage and
                // ends the loop, and the next move in the area starts a new wait. Failure sets
                // turnPageFailed, which stops polling while turningPage stays true, so the loop
                // does not restart until the finger leaves the area or lifts.
                if(turningPage && System.currentTimeMillis() - lastTurnTime > turnPageDelay){
                    if(turnPageHighlight(turningForward, x, y)){
                        turningPage = false;
                        lastTurnTime = System.currentTimeMillis();
                    }else{
                        turnPageFailed = true;
                    }
                }
                if(turningPage && !turnPageFailed){
                    scheduleTurnPage(x, y);
                }
            }
        }, 10);
    }
    
	/**
	 * 发送绘制信息
	 */
	private void sendHighlightMessage() {
		Message msg = handler.obtainMessage();
		msg.what = 2000;
		// Prefers the points given to setPoints over highLighter's own. If both are absent, obj is
		// null.
		if (selectionPoints != null) {
			msg.obj = selectionPoints;
		} else if (highLighter != null) {
			msg.obj = highLighter.getTwoPointF();
		}
		handler.sendMessage(msg);
	}

	/**
	 * 移除待处理的消息
	 */
	private void cancelPendingTurn() {
		if (handler != null) {
			handler.removeMessages(7007);
		}
	}

    /**
     * out means no handle was hit, line is the first long-press drag, and hand_top and hand_bottom
     * mean a handle is being dragged.
     */
    enum TouchTarget {
        out,
        line,
        hand_top,
        hand_bottom
    }

}
