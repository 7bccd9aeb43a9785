/*
 * Shows a circular avatar with a decorative frame bitmap drawn over it. After layout,
 * updateFrameSize derives an inset from the view width. generateImageRect and generateBorderRect
 * shrink the avatar by that inset so the frame's ring surrounds it, and drawFrame stretches the
 * frame bitmap over the whole view. The frame starts as a bundled default and can be replaced by
 * one downloaded through VolleyLoader, either from a given URL or, when mSelfFrame is set, from
 * AvatarFrameManager's current frame info. A view tag holding the cache key ensures that only the
 * latest download is applied.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.extension.view.CircleImageView;

/*******************************************************************************
 * 头像框
 ******************************************************************************/
public class AvatartFrameView extends CircleImageView {

    /**
     * The frame artwork measures 106 dp, with the avatar set 16 dp in from each edge. Only their
     * ratio is used, so the inset scales with the view's real width.
     */
    private static final float FRAME_SIZE_DP = 106;
    private static final float FRAME_OFFSET_DP = 16;

    /**
     * mSelfFrame decides whether setup fetches the user's own frame, and mSized records that the
     * inset has been computed so later layouts keep it.
     */
    private boolean mSelfFrame = true;
    private boolean mSized;
    private float mBorderInset;
    private Rect mFrameRect;

    protected Bitmap mFrameBitmap;
    /* paint */
    protected Paint mPaint;

    public AvatartFrameView(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AvatartFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AvatartFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attribute index 0 of the AvatartFrameView styleable sets mSelfFrame and defaults to true
        // when absent. The one-argument constructor keeps the field's default of true.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatartFrameView, 0, 0);
        mSelfFrame = a.getBoolean(0, true);
        a.recycle();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AvatartFrameView(Context context, boolean selfFrame) {
        super(context);
        mSelfFrame = selfFrame;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void init() {
        // mFrameRect starts empty here, so drawFrame shows nothing until updateFrameRect sizes it
        // after setup.
        super.init();
        loadDefaultFrame();
        mFrameRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private void updateFrameSize(boolean forceUpdate) {
        // Runs once, the first time the view has a width, unless it is forced. For a 212-pixel
        // view the inset is 106 × 16 / 106 = 16 and the white border width is 4. For a 318-pixel
        // view they are 24 and 6.
        if (!mSized && hasSize() || forceUpdate) {
            //实际边框占总宽度的比例， 16 / (106 * 2)
            mBorderInset = getWidth() / 2f * (FRAME_OFFSET_DP / FRAME_SIZE_DP);
            mBorderWidth = mBorderInset / 4f;

            // 边框颜色
            mBorderColor = Color.WHITE;
            setBorderPaint();
            mSized = true;
        }
    }

    @Override
    protected void onLayout(boolean change, int l, int t, int r, int b) {
        super.onLayout(change, l, t, r, b);
        updateFrameSize(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas);
    }

    protected void drawFrame(Canvas canvas) {
        if (mFrameBitmap != null) {
            // Runs after super.onDraw so the frame covers the edge of the avatar. A null source
            // rect scales the whole bitmap into mFrameRect.
            canvas.drawBitmap(mFrameBitmap, null, mFrameRect, mPaint);
        }
    }

    /**
     * 重新计算大小
     */
    @Override
    protected void setup(Bitmap bitmap) {
        super.setup(bitmap);
        updateFrameRect();
    }

    public void setFrame(String url) {
        // Showing the default first keeps an earlier frame from lingering while the download runs.
        // The key joins the cache directory with an MD5 of the URL plus the package name's hash,
        // and setSelfFrame builds the same key to find cached bitmaps.
        loadDefaultFrame();
        String key = PATH.getCacheDir() + MD5.getMD5(url
                + APP.getPackageName().hashCode());
        setTag(R.id.bitmap_str_key, key);
        VolleyLoader.getInstance().get(url, key, new ImageListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.mBitmap;
                // Responses whose key no longer matches the tag belong to an older setFrame call
                // and are dropped, as are recycled bitmaps. postInvalidate allows this to run off
                // the UI thread.
                if (!BitmapUtil2.isRecycled(bitmap)
                        && response.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
                    mFrameBitmap = response.mBitmap;
                    postInvalidate();
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
                // Any load failure falls back to the bundled default frame.
                loadDefaultFrame();
            }
        });
    }

    /**
     * 头像区域向内缩进边框宽度
     */
    @Override
    protected void generateImageRect() {
        if (!hasSize())
            return;
        // This method and generateBorderRect can run before onLayout has computed the inset, so a
        // zero inset forces the calculation here.
        ensureFrameSize();
        mRect.set(
                mBorderInset,
                mBorderInset,
                getWidth() - mBorderInset,
                getHeight() - mBorderInset);
    }

    @Override
    protected void generateBorderRect() {
        if (!hasSize())
            return;
        ensureFrameSize();
        // Both the border rect and the avatar rect take the view's size less twice the inset. A
        // 212-pixel view with an inset of 16 gives 180 × 180, a border radius of (180 − 4) / 2 =
        // 88 and an avatar radius of 90.
        float doubleInset = mBorderInset * 2;
        // 边框
        mBorderRect.set(
                0,
                0,
                getWidth() - doubleInset,
                getHeight() - doubleInset
        );
        mBorderRadius = Math.min(
                (mBorderRect.height() - mBorderWidth) / 2,
                (mBorderRect.width() - mBorderWidth) / 2
        );

        // 头像
        mDrawableRect.set(0, 0, getWidth() - doubleInset, getHeight() - doubleInset);

        mDrawableRadius = Math.min(
                mDrawableRect.height() / 2,
                mDrawableRect.width() / 2
        );

    }

    private void updateFrameRect() {
        if (!hasSize())
            return;
        mFrameRect.set(0, 0, getWidth(), getHeight());
        // With mSelfFrame set, each setup requests the current frame again.
        if (mSelfFrame)
            setSelfFrame();
    }

    public void setSelfFrame() {
        AvatarFrameInfo info = AvatarFrameManager.getInstance().getFrameInfo();
        // The synchronous cache lookup uses the same key as setFrame. When there is no valid frame
        // info, the default frame is shown instead.
        if (info != null && info.isValid()) {
            String key = PATH.getCacheDir() + MD5.getMD5(info.avatarIcon
                    + APP.getPackageName().hashCode());
            Bitmap bmp = VolleyLoader.getInstance().get(getContext(), key);
            if (bmp != null) {
                mFrameBitmap = bmp;
            }
            setFrame(info.avatarIcon);
        } else {
            loadDefaultFrame();
        }
    }

    private void loadDefaultFrame() {
        mFrameBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.avatar_frame_default);
        postInvalidate();
    }

    private void ensureFrameSize() {
        if (mBorderInset == 0) {
            updateFrameSize(true);
        }
    }

    private boolean hasSize() {
        // Only the width is checked. A zero width means layout has not happened yet, and every
        // size-dependent step returns early.
        return getWidth() != 0;
    }

    @Override
    protected boolean shouldDrawBorder() {
        // Always returns false, so this view asks for no plain border, and the visible ring comes
        // from the frame bitmap.
        return false;
    }

}
