/*
 * ImageView that plays a decoded android.graphics.Movie frame by frame, or uses plain ImageView
 * drawing when there is no movie. The setMovieResource methods decode a raw resource or a byte
 * array and request layout. onMeasure scales the movie to the available width and onLayout centres
 * it. onDraw picks the frame time through updateAnimationTime, draws it with drawMovieFrame and
 * schedules the next redraw. mMovieStart, mCurrentAnimationTime and mCycleTimeState carry playback
 * progress between draws.
 */
package com.vivo.adsdk.common.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.vivo.adsdk.common.util.VADLog;

public class GifView extends ImageView {
    protected static final String TAG = "GifView";

    protected volatile boolean mPaused = false;
    protected Movie mMovie;
    /**
     * Uptime in ms at which the current pass started; 0 means not started, which
     * updateAnimationTime checks and onDraw sets to restart a cycle.
     */
    protected long mMovieStart;
    protected int mCurrentAnimationTime = 0;
    protected float mLeft;
    protected float mTop;
    protected float mScale;
    protected boolean mIsLoop = true;
    /**
     * Pause in ms between passes; the default 0 redraws continuously with no gap.
     */
    protected int mCycleTime = 0;
    protected int mCycleTimeState = CYCLE_PENDING_STATE;
    protected int mMeasuredMovieWidth;
    protected int mMeasuredMovieHeight;
    protected int mMovieResourceId;
    protected static final int DEFAULT_MOVIE_DURATION = 1000; // 默认动画一次播放时间；
    protected static final int CYCLE_DRAWING_STATE = 0; // 轮询状态，正在绘制；
    protected static final int CYCLE_PENDING_STATE = 1; // 轮询状态，轮询完成；
    /**
     * With no movie, true keeps ImageView measuring and false forces a 400x400 size.
     */
    protected boolean mIsStatic = true;



    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsStatic = true;
    }

    @SuppressLint("NewApi")
    private void setViewAttributes() {

        // setLayerType exists only from API 11, hence the version check; the software layer keeps
        // Movie drawing on a software-rendered canvas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Sets the resource id for the animation {@link Movie}
     *
     */
    public void setMovieResource(int resId) {
        this.mMovieResourceId = resId;
        Movie movie = Movie.decodeStream(getResources().openRawResource(this.mMovieResourceId));
        VADLog.d("GifView", "mMovie info:" + (movie == null ? "null" : String.valueOf(movie.isOpaque())));
        //判断是否可以解析成功
        if(movie == null || movie.duration() == 0){
            // Decoding failed or gave zero duration, so the movie is dropped and the resource is
            // shown as an ordinary image.
            mMovie = null;
            VADLog.d(TAG, "gif parse error show Static img");
            setImageResource(resId);
            mIsStatic = true;
        }else{
            //说明是解析成功了的
            mMovie = movie;
        }


        requestLayout();
    }

    /**
     * Sets the bytes for the animation {@link Movie}
     *
     * @throws Exception
     */
    public void setMovieResource(byte[] mgifByte) throws Exception {
        // A null array throws NullPointerException here. Undecodable bytes throw
        // IllegalArgumentException after clearing mMovie. A zero-duration movie is shown as a
        // static bitmap decoded from the same bytes.
        Movie movie = Movie.decodeByteArray(mgifByte, 0, mgifByte.length);
        if (movie == null) {
            mMovie = null;
            throw new IllegalArgumentException("movie is error");
        }else {

            if(movie.duration() == 0){
                mMovie = null;
                setIsStatic(true);
                VADLog.d(TAG, "gif parse error show Static img");
                setImageBitmap(BitmapFactory.decodeByteArray(mgifByte, 0, mgifByte.length));
            }else{
                mMovie = movie;
            }
        }

        requestLayout();
    }

    public void setMovie(Movie movie) {
        this.mMovie = movie;
        requestLayout();
        invalidate();
    }

    public Movie getMovie() {
        return mMovie;
    }

    public void setMovieTime(int time) {
        mCurrentAnimationTime = time;
        invalidate();
    }

    public void setmIsLoop(boolean loop) {
        this.mIsLoop = loop;
    }

    public void setPaused(boolean paused) {
        this.mPaused = paused;
        // Resuming backdates mMovieStart by the frozen frame time so playback continues from that
        // frame. Paused at 300 ms and resumed at uptime 10000, the start becomes 9700, and the
        // next draw computes 300 again.
        if (!paused) {
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return this.mPaused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();

            VADLog.i(TAG, "onMeasure " + movieWidth + " "+ movieHeight);
            int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // Scales so the movie width matches the available width: a 200x100 movie with 400
            // available gives scaleH 0.5, mScale 2 and a measured size of 400x200.
            float scaleH = (float) movieWidth / (float) maxWidth;

            // Guards against a zero movie width, which would otherwise make mScale infinite.
            scaleH = scaleH==0 ? 1 : scaleH;
            mScale = 1f / scaleH;
            mMeasuredMovieWidth = maxWidth;
            mMeasuredMovieHeight = (int) (movieHeight * mScale);
            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
        } else {
            if (mIsStatic) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }else {
                VADLog.i(TAG, "onMeasure" + getSuggestedMinimumWidth() + "  " + getSuggestedMinimumWidth());
                setMeasuredDimension(400, 400);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        VADLog.i(TAG, "onLayout");
        // Centres the scaled movie; when it is larger than the view, the offsets go negative and
        // the excess is split between both sides.
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Movie localMovie = mMovie;
        if (localMovie == null) {
            VADLog.i("qi", "onDraw");
            super.onDraw(canvas);
        } else {
            VADLog.i(TAG, "movie onDraw");
            if (!mPaused) {
                // At the start of each timed cycle, clearing mMovieStart makes updateAnimationTime
                // restart from the current uptime.
                if (mCycleTime > 0 && (mCycleTimeState == CYCLE_PENDING_STATE)) {
                    mMovieStart = 0;
                    mCycleTimeState = CYCLE_DRAWING_STATE;
                }
                updateAnimationTime();
                drawMovieFrame(canvas);
                // Take mCycleTime 500 and a 1000 ms movie. Frames redraw at once until 1000 ms
                // have passed, and updateAnimationTime then marks the cycle pending. A redraw is
                // posted 500 ms later, and that draw restarts the movie from its first frame.
                if (mCycleTime == 0 || (mCycleTime > 0 && mCycleTimeState == CYCLE_DRAWING_STATE)) {
                    invalidate();
                } else if (mCycleTime > 0 && mCycleTimeState == CYCLE_PENDING_STATE) {
                    // mCycleTime毫秒后再调用invalidate,下一次进来就会从头开始画了;
                    postInvalidateDelayed(mCycleTime);
                }
            } else {
                // While paused, the frozen frame is drawn and no further redraw is scheduled.
                drawMovieFrame(canvas);
            }
        }
    }

    /**
     * Calculate current animation time
     */
    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();

        if (mMovieStart == 0) {
            mMovieStart = now;
        }

        int duration = mMovie.duration();
        VADLog.d(TAG, "The duration:"+duration);

        // A zero duration would make the modulo below throw ArithmeticException, so it falls back
        // to 1000 ms.
        if (duration == 0) {
            duration = DEFAULT_MOVIE_DURATION;
        }

        // Looping wraps elapsed time: 2350 ms into a 1000 ms movie gives frame time 350. Without
        // looping, time is clamped to the duration so the last frame stays on screen.
        if (mIsLoop) {
            mCurrentAnimationTime = (int) ((now - mMovieStart) % duration);
        } else {
            mCurrentAnimationTime = (int) ((now - mMovieStart) >= (long) duration ? duration : (now - mMovieStart)
                    % duration);
        }

        if (mCycleTime > 0) {
            if (now >= mMovieStart + duration) {
                mCycleTimeState = CYCLE_PENDING_STATE;
            }
        }
    }

    /**
     * Draw current GIF frame
     */
    protected void drawMovieFrame(Canvas canvas) {
        // Set animation time to current time
        mMovie.setTime(mCurrentAnimationTime);

        // Draw animation
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // The canvas is scaled, so the view-pixel offsets are divided by mScale to land at mLeft
        // and mTop after scaling; mMovie must be non-null, which onDraw checks first.
        canvas.scale(mScale, mScale);
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
        canvas.restore();
    }

    public void setIsStatic(boolean isStatic){
        mIsStatic = isStatic;
        if(!mIsStatic){
            setViewAttributes();
        }
    }
}
