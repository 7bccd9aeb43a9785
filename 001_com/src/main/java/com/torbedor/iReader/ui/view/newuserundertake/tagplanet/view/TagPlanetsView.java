/*
 * Arranges child views over a rotating sphere. A PlanetTransformer supplies the item count,
 * weights and views; PlanetPhysics (the layout field) holds one TagPlanetItem per child and
 * computes its position and scale from the current rotation. initLayout is posted so it runs once
 * the view has a size; it finds the centre and radius, rebuilds the items and re-adds the
 * children. While the view is attached, it reposts itself as a Runnable every 30 ms, and each tick
 * may move children by translation away from the positions stored in onLayout. A finger drag or
 * the trackball sets the rotation; a press pauses the ticks until release.
 */
package com.torbedor.iReader.ui.view.newuserundertake.tagplanet.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import statistics.StatisticsUtil;

import ye.PlanetPhysics;

import ze.DefaultPlanetTransformer;
import ze.PlanetTransformer;

import bf.TagPlanetItem;

public class TagPlanetsView extends ViewGroup implements Runnable, PlanetTransformer.TransformListener {

    /**
     * Source-only and with no list of values, so setMode still accepts any int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
    }

    /**
     * the globe is not moved automatically
     */
    public static final int MODE_STOP = 0;
    /**
     * the globe keeps moving and slows down gradually
     */
    public static final int MODE_AUTO = 1;
    /**
     * the globe keeps moving without slowing down
     */
    public static final int MODE_SPIN = 2;

    /**
     * Both are 1, so dividing or multiplying by them changes nothing. FULL_SCALE is also the
     * threshold below which onLayout shrinks a child.
     */
    public static final float FULL_SCALE = 1.0f;
    public static final float UNIT_SCALE = 1.0f;
    /**
     * Replaced in initAttrs by the styled attribute, or by 2 when the attribute is absent.
     */
    public float speed = 4;
    // 半径占视图宽高一半的比例
    public float radiusPercent = 0.9f;
    /**
     * The shorter side of the display in pixels; onMeasure falls back to it when a dimension is
     * not exact.
     */
    public int minSize;
    /**
     * RGBA floats in 0..1 with alpha last, passed to layout by each initLayout run.
     */
    public float[] startColor = {1.0f, 0.0f, 0.0f, 1.0f};
    public float[] endColor = {0.9412f, 0.7686f, 0.2000f, 1.0f};

    /**
     * Latches once a second pointer appears and clears only on UP or CANCEL, so a gesture that
     * ever had two fingers never rotates, even after one finger lifts.
     */
    public boolean multiTouch;
    public boolean touchEnabled;

    public int mode;

    public PlanetPhysics layout;

    /**
     * Cached on the first measure; the cast requires the parent to give this view
     * MarginLayoutParams.
     */
    public MarginLayoutParams layoutParams;

    // 球半径
    public float radius;
    // 球点击事件
    public OnTagClickListener itemClickListener;

    // 球心坐标
    public float centerX;
    public float centerY;
    // 按下时的坐标
    public float downX, downY;
    public float lastTouchX, lastTouchY;
    /**
     * Rotation amounts handed to layout.setAngleX and setAngleY before each update; drags, the
     * trackball and the decay in run all write them.
     */
    public float rotationX, rotationY;
    public float offsetX, offsetY;
    /**
     * True from press to release; while it is set, run skips all movement.
     */
    public boolean paused = false;
    public static final float TRACKBALL_SPEED = 10.0f;
    public static final float MAX_SCALE = 1.3f;
    public PlanetTransformer layoutTransformer = new DefaultPlanetTransformer();

    /**
     * Bound to the main looper, so run always executes on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());


    public TagPlanetsView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public TagPlanetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public TagPlanetsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    /**
     * 读取属性、计算屏幕短边并初始化布局
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        setFocusableInTouchMode(true);
        layout = new PlanetPhysics();
        {
            // Attributes are read by index, so the indexes must follow the attribute order in
            // R.styleable.TagPlanetsView. setFillColor, setBorderColor and setRadiusPercent each
            // call onDataChanged, so construction queues three initLayout runs before the one at
            // the end; each run rebuilds everything.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TagPlanetsView);
            setMode(array.getInteger(0, MODE_STOP));
            setTouchEnabled(array.getBoolean(3, true));
            rotationX = array.getFloat(6, 0.5f);
            rotationY = array.getFloat(7, 0.5f);
            setFillColor(array.getColor(2, Color.WHITE));
            setBorderColor(array.getColor(1, Color.BLACK));
            // Throws if the attribute lies outside 0..1.
            setRadiusPercent(array.getFloat(4, radiusPercent));
            setSpeed(array.getFloat(5, 2f));
            array.recycle();
        }
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        if (wm != null) {
            // If there is no WindowManager, the point stays (0, 0) and minSize becomes 0.
            wm.getDefaultDisplay().getSize(point);
        }
        // For example, a 1080×1920 display gives minSize 1080.
        minSize = point.y < point.x ? point.y : point.x;

        initLayout();
    }

    /**
     * 重新设置标签，重新初始化
     */
    public void rebuild() {
        // Re-adds the current items without asking the transformer again.
        layout.reset();
        addTagViews();
    }


    private void addTagViews() {
        // Clearing first keeps each item's view in the tree only once, and keeps child index i
        // paired with layout.getItem(i), which onLayout and updatePositions rely on.
        removeAllViews();
        for (TagPlanetItem planetItem : layout.getItems()) {
            addView(planetItem.getView());
        }
    }

    /**
     * Sets and applies a new layout transformer to this layout.
     * See {@link PlanetTransformer} for more information.
     *
     * @param transformer A valid {@link PlanetTransformer}.
     */
    public final void setLayoutTransformer(PlanetTransformer transformer) {
        this.layoutTransformer = transformer;
        // Registers for transformer callbacks, which arrive through onDataChanged and rebuild the
        // sphere.
        this.layoutTransformer.setListener(this);
        onDataChanged();
    }

    /**
     * Sets the motion mode for the view.
     *
     * @param mode One of {@link #MODE_STOP}, {@link #MODE_AUTO}, or {@link #MODE_SPIN}.
     */
    public void setMode(@Mode int mode) {
        this.mode = mode;
    }


    /**
     * Sets the border color.
     *
     * @param borderColor An {@code ARGB} color.
     */
    public void setBorderColor(int borderColor) {
        // FULL_SCALE is 1, so each channel maps 0..255 to 0..1. Example: 0xFF808080 gives {0.502,
        // 0.502, 0.502, 1}, stored alpha last.
        float a = Color.alpha(borderColor) / FULL_SCALE / 255.0f;
        float r = Color.red(borderColor) / FULL_SCALE / 255.0f;
        float g = Color.green(borderColor) / FULL_SCALE / 255.0f;
        float b = Color.blue(borderColor) / FULL_SCALE / 255.0f;
        this.startColor = new float[]{r, g, b, a}.clone();
        onDataChanged();
    }

    /**
     * Same 0..1 conversion as setBorderColor, stored as endColor.
     */
    public void setFillColor(int fillColor) {
        float a = Color.alpha(fillColor) / FULL_SCALE / 255.0f;
        float r = Color.red(fillColor) / FULL_SCALE / 255.0f;
        float g = Color.green(fillColor) / FULL_SCALE / 255.0f;
        float b = Color.blue(fillColor) / FULL_SCALE / 255.0f;
        this.endColor = new float[]{r, g, b, a}.clone();
        onDataChanged();
    }

    /**
     * Sets the touchable option to enable or disable touch events.
     *
     * @param enabled True to enable, false to disable.
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /**
     * Sets an item click listener to be invoked when a tag is clicked.
     *
     * @param onTagClickListener An {@link OnTagClickListener} to invoke on click event.
     */
    public void setOnItemClickListener(OnTagClickListener onTagClickListener) {
        this.itemClickListener = onTagClickListener;
    }

    public void setRadiusPercent(float percent) {
        // Both ends, 0 and 1, are accepted.
        if (percent > 1.0f || percent < 0.0f) {
            throw new IllegalArgumentException("Percent value not in range 0 to 1.");
        }
        this.radiusPercent = percent;
        onDataChanged();
    }


    public void setSpeed(float speed) {
        // No rebuild is done; the new speed applies to the next drag, trackball event or tick
        // check.
        this.speed = speed;
    }


    @Override
    public void onDataChanged() {
        initLayout();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the animation loop; each run reposts itself.
        handler.post(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removing every pending callback on this handler stops the loop after detach.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 可触摸时由 {@link #handleTouch(MotionEvent)} 决定是否拦截触摸事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs on every intercepted event, before the touchEnabled check.
        PluginRely.enableGesture(false);
        if (touchEnabled) {
            // Returns true only once a drag has gone more than 5 px from the press, so short taps
            // still reach the children as clicks.
            return handleTouch(ev);
        }
        return false;
    }

    /**
     * 处理触摸：单指移动超过5像素时按 速度*距离/半径 旋转并更新位置，多指时不旋转
     *
     * @return 自按下起的移动是否超过5像素
     */
    private boolean handleTouch(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        if (1 < pointerCount) {
            multiTouch = true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Asking ancestors not to intercept keeps the whole gesture in this view.
                paused = true;
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                downX = lastTouchX;
                downY = lastTouchY;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (1 == pointerCount && !multiTouch) {
                    float x = ev.getX();
                    float y = ev.getY();
                    // Deltas are taken from the last applied point, so small moves add up until
                    // one axis passes 5 px. For example, with radius 300 and speed 2, dy = 30
                    // gives rotationX = 30 / 300 × 2 = 0.2, and dx = 15 gives rotationY = −0.1.
                    float dx = x - lastTouchX;
                    float dy = y - lastTouchY;
                    if (exceedsTouchSlop(dx, dy)) {
                        rotationX = dy / radius * speed * UNIT_SCALE;
                        rotationY = -dx / radius * speed * UNIT_SCALE;
                        updatePositions();
                        lastTouchX = ev.getX();
                        lastTouchY = ev.getY();
                    }
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Based on the total movement since the press, not on this step.
                    return exceedsTouchSlop(lastTouchX - downX, lastTouchY - downY);
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Every release or cancel clears both flags and logs one statistics event.
                multiTouch = false;
                paused = false;
                StatisticsUtil.trackEvent("词球", null, null);
                break;
            default:
        }
        return false;
    }

    private boolean exceedsTouchSlop(float dx, float dy) {
        // Strictly greater than 5 px on either axis; a move of exactly 5 px does not count.
        return Math.abs(dx) > 5 || Math.abs(dy) > 5;
    }

    private float computeDistance(float x1, float y1) {
        return (float) Math.sqrt(x1 * x1 + y1 * y1);
    }

    /*
     * 以球心坐标centerX,centerY为基准布局各个子view
     */
    @SuppressLint("DrawAllocation")
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child is centred on the sphere centre plus its item's offset. For example, centerX
        // 300, getX −120 and a width of 80 give x = 300 − 120 − 40 = 140. The origin is stored in
        // the tag so updatePositions can move the child by translation alone.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            TagPlanetItem map = layout.getItem(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            layoutTransformer.updateView(child, map.getWeight());
            // Children are shrunk here only below 1, while updatePositions uses 0.85 as its
            // threshold and resets larger ones to 1; alpha always follows the scale.
            if (map.getScale() < FULL_SCALE) {
                child.setScaleX(map.getScale());
                child.setScaleY(map.getScale());
            }
            child.setAlpha(map.getScale());

            int x = (int) (centerX + map.getX()) - child.getMeasuredWidth() / 2;
            int y = (int) (centerY + map.getY()) - child.getMeasuredHeight() / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            child.setTag(new int[]{x, y});
        }


    }

    /**
     * 测量自身及子view的大小
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        if (null == layoutParams) {
            layoutParams = (MarginLayoutParams) getLayoutParams();
        }
        // Both fallbacks subtract the horizontal margins, so the view becomes square. For example,
        // minSize 1080 with 20 px margins on each side gives 1040×1040.
        if (modeWidth != MeasureSpec.EXACTLY) {
            measuredWidth = minSize - layoutParams.leftMargin - layoutParams.rightMargin;
        }
        if (modeHeight != MeasureSpec.EXACTLY) {
            measuredHeight = minSize - layoutParams.leftMargin - layoutParams.rightMargin;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
        // Specs of 0 mean UNSPECIFIED, so each child measures to its natural size.
        measureChildren(0, 0);
    }

    /**
     * 可触摸时处理触摸事件，始终消费事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PluginRely.enableGesture(false);
        if (!touchEnabled) {
            // Returning true even when touch is disabled keeps the rest of the gesture in this
            // view.
            return true;
        }
        handleTouch(event);
        return true;
    }

    /**
     * 轨迹球事件
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (touchEnabled) {
            // The trackball's deltas are scaled by speed × 10, and the children are then re-added,
            // which triggers a fresh layout instead of translations.
            rotationX = event.getY() * speed * TRACKBALL_SPEED;
            rotationY = -event.getX() * speed * TRACKBALL_SPEED;
            layout.setAngleX(rotationX);
            layout.setAngleY(rotationY);
            layout.update();
            addTagViews();
        }
        return true;
    }

    @Override
    public void run() {
        if (!paused) {
            switch (mode) {
                case MODE_STOP:
                    break;
                case MODE_AUTO:
                    // MODE_AUTO cuts each rotation by 10% per tick until its size is 0.2 or less,
                    // then keeps that amount, so the sphere never fully stops. For example, 2.0
                    // becomes 1.8, then 1.62, and so on. MODE_SPIN and unknown modes fall to
                    // default and keep the same rotation.
                    if (Math.abs(rotationX) > 0.2f) {
                        rotationX -= rotationX * 0.1f;
                    }
                    if (Math.abs(rotationY) > 0.2f) {
                        rotationY -= 0.1f * rotationY;
                    }
                    updatePositions();
                    break;
                default:
                    updatePositions();
            }
        }
        // Clearing before reposting keeps only one pending tick, about 33 per second.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this, 30);
    }

    // 按当前旋转角度更新各个子view的位置、缩放与透明度
    private void updatePositions() {
        if (null != layout) {
            layout.setAngleX(rotationX);
            layout.setAngleY(rotationY);
            layout.update();
        }
        for (int i = 0; i < getChildCount(); i++) {
            TagPlanetItem map = layout.getItem(i);
            View child = map.getView();
            if (null == child || child.getVisibility() == GONE) {
                continue;
            }
            layoutTransformer.updateView(child, map.getWeight());
            // Only items with a scale of at least 0.85 are shown full size and can be clicked;
            // smaller ones shrink and ignore taps.
            if (map.getScale() < 0.85f) {
                child.setScaleX(map.getScale());
                child.setScaleY(map.getScale());
                child.setClickable(false);
            } else {
                child.setScaleX(FULL_SCALE);
                child.setScaleY(FULL_SCALE);
                child.setClickable(true);
            }
            child.setAlpha(map.getScale());
            int x = (int) (centerX + map.getX()) - child.getMeasuredWidth() / 2;
            int y = (int) (centerY + map.getY()) - child.getMeasuredHeight() / 2;
            // The tag holds the origin from the last onLayout, and translation moves the child
            // from there without a layout pass; children not yet laid out have no tag and stay
            // where they are.
            int[] tag = (int[]) child.getTag();
            if (tag != null && tag.length > 0) {
                child.setTranslationX(x - tag[0]);
                child.setTranslationY(y - tag[1]);
                // The child is invalidated only while both rotation amounts are within speed.
                if (Math.abs(rotationX) > speed || Math.abs(rotationY) > speed) {
                } else {
                    child.invalidate();
                }
            }


        }
    }

    public int getMode() {
        return mode;
    }


    public float getRadius() {
        return radius;
    }


    public interface OnTagClickListener {
        /**
         * 子view点击回调
         */
        void onItemClick(ViewGroup parent, View view, int position);
    }

    public void initLayout() {
        post(new Runnable() {
            @Override
            public void run() {
                // Posted, so the size is known here. For example, a 1040×1000 view with
                // radiusPercent 0.9 gives centre (520, 500) and radius 450.
                centerX = (getRight() - getLeft()) / 2.0f;
                centerY = (getBottom() - getTop()) / 2.0f;
                radius = Math.min(centerX, centerY) * radiusPercent;
                layout.setRadius((int) radius);
                layout.setEndColor(endColor);
                layout.setStartColor(startColor);
                layout.clear();

                // Rebuilds from scratch: one item per transformer index, each paired with its view
                // and its click handler.
                for (int i = 0; i < layoutTransformer.getCount(); i++) {
                    TagPlanetItem lpm = new TagPlanetItem(layoutTransformer.getWeight(i));
                    View child = layoutTransformer.getView(getContext(), i, TagPlanetsView.this);
                    lpm.setView(child);
                    layout.addItem(lpm, layoutTransformer.getCount(), i);
                    attachItemClick(child, i);
                }
                layout.create(true);
                layout.setAngleX(rotationX);
                layout.setAngleY(rotationY);
                layout.update();
                addTagViews();
            }
        });
    }

    /**
     * Attaches an onclick listener to the {@link View} object provided.
     *
     * @param child The child to attach the listener to.
     * @param index The position index of the child within this layout.
     */
    private void attachItemClick(View child, int index) {
        // Views that already have a click listener are skipped, and if no item listener is set
        // yet, none is attached; a listener set later reaches children only at the next
        // initLayout.
        if (!child.hasOnClickListeners() && itemClickListener != null) {
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(TagPlanetsView.this, view, index);
                }
            });
        }
    }

}
