/*
 * Draws one bookshelf grid cell, either a single full-size book cover or a folder that shows up to
 * four covers in a 2×2 grid, together with shadows, a folder name, a selection count and a
 * short-lived "+N" badge. The first onMeasure with a positive width computes the cell geometry
 * into public static fields that every instance shares, and the draw and animation code reads
 * those values. Book data arrives through addBookItem or insertBookItem; setCover then builds a
 * cover drawable for a slot and loads its bitmap from the cache or the network, optionally fading
 * it in. Several Animation subclasses interpolate positions, scale and a background rectangle into
 * fields that onDraw reads, and the matching set*AnimArgs method supplies the start and end values
 * each run uses.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.manager.BookFlagManager;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

import app.callback.IndexCallback;
import app.callback.ProgressCallback;
import app.callback.StateCallback;
import app.callback.TextCallback;

import java.util.ArrayList;

/**
 * Paints everything itself in onDraw and never calls super.onDraw, so any image set through the
 * ImageView API is not shown.
 */
public class BookImageView extends ImageView {

	/**
	 * Slot indices shared by setCover, createCover, setCoverBitmap and getCoverAt; INDEX_SINGLE
	 * lies outside 0–3, so it cannot clash with a grid slot, and for book data it maps to item 0.
	 */
	public final static int INDEX_SINGLE = 10;
	public final static int INDEX_TOP_LEFT = 0;
	public final static int INDEX_TOP_RIGHT = 1;
	public final static int INDEX_BOTTOM_LEFT = 2;
	public final static int INDEX_BOTTOM_RIGHT = 3;
	
	/**
	 * Static and shared by every instance: -1 means no instance has been measured yet, which makes
	 * onMeasure run its full size computation once. After that it holds the first measured view
	 * height, and drawClassifyName uses it to place the folder name.
	 */
	public static int contentBottom = -1;
	/**
	 * Set once, on the first full measure, to that measure's folderCenterY; topCoverCenterYSaved
	 * below likewise keeps the first topCoverCenterY.
	 */
	public static int savedCenterY = -1;
	public static int unusedOffset = -1;
	public static int topCoverCenterYSaved = -1;
	/**
	 * Vertical shift applied to the whole canvas at the start of onDraw through getTranslateY; the
	 * first full measure sets it to topMargin.
	 */
	public static int translateY = -1;
	public static final int INDEX_FIRST = 0;
	
	/**
	 * Cell geometry in pixels, written by the first full onMeasure and read by every instance; the
	 * value stays -1 until then, which is why cover loading passes 0 instead of -1 as the decode
	 * size.
	 */
	public static int coverWidth = -1;
	public static int coverHeight = -1;
	public static int folderWidth = -1;
	public static int folderHeight = -1;
	public static int viewWidth = -1;
	public static int viewHeight = -1;
	public static int viewCenterX = -1;
	public static int coverCenterX = -1;

	/**
	 * Ratio of a grid cover to a full folder-size cover, replaced by coverWidth / folderWidth on
	 * the first measure and used as the end scale of the single-book animation. Example:
	 * coverWidth 124 over folderWidth 300 gives about 0.413.
	 */
	public static float coverScaleRatio = 0.4022f;
	/**
	 * Capacity of bookItems, matching the four grid slots; addBookItem and insertBookItem both
	 * enforce it.
	 */
	public static int maxBooksInFolder = 4;
	
	/**
	 * Not final, so other code can change it; on every measure after the first, onMeasure
	 * recomputes the view height and centres from its current value.
	 */
	public static int topMargin = Util.dipToPixel2(APP.getAppContext(), 0);
	/**
	 * Thickness of the shade strips that drawShade paints just outside the folder rectangle.
	 */
	public static final int shadowExtent = Util.dipToPixel2(APP.getAppContext(), 5);
	public static final int shadowExtentTop = Util.dipToPixel2(APP.getAppContext(), 5);
	public static final int bottomShadowHeight = Util.dipToPixel2(APP.getAppContext(), 10);
	
	public static final int paddingLeft = Util.dipToPixel2(APP.getAppContext(), 0);
	public static final int paddingRight = paddingLeft;
	public static final int paddingTop = Util.dipToPixel2(APP.getAppContext(), 0);
	public static final int paddingBottom = paddingTop;
	/**
	 * Distance by which each edge of the background rectangle grows in the enlarge animation and
	 * shrinks back in the reduce animation.
	 */
	public static final int animMargin = Util.dipToPixel2(APP.getAppContext(), 5);
	/**
	 * Horizontal inset of the 2×2 grid inside the folder. coverTopOffset starts equal to it but
	 * the first measure replaces it with the offset that centres the two rows; coverTopOffsetCopy
	 * keeps that first result.
	 */
	public static final int coverInsetLeft = Util.dipToPixel2(APP.getAppContext(), 6);
	public static final int coverInsetRight = coverInsetLeft;
	public static int coverTopOffset = coverInsetLeft;
	public static int coverTopOffsetCopy = coverInsetLeft;
	/**
	 * Spacing between grid covers in both directions; gapLine pushes the bottom row further down
	 * in the fixed grid only.
	 */
	public static final int gapX = Util.dipToPixel2(APP.getAppContext(), 5);
	public static final int gapY = gapX;
	public static final int gapLine = Util.dipToPixel2(APP.getAppContext(), 2);
	
	protected float singleStartX = 0f;			//来自单本封面的位置
	protected float inFoldTopLeftStartX = 0f;
	protected float inFoldTopRightStartX = 0f;
	protected float inFoldBottomLeftStartX = 0f;
	protected float inFoldBottomRightStartX = 0f;
	
	protected float singleStartY = 0f;
	protected float inFoldTopLeftStartY = 0f;
	protected float inFoldTopRightStartY = 0f;
	protected float inFoldBottomLeftStartY = 0f;
	protected float inFoldBottomRightStartY = 0f;
	
	protected float singleEndX = 0f;			//入文件夹封面的末位置
	protected float inFoldTopLeftEndX = 0f;
	protected float inFoldTopRightEndX = 0f;
	protected float inFoldBottomLeftEndX = 0f;
	protected float inFoldBottomRightEndX = 0f;
	
	protected float singleEndY = 0f;
	protected float inFoldTopLeftEndY = 0f;
	protected float inFoldTopRightEndY = 0f;
	protected float inFoldBottomLeftEndY = 0f;
	protected float inFoldBottomRightEndY = 0f;
	
	protected float singleX = 0f;				//当动画进度变化时，记录单本封面的位置
	protected float inFoldTopLeftX = 0f;
	protected float inFoldTopRightX = 0f;
	protected float inFoldBottomLeftX = 0f;
	protected float inFoldBottomRightX = 0f;
	
	protected float singleY = 0f;
	protected float inFoldTopLeftY = 0f;
	protected float inFoldTopRightY = 0f;
	protected float inFoldBottomLeftY = 0f;
	protected float inFoldBottomRightY = 0f;
	
	/**
	 * Number shown in the "+N" badge; it is non-zero only from setPushFolderBookCount until the
	 * delayed reset at the end of its animation chain, and drawFolderCountBadge draws only while
	 * it is positive.
	 */
	protected int folderBookCount = 0;
	protected CountBadgeDrawable folderCountBadge = null;
	/**
	 * Unscaled badge size; drawFolderCountBadge multiplies it by the current scale factor every
	 * frame.
	 */
	protected final int badgeWidth = Util.dipToPixel2(getContext(), 32);
	protected final int badgeHeight = Util.dipToPixel2(getContext(), 32);
	
	/**
	 * Folder area below the top margin, rebuilt on every measure; it stays null until the first
	 * measure, so isTouchInTouchRect needs a measured view.
	 */
	protected Rect touchRect = null;
	
	protected float singleScale = 1f;			//单本封面在动画过程中的缩放系数
	protected float singleStartScale = 1f;
	protected float singleEndScale = 1f;
	
	/**
	 * These defaults read the static folderWidth and folderHeight when the instance is built,
	 * which can still be -1; setEnlargeBgAnimArgs and setReduceBgAnimArgs overwrite all eight
	 * start and end values.
	 */
	public float bgStartLeft = paddingLeft;			//背景在动画中的初始位置
	public float bgStartRight = paddingLeft + folderWidth;
	public float bgStartTop = paddingTop;
	public float bgStartBottom = paddingTop + folderHeight;
	
	public float bgEndLeft = 0f;				//背景在动画中的终点位置
	public float bgEndRight = paddingLeft + folderWidth + paddingRight;
	public float bgEndTop = 0f;
	public float bgEndBottom = paddingTop + folderHeight + paddingBottom;
	
	protected float bgLeft = 0f;				//当动画进度变化时，记录背景框的位置
	protected float bgRight = 0f;
	protected float bgTop = 0f;
	protected float bgBottom = 0f;
	
	/**
	 * Two background colours read from resources in init; the animations pass them to
	 * Util.getColor as the start and end colours.
	 */
	private int colorLight;
	private int colorDark;
	
	protected int bgStartColor = colorLight;
	protected int bgEndColor = colorDark;
	protected int bgColor = colorLight;
	
	protected Paint paint;
	protected RectF rectF;
	private Rect shadowRect;
	/**
	 * Top-right corner square, shadowWidth on each side, used as the folder's select-all touch
	 * target; onDraw recomputes it every frame from the measured width.
	 */
	private Rect hitRect;
	private int shadowWidth;
	private Bitmap shadeLeftBitmap;
	private Bitmap shadeRightBitmap;
	private Bitmap shadeTopBitmap;
	private Bitmap shadeBottomBitmap;
	
	protected Transformation transformation = new Transformation();
	/**
	 * One reusable instance per animation kind; each start* method only sets a new duration before
	 * starting it again.
	 */
	protected BookInFoldAnimation bookInFoldAnimation = new BookInFoldAnimation();
	protected SingleBookAnimation singleBookAnimation = new SingleBookAnimation();
	protected BgRectAnimation bgRectAnimation = new BgRectAnimation();
	
	protected ColorMatrixColorFilter pressedColorFilter;
	
	/**
	 * Chooses between the single-cover and folder branches in onDraw.
	 */
	public boolean isFolder = false;
	public int folderCenterY = -1;
	public int bottomToCenterDist = -1;
	public int topCoverCenterY = -1;
	
	protected int bookCount;
	/**
	 * For folders, true draws covers at their animated positions through drawCoversByCount and
	 * false at the fixed grid slots; showBackground swaps the static backdrop for the animated
	 * rectangle, and showSingleCover draws the single cover with its animated position and scale.
	 */
	public boolean showCoversGrid;
	public boolean showBackground;
	public boolean showSingleCover;
	
	protected Drawable folderBackgroundDrawable = null;
	protected String folderName;
	protected int selectedBookCount = 0;
	protected int folderBgAlpha = 64;
	
	/**
	 * Driven by hand instead of being attached to the view: drawDownloadIcon and
	 * drawFolderCountBadge start its clock on their first frame and read its scale each frame.
	 */
	protected ScaleAnimation scaleAnimation = null;
	protected ArrayList<BookItem2> bookItems = new ArrayList<BookItem2>();
	public boolean isSelectedState = false;
	/**
	 * Normal is plain browsing; hitTest accepts touches only in Edit or Selected, and
	 * drawSelectedCount shows the edit icon only in Edit.
	 */
	public enum ImageStatus {
		Normal, Edit, Selected;

		ImageStatus() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	};
	
	public ImageStatus imageStatus = ImageStatus.Normal;
	
	public BookCoverDrawable coverTopLeft;
	public BookCoverDrawable coverTopRight;
	public BookCoverDrawable coverBottomLeft;
	public BookCoverDrawable coverBottomRight;
	public BookCoverDrawable coverDrawable;
	public FolderIconDrawable classifyNameDrawable;
	public SelectIconDrawable downloadIconDrawable;
	private OnSelectListener onSelectListener;
	/**
	 * Set on ACTION_DOWN and returned for every event of the gesture, so a down outside the hit
	 * target makes the view decline the rest of it.
	 */
	private boolean touchPressed = false;
	
	/**
	 * Told progress 1 after every frame drawn; transAnimationListener receives 1 and 2 at start
	 * and end of the in-fold and single-book animations, and bgAnimationListener the same for the
	 * background animation.
	 */
	protected ProgressCallback startViewVisibleListener;
	protected StateCallback transAnimationListener;
	protected IndexCallback bgAnimationListener;
	
	/**
	 * Receives the folder name when a tap ends inside hitRect.
	 */
	private TextCallback folderSelectListener;
	
	/**
	 * Shared fade animation for every cover slot; per-cover offsets in coverDelays let several
	 * covers fade with one clock.
	 */
	private DrawableAnimation drawableAnimation = new DrawableAnimation();
	/**
	 * Latest fade progress, kept after the animation ends so startCoverAnimation can fold it into
	 * the offsets of covers still fading.
	 */
	public float interpolatedTime;
	/**
	 * One fade offset per cover: entry 0 for the single cover, 1–4 for top-left, top-right,
	 * bottom-left and bottom-right. The int literal 0xffffffff is -1, stored here as -1.0f, and
	 * marks a slot with no fade; any other value is added to the progress to give that cover's
	 * alpha.
	 */
	private float[] coverDelays = { 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff };
	private Bitmap folderBgBitmap;
	
	public interface OnSelectListener {
		void onImageStatusChanged(ImageStatus newStatus);
	}
	
	/**
	 * Every constructor runs init, so the paint, colours and bitmaps exist whichever way the view
	 * is inflated.
	 */
	public BookImageView(Context context) {
		super(context);
		init(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public BookImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public BookImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	/**
	 * Set the folder background
	 * @param resId
	 */
	public void setFolderBackground(int resId){
		folderBackgroundDrawable = IreaderApplication.getInstance().getResources().getDrawable(resId);
	}

	/**
	 * Reads the colours, prepares the fill paint and fetches the shade and folder bitmaps from
	 * VolleyLoader by resource id; any shade bitmap that comes back null is fetched again by
	 * loadShadeBitmaps before each draw.
	 */
	protected void init(Context context){
		colorLight = getResources().getColor(R.color.color_fffcfcfc);
		colorDark = getResources().getColor(R.color.color_fff0f0f0);
		rectF = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(colorLight);
		shadeLeftBitmap = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
		shadeRightBitmap = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
		shadeTopBitmap = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
		shadeBottomBitmap = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);
		folderBgBitmap = VolleyLoader.getInstance().get(context, R.drawable.book_folder_bg);
		shadowRect = new Rect();
		hitRect = new Rect();
		// Side of the corner hit target in pixels, converted from 40 dp.
		shadowWidth = Util.dipToPixel(getResources(), 40);
	}
	
	/**
	 * Paints in layers, later ones on top: shade, then background, then covers, and for folders
	 * the name, selection count and badge last. startViewVisibleListener hears progress 1 after
	 * every frame, not only after the first.
	 */
	@Override
	protected void onDraw(Canvas canvas){
		if (hitRect != null) {
			// Example: measured width 300, paddingRight 0 and shadowWidth 120 make the target span
			// x 180–300 and y 0 to topMargin + paddingTop + 120, in unshifted view coordinates
			// matching touch events.
			hitRect.set(getMeasuredWidth() - paddingRight - shadowWidth, 0, getMeasuredWidth(), topMargin + paddingTop + shadowWidth);
		}
		// Shifts every layer that follows down by translateY; hitRect and touchRect are not
		// affected by this shift.
		canvas.translate(0, getTranslateY());
		drawShade(canvas);
		if (!isFolder) {
			if (showBackground) {
				drawBgRect(canvas);
			}
			if (showSingleCover) {
				drawSingleCover(canvas);
			} else {
				drawCoverDrawable(canvas);
			}
		} else {
			if(showBackground){
				drawBgRect(canvas);
			}else{
				drawFolderBackground(canvas);
			}
			if (showCoversGrid) {
				drawCoversByCount(canvas);
			} else {
				drawCoversGrid(canvas);
			}
			drawClassifyName(canvas);
			drawSelectedCount(canvas);
			drawFolderCountBadge(canvas);
		}

		if (startViewVisibleListener != null) {
			startViewVisibleListener.onProgress(1);
		}
	}
	
	/**
	 * Claims a gesture only when ACTION_DOWN lands in the folder's corner hit target, as judged by
	 * hitTest. On ACTION_UP inside the target the folder name goes to the select-all listener
	 * unless the name is null or empty. Outside the target it returns false, so the parent handles
	 * the touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchPressed = hitTest((int)event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP: {
			if (hitTest((int)event.getX(), (int) event.getY()) && folderSelectListener != null) {
				if (!TextUtils.isEmpty(folderName)) {
					folderSelectListener.onText(folderName);
				}
			}
			break;
		}
		}
		return touchPressed;
	}
	
	/**
	 * True only for a folder in Edit or Selected status whose hitRect contains the point.
	 */
	public boolean hitTest(int x, int y) {
		return isFolder && hitRect != null && imageStatus != ImageStatus.Normal && hitRect.contains(x, y);
	}
	
	public void setOnFolderSelectAllListener(TextCallback listener) {
		folderSelectListener = listener;
	}
	
	/**
	 * Builds a 200 ms scale animation without attaching it to the view; invalidate only schedules
	 * a frame in which drawDownloadIcon or drawFolderCountBadge starts its clock and pulls values
	 * from it. Animation.getTransformation fires the listener, so onEnd runs only if those methods
	 * keep drawing until the animation finishes.
	 */
	public void startScaleAnimation(float fromXScale, float toXScale, float fromYScale, float toYScale, float fromAlpha, float toAlpha, final Runnable onEnd) {
		scaleAnimation = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale);
		scaleAnimation.setDuration(200);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				LOG.E("BookShelf","animation onAnimationStart");
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				LOG.E("BookShelf", "animation Repeat");
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				LOG.E("BookShelf","animation onAnimationEnd");
				// Posting moves onEnd out of the getTransformation call made during drawing, so
				// onEnd can replace scaleAnimation after the current frame instead of in the
				// middle of it.
				post(new Runnable() {
					{
						if (Boolean.FALSE) {
							System.out.println(Predicate.class);
						}
					}
					
					@Override
					public void run() {
						if (onEnd != null) {
							onEnd.run();
						}
					}
				});
			}
		});
		
		invalidate();
	}
	
	/**
	 * 绘制书的阴影
	 * @param canvas
	 */
	protected void drawShade(Canvas canvas){
		// Any shade bitmap that was null at init is fetched again here, so drawing below has a
		// bitmap to paint.
		loadShadeBitmaps();
		canvas.save();
		canvas.translate(paddingLeft, paddingTop);
		// Left strip: shadowExtent wide just outside the folder's left edge, full folder height;
		// the right strip mirrors it, and the top strip reaches shadowExtent past both sides to
		// cover the corners.
		shadowRect.set(-shadowExtent, 0, 0, folderHeight);
		canvas.drawBitmap(shadeLeftBitmap, null, shadowRect, null);
		shadowRect.set(folderWidth, 0, folderWidth + shadowExtent, folderHeight);
		canvas.drawBitmap(shadeRightBitmap, null, shadowRect, null);
		shadowRect.set(-shadowExtent, -shadowExtentTop, folderWidth + shadowExtent, 0);
		canvas.drawBitmap(shadeTopBitmap, null, shadowRect, null);
		
		// The bottom strip appears when a subclass makes shouldDrawBottomShadow true, or when the
		// active theme is neither the default theme nor one whose is_wood flag is set.
		if (shouldDrawBottomShadow() || (!ThemeManager.getInstance().isDefaultTheme()&&!ThemeManager.getInstance().getBoolean(R.bool.is_wood))) {
			shadowRect.set(-shadowExtent, folderHeight, folderWidth + shadowExtent, folderHeight + bottomShadowHeight);
			canvas.drawBitmap(shadeBottomBitmap, null, shadowRect, null);
		}
		canvas.restore();
	}
	
	/**
	 * 绘制前判断阴影图片,如果为空,则重新从缓存中加载
	 */
	private void loadShadeBitmaps() {
		if (shadeLeftBitmap == null) {
			shadeLeftBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
					R.drawable.bookshelf_shader_left);
		}
		if (shadeRightBitmap == null) {
			shadeRightBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
					R.drawable.bookshelf_shader_right);
		}
		if (shadeTopBitmap == null) {
			shadeTopBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
					R.drawable.bookshelf_shader_top);
		}
		if (shadeBottomBitmap == null) {
			shadeBottomBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
					R.drawable.bookshelf_shader_bottom);
		}
	}
	
	protected void drawCoverDrawable(Canvas canvas){
		if(coverDrawable != null){
			canvas.save();
			canvas.translate(paddingLeft, paddingTop);
			// Passes the current status so the cover can draw its edit or selected look.
			coverDrawable.setImageStatus(imageStatus);
			coverDrawable.draw(canvas);
			canvas.restore();
		}
		if (imageStatus != ImageStatus.Edit && imageStatus == ImageStatus.Selected) {
			
		}
	}
	
	/**
	 * 绘制右上角图标
	 * @param canvas
	 */
	protected void drawDownloadIcon(Canvas canvas, int resId) {
		if (downloadIconDrawable == null) {
			downloadIconDrawable = new SelectIconDrawable();
		}
		// SRC_ATOP keeps the icon's own alpha and fills its opaque pixels with the theme's
		// download colour.
		downloadIconDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle), PorterDuff.Mode.SRC_ATOP);
		canvas.save();
		// Four fifths of the icon sit inside the folder's top-right corner and one fifth sticks
		// out right and above. Example: icon 50 px square, folderWidth 300, paddingLeft 0 gives x
		// 260 and y paddingTop − 10.
		canvas.translate(folderWidth - SelectIconDrawable.width * 4 / 5 + paddingLeft,
				paddingTop - SelectIconDrawable.height / 5);

		// Works on a copy of the drawable's current bounds; each frame resizes around that copy's
		// centre and writes it back below, so the next frame starts from it.
		Rect rect = new Rect(downloadIconDrawable.getBounds());
		long currentTimeMillis = AnimationUtils.currentAnimationTimeMillis();
		// Runs while the animation is active or fill-after keeps its last frame; the first frame
		// fixes the start time, so the 200 ms count from when the icon is first drawn.
		if (scaleAnimation != null && (!scaleAnimation.hasEnded() || scaleAnimation.getFillAfter())) {
			if (!scaleAnimation.hasStarted()) {
				scaleAnimation.setStartTime(currentTimeMillis);
			}

			// With no pivot given the scale matrix is a pure scale about the origin, so mapping
			// the point (1, 1) yields the current x and y factors. Example: interpolated progress
			// 0.5 of a 0→1.3 run maps it to (0.65, 0.65).
			float[] xy = { 1f, 1f };
			scaleAnimation.getTransformation(currentTimeMillis, transformation);

			Matrix matrix = transformation.getMatrix();
			matrix.mapPoints(xy);

			// Example: width 50 at factor 1.3 rounds to 65, halves to 32, and the bounds then span
			// 64 px centred on the old centre.
			int newWidth = Math.round(SelectIconDrawable.width * xy[0]);
			int newHeight = Math.round(SelectIconDrawable.height * xy[1]);
			LOG.E("BookImageView", "new With : " + newWidth + "newHeight :　" + newHeight);
			int cX = rect.centerX();
			int cY = rect.centerY();
			newWidth /= 2;
			newHeight /= 2;
			rect.set(cX - newWidth, cY - newHeight, cX + newWidth, cY + newHeight);
			// Asks for another frame so the size keeps changing; without it the scale would freeze
			// until something else redraws the view.
			invalidate();
		}
		downloadIconDrawable.setBounds(rect);
		downloadIconDrawable.drawIcon(canvas, resId);
		canvas.restore();
	}
	
	/**
	 * Shows a "+N" badge at the folder centre that grows from 0 to 1.3×, settles back to 1×, stays
	 * 300 ms, then clears the count and the badge, redraws and runs onEnd. Each stage starts the
	 * next from its end callback, and those callbacks fire only while drawFolderCountBadge is
	 * drawing, which happens only for folders.
	 */
	public void setPushFolderBookCount(int count, final Runnable onEnd) {
		folderBookCount = count;
		// Half the badge size, so its bounds are centred on the origin; drawFolderCountBadge moves
		// the origin to the folder centre before drawing.
		int onePixelBadgeWidth = badgeWidth >> 1;
		folderCountBadge = new CountBadgeDrawable(getContext(), false, R.drawable.bookshelf__folder_grid_view__num_background, Util.sp2px(getContext(), 15f));
		folderCountBadge.setBounds(-onePixelBadgeWidth, -onePixelBadgeWidth, onePixelBadgeWidth, onePixelBadgeWidth);
		// Counts up to 99 read as "+count", for example "+5"; 100 and above show "99+".
		String text = count < 100 ? "+" + count : "99+";
		folderCountBadge.setText(text);
		startScaleAnimation(0f, 1.3f, 0f, 1.3f, 255, 255, new Runnable() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void run() {
				startScaleAnimation(1.3f, 1f, 1.3f, 1f, 255, 255, new Runnable() {
					{
						if (Boolean.FALSE) {
							System.out.println(Predicate.class);
						}
					}

					@Override
					public void run() {
						postDelayed(new Runnable() {
							{
								if (Boolean.FALSE) {
									System.out.println(Predicate.class);
								}
							}

							@Override
							public void run() {
								folderBookCount = 0;
								folderCountBadge = null;
								invalidate();
								if (onEnd != null) {
									onEnd.run();
								}
							}
						}, 300);
					}
				});
			}
		});
	}
	
	/**
	 * 绘制文件夹中新更新的数量
	 * @param canvas
	 */
	protected void drawFolderCountBadge(Canvas canvas) {
		// folderCountBadge is set in the same call as a positive folderBookCount and cleared
		// together with it, so the count check also covers the badge.
		if (isFolder && folderBookCount > 0) {
			canvas.save();
			Rect rect = new Rect(folderCountBadge.getBounds());
			// Moves the origin to the folder centre, where the badge bounds built around (0, 0)
			// end up centred.
			canvas.translate((folderWidth >> 1) + paddingLeft, (folderHeight >> 1) + paddingTop);
			long currentTimeMillis = AnimationUtils.currentAnimationTimeMillis();
			if (scaleAnimation != null && (!scaleAnimation.hasEnded() || scaleAnimation.getFillAfter())) {
				if (!scaleAnimation.hasStarted()) {
					scaleAnimation.setStartTime(currentTimeMillis);
				}

				float[] xy = { 1f, 1f };
				scaleAnimation.getTransformation(currentTimeMillis, transformation);

				Matrix matrix = transformation.getMatrix();
				matrix.mapPoints(xy);

				// Same scale reading as in drawDownloadIcon, applied to the badge size. Example: a
				// 64 px badge at factor 1.3 rounds to 83 and halves to 41.
				int newWidth = Math.round(badgeWidth * xy[0]);
				int newHeight = Math.round(badgeHeight * xy[1]);
				LOG.E("BookImageView", "new With : " + newWidth + "newHeight :　" + newHeight);
				int cX = rect.centerX();
				int cY = rect.centerY();
				newWidth /= 2;
				newHeight /= 2;
				rect.set(cX - newWidth, cX - newHeight, cX + newWidth, cX + newHeight);
				invalidate();
			}

			folderCountBadge.setBounds(rect);
			folderCountBadge.draw(canvas);
			canvas.restore();
		}
	}
	
	/**
	 * Draws the covers at fixed 2×2 slots: columns at coverInsetLeft and coverInsetLeft +
	 * coverWidth + gapX, rows at coverTopOffset and one cover height plus gapY lower. Example:
	 * inset 18, coverWidth 124, gapX 15 puts the right column at x 157 plus paddingLeft; a missing
	 * cover leaves its slot empty.
	 */
	protected void drawCoversGrid(Canvas canvas){
		canvas.save();
		if(coverTopLeft != null){
			canvas.save();
			canvas.translate(coverInsetLeft + paddingLeft, paddingTop
					+ coverTopOffset + 0);
			coverTopLeft.setImageStatus(imageStatus);
			coverTopLeft.draw(canvas);
			canvas.restore();
		}
		
		if(coverTopRight != null){
			canvas.save();
			canvas.translate(coverInsetLeft + paddingLeft + coverWidth + gapX,
					paddingTop + coverTopOffset + 0);
			coverTopRight.setImageStatus(imageStatus);
			coverTopRight.draw(canvas);
			canvas.restore();
		}
		
		if(coverBottomLeft != null){
			//左下角多偏移 gapLine
			canvas.save();
			canvas.translate(coverInsetLeft + paddingLeft, paddingTop
					+ coverTopOffset + coverHeight + gapY + 0 + gapLine);
			coverBottomLeft.setImageStatus(imageStatus);
			coverBottomLeft.draw(canvas);
			canvas.restore();
		}
		
		if(coverBottomRight != null){
			//右下角多偏移 gapLine
			canvas.save();
			canvas.translate(coverInsetLeft + paddingLeft + coverWidth + gapX,
					paddingTop + coverTopOffset + coverHeight + gapY + 0 + gapLine);
			coverBottomRight.setImageStatus(imageStatus);
			coverBottomRight.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
	}
	
	/**
	 * Stretches the folder background bitmap over the whole folder rectangle; used when the
	 * animated background is off.
	 */
	protected void drawFolderBackground(Canvas canvas){
		canvas.save();
		canvas.translate(paddingLeft, paddingTop);
		rectF.set(0, 0, folderWidth, folderHeight);
		canvas.drawBitmap(folderBgBitmap, null, rectF, null);
		canvas.restore();
	}
	
	/**
	 * 绘制分类文件夹名称
	 * @param canvas
	 */
	protected void drawClassifyName(Canvas canvas) {
		if (classifyNameDrawable != null) {
			canvas.save();
			// When topMargin has not changed since the first measure, this offset equals
			// paddingTop + folderHeight − ICON_SIZE, so the name strip sits flush inside the
			// folder's bottom edge.
			canvas.translate(paddingLeft, contentBottom - topMargin - paddingBottom - FolderIconDrawable.ICON_SIZE);
			classifyNameDrawable.draw(canvas);
			canvas.restore();
		}
	}
	
	/**
	 * 绘制选中本数
	 * @param canvas
	 */
	protected void drawSelectedCount(Canvas canvas) {
		if (!isFolder)
			return;
		// A positive count takes the corner in place of the edit icon; the count badge and the
		// icon share the same position.
		if (selectedBookCount > 0) {
			int side = SelectIconDrawable.width;
			CountBadgeDrawable drawable = new CountBadgeDrawable(getContext(), false);
			drawable.setBounds(0, 0, side, side);
			// Example: 7 selected shows "7", 150 shows "99+".
			String count = selectedBookCount < 100 ? selectedBookCount + "" : "99+";
			drawable.setText(count);
			canvas.translate(folderWidth - side * 4 / 5 + paddingLeft,
					paddingTop - side / 5);
			drawable.draw(canvas);
		} else if (imageStatus == ImageStatus.Edit) {
			drawDownloadIcon(canvas, R.drawable.bookshelf_edit_selected);
		}
	}
	
	/**
	 * 绘制书城进文件夹动画底板
	 * @param canvas
	 */
	protected void drawBgRect(Canvas canvas){
		// Coordinates are cut to whole pixels; after reset they are all 0 until an animation
		// writes them, so the rectangle is empty.
		rectF.set((int)bgLeft, (int)bgTop, (int)bgRight, (int)bgBottom);
		paint.setColor(bgColor);
		canvas.drawRect(rectF, paint);
	}
	
	/**
	 * 绘制封面
	 * @param canvas
	 */
	protected void drawCoversByCount(Canvas canvas){
		// bookCount comes from setBookCounts, not from bookItems; any value outside 1–4 draws no
		// covers. Each case adds one cover on top of the previous one, since drawAllCovers calls
		// drawThreeCovers, which calls drawTwoCovers, which calls drawTopLeftCover.
		switch (bookCount){
		case 1:
			drawTopLeftCover(canvas);
			break;
		case 2:
			drawTwoCovers(canvas);
			break;
		case 3:
			drawThreeCovers(canvas);
			break;
		case 4:
			drawAllCovers(canvas);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 绘制单本封面
	 * @param canvas
	 */
	protected void drawSingleCover(Canvas canvas){
		if(coverDrawable != null){
			canvas.save();
			canvas.translate(singleX, singleY);
			// Scaling after the translate shrinks the cover toward its own top-left corner, which
			// stays at (singleX, singleY).
			canvas.scale(singleScale, singleScale);
			coverDrawable.draw(canvas);
			canvas.restore();
		}
	}
	
	protected void drawTopLeftCover(Canvas canvas){
		if(coverTopLeft != null){
			canvas.save();
			canvas.translate(inFoldTopLeftX, inFoldTopLeftY);
			coverTopLeft.draw(canvas);
			canvas.restore();
		}
	}
	protected void drawTwoCovers(Canvas canvas){
		drawTopLeftCover(canvas);
		if(coverTopRight != null){
			canvas.save();
			canvas.translate(inFoldTopRightX, inFoldTopRightY);
			coverTopRight.draw(canvas);
			canvas.restore();
		}
	}
	protected void drawThreeCovers(Canvas canvas){
		drawTwoCovers(canvas);
		if(coverBottomLeft != null){
			canvas.save();
			canvas.translate(inFoldBottomLeftX, inFoldBottomLeftY);
			coverBottomLeft.draw(canvas);
			canvas.restore();
		}
	}
	protected void drawAllCovers(Canvas canvas){
		drawThreeCovers(canvas);
		if(coverBottomRight != null){
			canvas.save();
			// The bottom-right cover slides right to viewWidth during the in-fold animation; this
			// clip limits it to the area from its grid slot to the grid's right inset, so it
			// vanishes as it leaves the grid.
			canvas.clipRect(coverInsetLeft + paddingLeft + coverWidth + gapX, paddingTop 
					+ coverTopOffset + coverHeight + gapY, viewWidth - paddingRight - coverInsetRight, viewHeight);
			canvas.translate(inFoldBottomRightX, inFoldBottomRightY);
			coverBottomRight.draw(canvas);
			canvas.restore();
		}
	}
	
	/**
	 * Takes only the width from the spec and derives the height itself. The full computation runs
	 * for the first instance measured with a positive width; later measures of any instance reuse
	 * the static sizes and recompute only the values that depend on topMargin.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = 0;
		if (measureWidth > 0 && contentBottom == -1) {
			//只在第一次时计算尺寸
			folderWidth = measureWidth - paddingLeft - paddingRight;
			
			// Folder keeps a 3:4 width-to-height ratio; a width of 300 gives a height of 400.
			folderHeight = folderWidth * 4 / 3;
			
			// Two covers, one gap and both insets fill the folder width. Example: folderWidth 300,
			// insets 18 each and gapX 15 give (300 − 36 − 15) >> 1 = 124, and coverHeight = 124 ×
			// 4 / 3 = 165.
			coverWidth = (folderWidth - coverInsetLeft - coverInsetRight - gapX) >> 1;
			coverHeight = coverWidth *4 / 3;
			// Centres the two cover rows vertically. Example: (400 − 2 × 165 − 15) >> 1 = 27.
			coverTopOffset = (folderHeight - (coverHeight << 1) - gapY) >> 1;
	
			coverTopOffsetCopy = coverTopOffset;
			translateY = topMargin;
			// Vertical centre of the folder in view coordinates, including the top margin.
			folderCenterY = topMargin + paddingTop + (folderHeight >> 1);
			savedCenterY = folderCenterY;
			viewCenterX = measureWidth >> 1;
	
			coverScaleRatio = (float)coverWidth / folderWidth;
			viewHeight = folderHeight + paddingTop + paddingBottom + topMargin;
			measureHeight = contentBottom = viewHeight;
			viewWidth = measureWidth;
			bottomToCenterDist = viewHeight - folderCenterY;
			// Horizontal centre of the top-left grid cover; topCoverCenterY below is its vertical
			// centre.
			coverCenterX = paddingLeft + coverInsetLeft + (coverWidth >> 1);
			topCoverCenterY = paddingTop + coverTopOffset + topMargin + (coverHeight >> 1);
			topCoverCenterYSaved = topCoverCenterY;
			touchRect = new Rect(paddingLeft, topMargin + paddingTop, viewWidth - paddingRight, viewHeight - paddingBottom);
		} else {
			//按当前 topMargin 重新计算
			folderCenterY = topMargin + paddingTop + (folderHeight >> 1);
			viewHeight = folderHeight + paddingTop + paddingBottom + topMargin;
			measureHeight = viewHeight;
			bottomToCenterDist = viewHeight - folderCenterY;
			topCoverCenterY = paddingTop + coverTopOffset + topMargin + (coverHeight >> 1);
			touchRect = new Rect(paddingLeft, topMargin + paddingTop, viewWidth - paddingRight, viewHeight - paddingBottom);
		}
		// Laying out again after sizes are known lets covers created before the first measure,
		// when the sizes were -1, take the real ones.
		layoutCovers();
		setMeasuredDimension(measureWidth, measureHeight);
	}
	
	/**
	 * Lays out all of the covers; invoked by onMeasure().
	 */
	protected void layoutCovers(){
		if(coverDrawable != null){
			coverDrawable.layoutCover(0, 0,folderWidth,folderHeight);
		}
		if(coverTopLeft != null){
			coverTopLeft.layoutCover(0, 0,coverWidth,coverHeight);
		}
		if(coverTopRight != null){
			coverTopRight.layoutCover(0, 0,coverWidth,coverHeight);
		}
		
		if(coverBottomLeft != null){
			coverBottomLeft.layoutCover(0, 0,coverWidth,coverHeight);
		}
		
		if(coverBottomRight != null){
			coverBottomRight.layoutCover(0, 0,coverWidth,coverHeight);
		}
		
		// Name strip spans the folder width and is ICON_SIZE tall.
		if(classifyNameDrawable != null){
			classifyNameDrawable.setBounds(0, 0, folderWidth, FolderIconDrawable.ICON_SIZE);
		}
	}
	
	/**
	 * Each start* method reuses one Animation instance; View.startAnimation replaces whatever
	 * animation the view is running, including the cover fade.
	 */
	public void startBookInFoldAnimation(long duration){
		bookInFoldAnimation.setDuration(duration);
		startAnimation(bookInFoldAnimation);
	}
	
	public void startSingleBookAnimation(long duration){
		singleBookAnimation.setDuration(duration);
		startAnimation(singleBookAnimation);
	}
	
	public void startBgRectAnimation(long duration){
		bgRectAnimation.setDuration(duration);
		startAnimation(bgRectAnimation);
	}
	
	/**
	 * 设置对应 item 的封面，并加载封面图片
	 */
	public void setCover(Context context,int i,Bitmap bitmap,String path,boolean need_women,boolean needChapterFlag,boolean haveCover, boolean reserved){
		BookItem2 holder;
		//单本时取第 0 个
		if(i == INDEX_SINGLE){
			holder = getBookItem(0);
		}else{
			holder = getBookItem(i);
		}
		
		if(holder == null){
			return ;
		}
		if (holder.shelfState != null) {
			// sortIndex is copied from the shelf state's state value whenever a shelf state is
			// present.
			holder.sortIndex = holder.shelfState.state;
		}
		holder.localPath = path;
		
		// A bookId of 0 skips both lookups, so such books are neither free-limited nor temp-valid
		// here. A temp-valid book that is not free-limited gets isDirty cleared before its cover
		// is built.
		boolean needFree = holder.bookId != 0 && BookFlagManager.getInstance().isFreeLimited(String.valueOf(holder.bookId));
		boolean temp = holder.bookId != 0 && TempAssetManager.getInstance().isValid(String.valueOf(holder.bookId));
		if(!needFree && temp){
			holder.isDirty = false;
		}
		// Arguments match by position: holder.isDirty lands in is_welfare (price reminder),
		// holder.isLocalBook in is_tts (voice animation), bookId == 0 in isLocalBook, needFree ||
		// temp in needFree, and isChecked in needNew (recommended flag).
		createCover(context, i, holder.bookName, holder.uuid, bitmap, holder.shelfState, needChapterFlag, haveCover, holder.flag, holder.bookType, holder.downloadState , holder.downloadProgress, holder.resourceName, holder.isDirty, holder.isLocalBook, holder.bookId == 0 , needFree || temp, holder.isChecked);
		
		if (holder.isChecked) {
			// Checked books also report an exposure event with their id and name each time a cover
			// is set.
			BookEventReporter.showDiscountBookExpose("" + holder.bookId, holder.bookName);
		}
		//是否有缓存
		loadCoverImage(holder, i);
	}
	
	
	/**
	 * 按书籍路径更新对应封面
	 * @param bookPath
	 * @param coverPath
	 * @return 找到对应书籍时返回 true
	 */
	public boolean updateCoverByPath(String bookPath, String coverPath) {
		// A null or empty path matches nothing.
		if (StringUtil.isEmpty(bookPath))
			return false;

		int itemCount = getItemCount();

		for (int i = 0; i < itemCount; i++) {
			BookItem2 holder = getBookItem(i);
			LOG.I("LOF", "holder.mBookPath:" + holder.uuid + " bookPath:" + bookPath);
			// A view holding exactly one item keeps it in the single cover, so that case maps to
			// INDEX_SINGLE; otherwise the item index is the grid slot.
			final int index = itemCount == 1 ? INDEX_SINGLE : i;
			// Matches on uuid and stops at the first hit; true is returned even when the slot has
			// no drawable yet, because localPath is already updated for the next setCover.
			if (holder.uuid.equals(bookPath)) {
				holder.localPath = coverPath;
				
				BookCoverDrawable coverDrawable = getCoverAt(index);
				if (coverDrawable != null) {
					//更新封面
					Bitmap bitmap = VolleyLoader.getInstance().get(coverPath, folderWidth, folderHeight);
					coverDrawable.setCoverBitmap(bitmap);
					ViewCompat.postInvalidateOnAnimation(this);
				}
				
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Builds a new cover drawable for the slot, replacing any earlier one there; other index
	 * values are ignored. The single cover is full size and not compact, while grid covers are
	 * compact and laid out at coverWidth × coverHeight. Each cover gets this view for its voice
	 * animation.
	 */
	protected void createCover(Context context, int index, String name, String bookPath, Bitmap coverBitmap, BookStatus bookStatus, boolean needChapterFlag,
			boolean haveCover, byte coverFlag , int type, int download_status, int download_progress , String resourceName, boolean is_welfare, boolean is_tts,boolean isLocalBook,boolean needFree, boolean needNew){
		switch (index) {
		case INDEX_SINGLE:
			coverDrawable = new BookCoverDrawable(context, name, bookPath, coverBitmap, bookStatus, needChapterFlag,
					haveCover, coverFlag, type, download_status, download_progress, resourceName, isLocalBook);
			coverDrawable.setCompact(false);
			coverDrawable.setLimitFree(needFree);
			coverDrawable.setPriceRemind(is_welfare);
			coverDrawable.setRecommended(needNew);
			coverDrawable.layoutCover(0, 0,folderWidth,folderHeight);
			coverDrawable.setVoiceAnimation(is_tts,this);
			break;
		case INDEX_TOP_LEFT:
			coverTopLeft = new BookCoverDrawable(context, name, bookPath, coverBitmap, bookStatus, needChapterFlag,
					haveCover, coverFlag, type, download_status, download_progress, resourceName, isLocalBook);
			coverTopLeft.coverWidth = 35;
			coverTopLeft.coverHeight = 48;
			coverTopLeft.setCompact(true);
			coverTopLeft.setLimitFree(needFree);
			coverTopLeft.setPriceRemind(is_welfare);
			coverTopLeft.setRecommended(needNew);
			coverTopLeft.layoutCover(0, 0,coverWidth,coverHeight);
			coverTopLeft.setVoiceAnimation(is_tts, this);
			break;
		case INDEX_TOP_RIGHT:
			coverTopRight = new BookCoverDrawable(context, name, bookPath, coverBitmap, bookStatus, needChapterFlag,
					haveCover, coverFlag, type, download_status, download_progress, resourceName, isLocalBook);
			coverTopRight.coverWidth = 35;
			coverTopRight.coverHeight = 48;
			coverTopRight.setCompact(true);
			coverTopRight.setLimitFree(needFree);
			coverTopRight.setPriceRemind(is_welfare);
			coverTopRight.setRecommended(needNew);
			coverTopRight.layoutCover(0, 0,coverWidth,coverHeight);
			coverTopRight.setVoiceAnimation(is_tts, this);
			break;
		case INDEX_BOTTOM_LEFT:
			coverBottomLeft = new BookCoverDrawable(context, name, bookPath, coverBitmap, bookStatus,needChapterFlag,
					haveCover, coverFlag, type, download_status, download_progress, resourceName, isLocalBook);
			coverBottomLeft.coverWidth = 35;
			coverBottomLeft.coverHeight = 48;
			coverBottomLeft.setCompact(true);
			coverBottomLeft.setLimitFree(needFree);
			coverBottomLeft.setPriceRemind(is_welfare);
			coverBottomLeft.setRecommended(needNew);
			coverBottomLeft.layoutCover(0, 0,coverWidth,coverHeight);
			coverBottomLeft.setVoiceAnimation(is_tts, this);
			break;
		case INDEX_BOTTOM_RIGHT:
			coverBottomRight = new BookCoverDrawable(
					context, name, bookPath, coverBitmap, bookStatus,needChapterFlag,
					haveCover, coverFlag, type, download_status, download_progress, resourceName, isLocalBook);
			coverBottomRight.coverWidth = 35;
			coverBottomRight.coverHeight = 48;
			coverBottomRight.setCompact(true);
			coverBottomRight.setLimitFree(needFree);
			coverBottomRight.setPriceRemind(is_welfare);
			coverBottomRight.setRecommended(needNew);
			coverBottomRight.layoutCover(0, 0,coverWidth,coverHeight);
			coverBottomRight.setVoiceAnimation(is_tts, this);
			break;

		default:
			break;
		}
	}
	
	protected void loadCoverImage(BookItem2 holder, int i) {
		// With no stored path, the local path is derived from the cover URL, so the cache lookup
		// and the download below share one key.
		if (TextUtils.isEmpty(holder.localPath))
			holder.localPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudBookshelfSync.getCoverUrl(
					holder.bookType, holder.bookId));

		// 类型 13 不加载封面图片，只刷新
		if (holder.bookType == 13) {
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			// A size of -1 means the view has not been measured yet, so 0 is passed instead.
			Bitmap bm = VolleyLoader.getInstance().getCachedBitmap(holder.localPath, folderWidth == -1 ? 0 : folderWidth,
					folderHeight == -1 ? 0 : folderHeight);

			// A cache hit is shown at once without fading; a miss falls through to the network
			// request.
			if (!BitmapUtil2.isInvalid(bm)) {
				setCoverBitmap(i, bm, false);
			} else {
				requestCoverImage(holder, i);
			}
		}
	}
	
	protected void requestCoverImage(final BookItem2 holder, final int i) {
		VolleyLoader.getInstance().get(this, CloudBookshelfSync.getCoverUrl(holder.bookType, holder.bookId),
				holder.localPath, new ImageListener() {
					{
						if (Boolean.FALSE) {
							System.out.println(Predicate.class);
						}
					}

					@Override
					public void onResponse(final ImageContainer response, boolean isImmediate) {
						if (BitmapUtil2.isInvalid(response.mBitmap))
							return;
						BookItem2 holderNext;
						// The response can arrive after the view holds other books, so the current
						// item for this slot is read again and the bitmap applied only if its
						// localPath still equals the response's cache key.
						if (i == INDEX_SINGLE) {
							holderNext = getBookItem(0);
						} else {
							holderNext = getBookItem(i);
						}
						if (response != null && response.mCacheKey != null && holderNext != null && response.mCacheKey.equals(holderNext.localPath)) {
							if (!BitmapUtil2.isInvalid(response.mBitmap)) {
								// Network results fade in, unlike cache hits.
								setCoverBitmap(i, response.mBitmap, true);
							}
						}
					}

					@Override
					public void onErrorResponse(ErrorVolley error) {
					}
				}, folderWidth == -1 ? 0 : folderWidth, folderHeight == -1 ? 0 : folderHeight, i);
	}
	/**
	 * Sets the bitmap on the slot's drawable if one exists, then starts its fade or shows it
	 * fully, and schedules a redraw on the next animation frame.
	 */
	protected void setCoverBitmap(int index, Bitmap bitmap, boolean needAnimation){
		switch (index) {
		case INDEX_SINGLE:
			if (coverDrawable != null) {
				coverDrawable.setCoverBitmap(bitmap);
			}
			break;
		case INDEX_TOP_LEFT:
			if (coverTopLeft != null) {
				coverTopLeft.setCoverBitmap(bitmap);
			}
			break;
		case INDEX_TOP_RIGHT:
			if (coverTopRight != null) {
				coverTopRight.setCoverBitmap(bitmap);
			}
			break;
		case INDEX_BOTTOM_LEFT:
			if (coverBottomLeft != null) {
				coverBottomLeft.setCoverBitmap(bitmap);
			}
			break;
		case INDEX_BOTTOM_RIGHT:
			if (coverBottomRight != null) {
				coverBottomRight.setCoverBitmap(bitmap);
			}
			break;
		default:
			break;
		}
		animateCoverIn(index, needAnimation);
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	/**
	 * Maps view slots to coverDelays entries: INDEX_SINGLE to entry 0, grid slots 0–3 to entries
	 * 1–4. Without animation the cover is made fully opaque at once.
	 */
	private void animateCoverIn(int index, boolean needAnimation){
		switch (index) {
		case INDEX_SINGLE:
			if (coverDrawable != null) {
				if (needAnimation) {
					startCoverAnimation(drawableAnimation, 0);
				} else {
					coverDrawable.alpha = 1.0f;
				}
			}
			break;
		case INDEX_TOP_LEFT:
			if (coverTopLeft != null) {
				if (needAnimation) {
					startCoverAnimation(drawableAnimation, 1);
				} else {
					coverTopLeft.alpha = 1.0f;
				}
			}
			break;
		case INDEX_TOP_RIGHT:
			if (coverTopRight != null) {
				if (needAnimation) {
					startCoverAnimation(drawableAnimation, 2);
				} else {
					coverTopRight.alpha = 1.0f;
				}
			}
			break;
		case INDEX_BOTTOM_LEFT:
			if (coverBottomLeft != null) {
				if (needAnimation) {
					startCoverAnimation(drawableAnimation, 3);
				} else {
					coverBottomLeft.alpha = 1.0f;
				}
			}
			break;
		case INDEX_BOTTOM_RIGHT:
			if (coverBottomRight != null) {
				if (needAnimation) {
					startCoverAnimation(drawableAnimation, 4);
				} else {
					coverBottomRight.alpha = 1.0f;
				}
			}
			break;
		}
	}
	
	/**
	 * Each active cover's alpha is the fade progress plus its offset, capped at 1. Example: offset
	 * 0.4 with progress 0.3 gives 0.7; progress 0.7 gives 1.1, capped to 1.
	 */
	public void setDrawableInterpolatedTime() {
		if (0xffffffff != coverDelays[0] && coverDrawable != null) {
			coverDrawable.alpha = interpolatedTime + coverDelays[0];
			if (coverDrawable.alpha > 1) {
				coverDrawable.alpha = 1;
			}
		}
		if (0xffffffff != coverDelays[1] && coverTopLeft != null) {
			coverTopLeft.alpha = interpolatedTime + coverDelays[1];
			if (coverTopLeft.alpha > 1) {
				coverTopLeft.alpha = 1;
			}
		}
		if (0xffffffff != coverDelays[2] && coverTopRight != null) {
			coverTopRight.alpha = interpolatedTime + coverDelays[2];
			if (coverTopRight.alpha > 1) {
				coverTopRight.alpha = 1;
			}
		}
		if (0xffffffff != coverDelays[3] && coverBottomLeft != null) {
			coverBottomLeft.alpha = interpolatedTime + coverDelays[3];
			if (coverBottomLeft.alpha > 1) {
				coverBottomLeft.alpha = 1;
			}
		}
		if (0xffffffff != coverDelays[4] && coverBottomRight != null) {
			coverBottomRight.alpha = interpolatedTime + coverDelays[4];
			if (coverBottomRight.alpha > 1) {
				coverBottomRight.alpha = 1;
			}
		}
	}
	
	/**
	 * Restarting the shared fade sets progress back to 0, so each active offset first absorbs the
	 * current progress and the new cover gets offset 0. Example: cover A is at progress 0.4 when
	 * cover B arrives; A's offset becomes 0.4, so A continues from 0.4 and reaches 1 at progress
	 * 0.6 while B fades from 0.
	 */
	public void startCoverAnimation(Animation animation, int index) {
		for (int i = 0; i < coverDelays.length; i++) {
			if (0xffffffff != coverDelays[i]) {
				coverDelays[i] += interpolatedTime;
			}
		}
		coverDelays[index] = 0;
		// A view that is not visible starts no fade, but the offsets are still updated and the
		// cover's alpha keeps its current value.
		if (getVisibility() == VISIBLE) {
			super.startAnimation(animation);
		}
	}
	
	/**
	 * 
	 * 
	 * @param listener 动画进度接口监听
	 */
	public void setmIStartViewVisibleListener(ProgressCallback listener) {
		this.startViewVisibleListener = listener;
	}
	
	public void setmITransAnimationListener(StateCallback listener){
		this.transAnimationListener = listener;
	}
	
	public void setIBgAnimationListener(IndexCallback listener){
		this.bgAnimationListener = listener;
	}
	
	/**
	 * The following methods are used to set the start x and y position,
	 * the end x and y position,the start and end scale of all the cover 
	 * animations. These cover animations are all relative to bookFolder.
	 */
	public void setBookInFoldAnimArgs(){
		// Each cover starts in its grid slot and ends in the next one: top-left to top-right,
		// top-right to bottom-left, bottom-left to bottom-right, while bottom-right slides to x =
		// viewWidth, where drawAllCovers clips it away.
		inFoldTopLeftStartX = paddingLeft + coverInsetLeft;
		inFoldTopRightStartX = paddingLeft + coverInsetLeft + coverWidth + gapX;
		inFoldBottomLeftStartX = paddingLeft + coverInsetLeft;
		inFoldBottomRightStartX = paddingLeft + coverInsetLeft + coverWidth + gapX;
		inFoldTopLeftStartY = paddingTop + coverTopOffset;
		inFoldTopRightStartY = paddingTop + coverTopOffset;
		inFoldBottomLeftStartY = paddingTop + coverTopOffset + coverHeight + gapY;
		inFoldBottomRightStartY = paddingTop + coverTopOffset + coverHeight + gapY;
		inFoldTopLeftEndX = inFoldTopRightStartX;
		inFoldTopRightEndX = inFoldBottomLeftStartX;
		inFoldBottomLeftEndX = inFoldBottomRightStartX;
		inFoldBottomRightEndX = viewWidth;
		inFoldTopLeftEndY = inFoldTopRightStartY;
		inFoldTopRightEndY = inFoldBottomLeftStartY;
		inFoldBottomLeftEndY = inFoldBottomRightStartY;
		inFoldBottomRightEndY = inFoldBottomRightStartY;
	}
	
	
	/**
	 * The following methods are used to set the start x and y position,
	 * the end x and y position,the start and end scale and
	 *  background color of the single book animation.
	 */
	public void setSingleBookAnimArgs(){
		// The full-size cover shrinks from the folder's top-left corner to coverScaleRatio and
		// moves to the top-right grid slot.
		singleStartX = paddingLeft;
		singleStartY = paddingTop;
		singleEndX = paddingLeft + coverInsetLeft + coverWidth + gapX;
		singleEndY = paddingTop + coverTopOffset;
		singleStartScale = 1f;
		singleEndScale = coverScaleRatio;
		bgStartColor = colorLight;
		bgEndColor = colorDark;
	}
	
	/**
	 * The following methods are used to set the start x and y position,
	 * the end x and y position,the start and end scale and background 
	 * color of the background rectangle animation.
	 */
	public void setEnlargeBgAnimArgs(){
		// Example: animMargin 10 px moves each edge out by 10, so a 300 × 400 folder rectangle
		// grows to 320 × 420 while the colour goes from light to dark.
		bgStartLeft = paddingLeft;
		bgStartRight = paddingLeft + folderWidth;
		bgStartTop = paddingTop;			//背景在动画中的初始位置
		bgStartBottom = paddingTop + folderHeight;
		bgEndLeft = paddingLeft - animMargin;
		bgEndRight = paddingLeft + folderWidth + animMargin;
		bgEndTop = paddingTop - animMargin;
		bgEndBottom = paddingTop + folderHeight + animMargin;
		bgStartColor = colorLight;
		bgEndColor = colorDark;
	}
	
	/**
	 * Exact reverse of the enlarge values: the rectangle shrinks back to the folder bounds and the
	 * colour goes from dark to light.
	 */
	public void setReduceBgAnimArgs(){
		bgStartLeft = paddingLeft - animMargin;
		bgStartRight = paddingLeft + folderWidth + animMargin;
		bgStartTop = paddingTop - animMargin;
		bgStartBottom = paddingTop + folderHeight + animMargin;
		bgEndLeft = paddingLeft;				//背景框的结束位置
		bgEndRight = paddingLeft + folderWidth;
		bgEndTop = paddingTop;
		bgEndBottom = paddingTop + folderHeight;
		bgStartColor = colorDark;
		bgEndColor = colorLight;
	}
	
	public void setmClassfyNameDrawable(FolderIconDrawable drawable) {
		this.classifyNameDrawable = drawable;
		// The drawable must not be null. If called before the first measure, folderWidth is still
		// -1, and layoutCovers resets these bounds on the next measure.
		drawable.setBounds(0, 0, folderWidth, FolderIconDrawable.ICON_SIZE);
	}
	
	public void setBookCoverDrawableTopLeft(BookCoverDrawable drawable){
		coverTopLeft = drawable;
	}
	
	public void setBookCoverDrawableTopRight(BookCoverDrawable drawable){
		coverTopRight = drawable;
	}
	
	public void setBookCoverDrawableBottomLeft(BookCoverDrawable drawable){
		coverBottomLeft = drawable;
	}
	
	public ImageStatus getImageStatus() {
		return imageStatus;
	}

	public void setOnSelectListener(OnSelectListener l) {
		onSelectListener = l;
	}
	
	/**
	 * Notifies the listener on every call, also when the status does not change.
	 */
	public void setmImageStatus(ImageStatus status) {
		imageStatus = status;
		if (onSelectListener != null) {
			onSelectListener.onImageStatusChanged(status);
		}
	}
	
	/**
	 * Increase or decrease the number of the selected books.
	 */
	public void increaseSelectedCount(){
		selectedBookCount ++;			
	}
	
	/**
	 * Never goes below zero, so extra decreases are absorbed.
	 */
	public void decreaseSelectedCount(){
		selectedBookCount --;		
		if(selectedBookCount < 0){
			selectedBookCount = 0;
		}
	}

	/**
	 * Set the number of the selected books.
	 * @param count the number of the selected books
	 */
	public void setFolderSelectedBookCounts(int count){
		selectedBookCount = count;
	}
	
	public void setFolderName(String name){
		folderName = name;
	}
	
	public String getFolderName(){
		return folderName;
	}
	
	public void setFolderBgAlpha(int alpha){
		folderBgAlpha = alpha;
	}
	
	public BookItem2 getBookItem(int position) {
		// Positions past the end return null instead of throwing; a negative position still throws
		// from ArrayList.get.
		if (bookItems.size() <= position) {
			return null;
		}
		return bookItems.get(position);
	}
	
	public int getItemCount() {
		return bookItems.size();
	}
	
	/**
	 * Controls how many covers drawCoversByCount draws, separately from how many items bookItems
	 * holds.
	 */
	public void setBookCounts(int count) {
		bookCount = count;
	}
	
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}
	
	public BookCoverDrawable getCoverDrawable() {
		return coverDrawable;
	}
	
	public boolean addBookItem(BookItem2 item) {
		// Appends only while below maxBooksInFolder and only if no equal item is present;
		// otherwise returns false.
		if (bookItems.size() < maxBooksInFolder && !bookItems.contains(item)) {
			bookItems.add(item);
			return true;
		}
		
		return false;
	}
	
	public boolean insertBookItem(BookItem2 item) {
		// A full list evicts its last item to make room at the front, unless the item is already
		// present, in which case nothing changes and false is returned. Below capacity the item is
		// put at the front with no duplicate check.
		if (bookItems.size() == maxBooksInFolder && !bookItems.contains(item)) {
			bookItems.remove(maxBooksInFolder-1);
			bookItems.add(0, item);
			return true;
		} else if(bookItems.size() < maxBooksInFolder) {
			bookItems.add(0, item);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears the items, the four grid covers and the animated background and returns to Normal
	 * status; the single cover, name drawable, isFolder, the counts and the fade offsets keep
	 * their values.
	 */
	public void reset() {
		bookItems.clear();
		coverTopLeft = null;
		coverTopRight = null;
		coverBottomLeft = null;
		coverBottomRight = null;

		bgLeft = 0f;
		bgRight = 0f;
		bgTop = 0f;
		bgBottom = 0f;
		
		bgColor = colorLight;
		bgStartColor = colorLight;
		bgEndColor = colorDark;
		
		isSelectedState = false;
		showBackground = false;
		imageStatus = ImageStatus.Normal;
	}
	
	/**
	 * Marks every fade slot inactive, so setDrawableInterpolatedTime leaves all alphas alone until
	 * startCoverAnimation activates a slot.
	 */
	public void resetInterpolation() {
		for (int i = 0; i < coverDelays.length; i++) {
			coverDelays[i] = 0xffffffff;
		}
		interpolatedTime = 0.0f;
	}
	
	public void refreshOnAnimation(){
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	
	/**
	 * Hook for subclasses; returning true here always adds the bottom shade strip in drawShade.
	 */
	protected boolean shouldDrawBottomShadow() {
		return false;
	}
	
	/**
	 * Goes through every check in setPressed, so the tint changes only for the touched cell of a
	 * grid parent.
	 */
	public void setDrawableColorFilter(boolean pressed) {
		setPressed(pressed);
	}
	
	
	/**
	 * Any change of visibility cancels the running view animation. The cover's colour filter is
	 * always cleared; INVISIBLE stops the cover's voice animation and VISIBLE resumes it, while
	 * GONE does neither.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (getVisibility() != visibility) {
			clearAnimation();
		}
		if (coverDrawable != null) {
			coverDrawable.setColorFilter(null);
			//不可见时停止封面的动画，可见时恢复
			if (INVISIBLE == visibility) {
				coverDrawable.stopVoice();
			} else if (View.VISIBLE == visibility) {
				coverDrawable.resumeVoice();
			}
		}
		super.setVisibility(visibility);
	}
	
	
	/**
	 * Tints only views with a coverDrawable inside an AbsViewGridBookShelf parent. The grid's
	 * touchPosition is an adapter position, so it must equal this view's child index plus
	 * getFirstVisiblePosition; other cells ignore the call. Every early return skips
	 * super.setPressed, so the pressed state changes only together with the tint.
	 */
	@Override
	public void setPressed(boolean pressed) {
		if (getParent() == null || !(getParent() instanceof AbsViewGridBookShelf)) {
			return;
		}
		AbsViewGridBookShelf gridView = (AbsViewGridBookShelf) getParent();
		if (coverDrawable == null) {
			return;
		}
		if (gridView.pressDisabled) {
			coverDrawable.setColorFilter(null);
			return;
		}
		// gridView.touchPosition: touch 时对应的位置
		int child = gridView.touchPosition;
		if (child != (gridView.indexOfChild(this) + gridView.getFirstVisiblePosition())) {
			return;
		}

		if (isPressed() == pressed) {
			return;
		}
		
		if (pressed) {
			initPressedColorFilter();
			coverDrawable.setColorFilter(pressedColorFilter);
		} else {
			coverDrawable.setColorFilter(null);
		}
		// The cover's recommend flag follows the pressed state.
		coverDrawable.setRecommendFlag(pressed);

		super.setPressed(pressed);
		ViewCompat.postInvalidateOnAnimation(this);
	}
	
	protected final void initPressedColorFilter() {
		if (pressedColorFilter != null) {
			return;
		}
		ColorMatrix colorMatrix = new ColorMatrix();
		// 按下时的颜色变换：缩放并加偏移
		float a = 0.8f, b = 0.7f;
		colorMatrix.set(new float[] {
				a, 0, 0, 0, b,
				0, a, 0, 0, b,
				0, 0, a, 0, b,
				0, 0, 0, 1, 0 });
		pressedColorFilter = new ColorMatrixColorFilter(colorMatrix);
	}
	
	
	/**
	 * Needs a measured view, since touchRect stays null until onMeasure runs.
	 */
	protected boolean isTouchInTouchRect(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		return getTouchRect().contains(x, y);
	}
	
	/**
	 * Returns null for any index that is not a known slot, and for a slot with no cover yet.
	 */
	public BookCoverDrawable getCoverAt(int index) {
		BookCoverDrawable coverDrawable = null;
		switch (index) {
		case INDEX_SINGLE:
			coverDrawable = this.coverDrawable;
			break;

		case INDEX_TOP_LEFT:
			coverDrawable = coverTopLeft;
			break;

		case INDEX_TOP_RIGHT:
			coverDrawable = coverTopRight;
			break;

		case INDEX_BOTTOM_LEFT:
			coverDrawable = coverBottomLeft;
			break;

		case INDEX_BOTTOM_RIGHT:
			coverDrawable = coverBottomRight;
			break;

		default:
			break;
		}
		return coverDrawable;
	}
	
	
	/**
	 * Subclasses can override this to shift drawing; here it returns the shared static translateY.
	 */
	protected float getTranslateY() {
		return translateY;
	}

	protected Rect getTouchRect() {
		return touchRect;
	}
	
	/**
	 * Moves all four grid covers one slot onward and animates the background rectangle with them,
	 * with progress shaped by an accelerate-decelerate curve set in initialize.
	 */
	protected class BookInFoldAnimation extends Animation{
		public BookInFoldAnimation(){
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
		
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new Animation.AnimationListener(){
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void onAnimationStart(Animation animation) {
					if(transAnimationListener != null){
						transAnimationListener.onStateChanged(1);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(transAnimationListener != null){
						transAnimationListener.onStateChanged(2);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
			}
			);
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Each coordinate is a straight blend from start to end. Example: top-left X from 18
			// to 157 at progress 0.5 gives 87.5.
			inFoldTopLeftX = inFoldTopLeftStartX + (inFoldTopLeftEndX - inFoldTopLeftStartX) * interpolatedTime;
			inFoldTopRightX = inFoldTopRightStartX + (inFoldTopRightEndX - inFoldTopRightStartX) * interpolatedTime;
			inFoldBottomLeftX = inFoldBottomLeftStartX + (inFoldBottomLeftEndX - inFoldBottomLeftStartX) * interpolatedTime;
			inFoldBottomRightX = inFoldBottomRightStartX + (inFoldBottomRightEndX - inFoldBottomRightStartX) * interpolatedTime;
			inFoldTopLeftY = inFoldTopLeftStartY + (inFoldTopLeftEndY - inFoldTopLeftStartY) * interpolatedTime;
			inFoldTopRightY = inFoldTopRightStartY + (inFoldTopRightEndY - inFoldTopRightStartY) * interpolatedTime;
			inFoldBottomLeftY = inFoldBottomLeftStartY + (inFoldBottomLeftEndY - inFoldBottomLeftStartY) * interpolatedTime;
			inFoldBottomRightY = inFoldBottomRightStartY + (inFoldBottomRightEndY - inFoldBottomRightStartY) * interpolatedTime;
			bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft) * interpolatedTime;
			bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
			bgTop = bgStartTop + (bgEndTop - bgStartTop) * interpolatedTime;
			bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;
			// The colour comes from Util.getColor with the progress and the two end colours set by
			// the set*AnimArgs methods.
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			// Redraws on the next animation frame so onDraw picks up the new positions.
			refreshOnAnimation();
		}
	};
	
	/**
	 * Calculate the interpolation time and relative position of the single 
	 * book animation at the same time.
	 */
	protected class SingleBookAnimation extends Animation{
		public SingleBookAnimation(){
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
		
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new Animation.AnimationListener(){
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void onAnimationStart(Animation animation) {
					if(transAnimationListener != null){
						transAnimationListener.onStateChanged(1);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(transAnimationListener != null){
						transAnimationListener.onStateChanged(2);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
			});
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Position, scale and the background rectangle change together. Example: scale from 1
			// to 0.413 at progress 0.5 gives about 0.707.
			singleX = singleStartX + (singleEndX - singleStartX) * interpolatedTime;
			singleY = singleStartY + (singleEndY - singleStartY) * interpolatedTime;
			singleScale = singleStartScale + (singleEndScale - singleStartScale) * interpolatedTime;
			bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft) * interpolatedTime;
			bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
			bgTop = bgStartTop + (bgEndTop - bgStartTop) * interpolatedTime;
			bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			refreshOnAnimation();
		}
	};
	
	/**
	 * Calculate the interpolation time and relative position of the book background
	 * rectangle enlarging or reducing animation.
	 */
	protected class BgRectAnimation extends Animation {

		public BgRectAnimation() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		/**
		 * Reports start and end to bgAnimationListener as 1 and 2.
		 */
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			setInterpolator(new AccelerateDecelerateInterpolator());
			setAnimationListener(new Animation.AnimationListener() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void onAnimationStart(Animation animation) {
					if (bgAnimationListener != null) {
						bgAnimationListener.onIndexSelected(1);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (bgAnimationListener != null) {
						bgAnimationListener.onIndexSelected(2);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			}

			);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			// Only the background rectangle and its colour change; the covers keep their
			// positions.
			bgLeft = bgStartLeft + (bgEndLeft - bgStartLeft) * interpolatedTime;
			bgRight = bgStartRight + (bgEndRight - bgStartRight) * interpolatedTime;
			bgTop = bgStartTop + (bgEndTop - bgStartTop) * interpolatedTime;
			bgBottom = bgStartBottom + (bgEndBottom - bgStartBottom) * interpolatedTime;
			bgColor = Util.getColor(interpolatedTime, bgStartColor, bgEndColor);
			refreshOnAnimation();
		}

	};
	
	//封面渐显动画
	private class DrawableAnimation extends Animation {

		private DrawableAnimation() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// Duration is fixed at 500 ms each time the view starts the fade; no interpolator is
			// set here, so Animation's default applies.
			setDuration(500);
			setAnimationListener(new AnimationListener() {
				{
					if (Boolean.FALSE) {
						System.out.println(Predicate.class);
					}
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// When the fade ends, every present cover resumes its voice animation.
					resumeCovers();
				}
			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Stores progress in the outer field so startCoverAnimation can fold it into the
			// offsets if another cover arrives mid-fade.
			BookImageView.this.interpolatedTime = interpolatedTime;
			setDrawableInterpolatedTime();
			invalidate();
		}

	};
	
	/**
	 * Resumes the voice animation of every cover that exists; called at the end of each fade.
	 */
	private void resumeCovers() {
		if (coverDrawable != null) {
			coverDrawable.resumeVoice();
		}
		if (coverBottomLeft != null) {
			coverBottomLeft.resumeVoice();
		}
		if (coverBottomRight != null) {
			coverBottomRight.resumeVoice();
		}
		if (coverTopLeft != null) {
			coverTopLeft.resumeVoice();
		}
		if (coverTopRight != null) {
			coverTopRight.resumeVoice();
		}
	}
	
	/**
	 * Pauses the voice animation of every cover that exists; the end of the next fade resumes
	 * them.
	 */
	public void pauseCovers() {
		if (coverDrawable != null) {
			coverDrawable.pauseVoice();
		}
		if (coverBottomLeft != null) {
			coverBottomLeft.pauseVoice();
		}
		if (coverBottomRight != null) {
			coverBottomRight.pauseVoice();
		}
		if (coverTopLeft != null) {
			coverTopLeft.pauseVoice();
		}
		if (coverTopRight != null) {
			coverTopRight.pauseVoice();
		}
	}
}
