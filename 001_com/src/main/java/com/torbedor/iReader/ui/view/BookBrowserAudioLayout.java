/*
 * Shows an audio book as a dark rounded card: a cover with a voice badge, title, author and
 * narrator lines, and a right-hand pill button whose content follows playback. Every display
 * change goes through updateState, which keeps the state field and isShowing in step and switches
 * the button between a spinning loading icon, a RecVoiceDrawable wave and a text label. setData,
 * tryPlay, pausePlayback and visibility changes drive it from the caller's side. PlayStateListener
 * receives PluginRely playback events, drops those for other books and posts the update through
 * APP.getCurrHandler(). The listener is added at construction and on each attach, and removed on
 * detach.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.evnelix.RecVoiceDrawable;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.AudioBookBean;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;

import message.center.MessageViewHelper;

public class BookBrowserAudioLayout extends RelativeLayout {

	/**
	 * Only updateState assigns state. LOADING and PLAYING set isShowing true, and IDLE sets it
	 * false.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_PLAYING = 2;
	private int state;

	private AnimImageView cover;
	private TextView titleView;
	private TextView authorView;
	private TextView narratorView;
	private LinearLayout playBtn;
	private TextView playBtnText;

	private RecVoiceDrawable mRecVoiceDrawable;
	private View voiceView;
	private ImageView curWaitView;
	private PlayStateListener mState;
	private ValueAnimator animator;
	private AudioBookBean data;
	/**
	 * True while the button shows LOADING or PLAYING. isPlaying reports this flag rather than
	 * asking the player.
	 */
	private boolean isShowing;
	private static int ANIM_DURATION = 800;

	private static final int UNUSED_MARGIN = 26;
	/**
	 * The cover size is in pixels via the Util helpers. The height-to-width ratio is handed to
	 * cover.setHWRatio, and the same size is passed when loading the image.
	 */
	private static final int BOOK_COVER_WIDTH = Util.dipToPixel2( 47 );
	private static final int BOOK_COVER_HEIGHT = (int) Util.dipToPixel4( 62.67f );
	private static final int SMALL_MARGIN = Util.dipToPixel2( 2 );
	private static final int ICON_PADDING = Util.dipToPixel2( 3 );
	private static final int MEDIUM_MARGIN = Util.dipToPixel2( 7 );
	private static final int VOICE_ICON_SIZE = Util.dipToPixel2( 16 );
	private static final int VOICE_CURRENT_WAITING_SIZE = Util.dipToPixel2( 18 );
	private static final int LAYOUT_HEIGHT = Util.dipToPixel2( 24 );
	/**
	 * This is the play button's width. Title and author use it as their right margin, so their
	 * text ends before the button pinned to the parent's right edge.
	 */
	private static final int LAYOUT_WIDTH = Util.dipToPixel2( 67 );
	private static final String AUDITION_TEXT = "免费试听";
	private static final String PLAYING_TEXT = "播放中";
	private static final String CONTINUE_TEXT = "继续播放";

	public BookBrowserAudioLayout(Context context) {
		this( context, null );
		if ( Boolean.FALSE ) {
			System.out.println( Predicate.class );
		}
	}

	public BookBrowserAudioLayout(Context context, @Nullable AttributeSet attrs) {
		this( context, attrs, 0 );
		if ( Boolean.FALSE ) {
			System.out.println( Predicate.class );
		}
	}

	public BookBrowserAudioLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super( context, attrs, defStyleAttr );
		initViews( context );
		if ( Boolean.FALSE ) {
			System.out.println( Predicate.class );
		}
	}

	private void initViews(Context context) {
		setBackgroundDrawable( createBackground( context ) );
		int paddingLeft = Util.dipToPixel2( context, 12 );
		setPadding( paddingLeft, paddingLeft, paddingLeft, paddingLeft );

		cover = new AnimImageView( context );
		cover.setDefBitmap( R.drawable.img_book_cover_default );
		cover.setId( R.id.book_cover_iv );
		LayoutParams coverParams = new LayoutParams( BOOK_COVER_WIDTH, BOOK_COVER_HEIGHT );
		coverParams.rightMargin = Util.dipToPixel2( 8 );
		cover.setLayoutParams( coverParams );
		cover.setHWRatio( 1.0f * BOOK_COVER_HEIGHT / BOOK_COVER_WIDTH );
		addView( cover );

		ImageView recImg = new ImageView( context );
		recImg.setImageResource( R.drawable.cover_voice );
		LayoutParams recImgParams = new LayoutParams( VOICE_ICON_SIZE, VOICE_ICON_SIZE );
		// The badge aligns its bottom with the cover and has no horizontal rule, so it overlaps
		// the cover's bottom-left corner, inset by SMALL_MARGIN.
		recImgParams.addRule( ALIGN_BOTTOM, cover.getId() );
		recImgParams.leftMargin = SMALL_MARGIN;
		recImgParams.bottomMargin = SMALL_MARGIN;
		recImg.setLayoutParams( recImgParams );
		addView( recImg );

		titleView = new TextView( context );
		titleView.setId( R.id.tv_title );
		LayoutParams titleParams = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		titleParams.rightMargin = LAYOUT_WIDTH;
		titleParams.addRule( RIGHT_OF, cover.getId() );
		titleParams.topMargin = Util.dipToPixel2( 2 );
		titleView.setLayoutParams( titleParams );
		titleView.setTextColor( 0xfffcfcfc );
		titleView.setTypeface( Typeface.DEFAULT_BOLD );
		titleView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 14 );
		titleView.setMaxLines( 1 );
		titleView.setEllipsize( TextUtils.TruncateAt.END );
		titleView.setIncludeFontPadding( false );
		addView( titleView );

		authorView = new TextView( context );
		// authorView needs an id because narratorView is placed BELOW it, just as authorView is
		// placed below titleView's id.
		authorView.setId( R.id.id_book_author );
		LayoutParams authorParams = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		authorParams.addRule( RIGHT_OF, cover.getId() );
		authorParams.addRule( BELOW, titleView.getId() );
		authorParams.rightMargin = LAYOUT_WIDTH;
		authorParams.topMargin = MEDIUM_MARGIN;
		authorView.setLayoutParams( authorParams );
		authorView.setTextColor( 0xa5fcfcfc );
		authorView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 13 );
		authorView.setMaxLines( 1 );
		authorView.setEllipsize( TextUtils.TruncateAt.END );
		authorView.setIncludeFontPadding( false );
		addView( authorView );

		narratorView = new TextView( context );
		LayoutParams narratorParams = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		narratorParams.addRule( RIGHT_OF, cover.getId() );
		narratorParams.addRule( BELOW, authorView.getId() );
		narratorParams.topMargin = MEDIUM_MARGIN;
		narratorView.setLayoutParams( narratorParams );
		narratorView.setTextColor( 0xa5fcfcfc );
		narratorView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 13 );
		narratorView.setMaxLines( 1 );
		narratorView.setEllipsize( TextUtils.TruncateAt.END );
		narratorView.setIncludeFontPadding( false );
		addView( narratorView );

		playBtn = createPlayButton( context );
		addView( playBtn );

		mState = new PlayStateListener();
		// The listener stays registered until onDetachedFromWindow removes it; onAttachedToWindow
		// registers it again.
		PluginRely.addPlayStateCallback( mState );
	}

	/**
	 * The pill's children run left to right: loading icon, wave view, label. After any updateState
	 * call, at most one of the first two is visible.
	 */
	private LinearLayout createPlayButton(Context context) {
		LinearLayout playBtn = new LinearLayout( context );
		LayoutParams layoutParams = new LayoutParams( LAYOUT_WIDTH, LAYOUT_HEIGHT );
		layoutParams.addRule( ALIGN_PARENT_RIGHT );
		layoutParams.addRule( CENTER_VERTICAL );
		playBtn.setLayoutParams( layoutParams );
		playBtn.setGravity( Gravity.CENTER );
		playBtn.setBackgroundDrawable( createButtonBackground( context ) );
		playBtn.setOrientation( LinearLayout.HORIZONTAL );

		curWaitView = new ImageView( context );
		curWaitView.setLayoutParams( new LinearLayout.LayoutParams( VOICE_CURRENT_WAITING_SIZE, VOICE_CURRENT_WAITING_SIZE ) );
		curWaitView.setPadding( ICON_PADDING, ICON_PADDING, ICON_PADDING, ICON_PADDING );
		curWaitView.setImageResource( R.drawable.voice_control_loading_white );
		curWaitView.setVisibility( GONE );
		playBtn.addView( curWaitView );

		voiceView = new View( context );
		mRecVoiceDrawable = new RecVoiceDrawable( voiceView, 0 );
		// Static mode holds until updateState calls start() for PLAYING. stop() is called for
		// LOADING, IDLE, hiding and detaching.
		mRecVoiceDrawable.setStaticMode( true );
		voiceView.setBackgroundDrawable( mRecVoiceDrawable );
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams( VOICE_CURRENT_WAITING_SIZE, VOICE_CURRENT_WAITING_SIZE );
		voiceView.setLayoutParams( lParams );
		voiceView.setTranslationX( -Util.dipToPixel2( 1 ) );
		playBtn.addView( voiceView );

		playBtnText = new TextView( context );
		playBtnText.setTextColor( 0xfffcfcfc );
		playBtnText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 12 );
		playBtnText.setMaxLines( 1 );
		playBtnText.setIncludeFontPadding( false );
		playBtn.addView( playBtnText );
		Util.setContentDesc( playBtn, "BookBrowserAuditionButton" );
		return playBtn;
	}

	private Drawable createBackground(Context context) {
		GradientDrawable background = new GradientDrawable();
		background.setShape( GradientDrawable.RECTANGLE );
		background.setStroke( Util.dipToPixel2( 1 ), 0x21fcfcfc );
		background.setColor( 0xd8000000 );
		background.setCornerRadius( Util.dipToPixel2( context, 4 ) );
		return background;
	}

	private Drawable createButtonBackground(Context context) {
		GradientDrawable background = new GradientDrawable();
		background.setShape( GradientDrawable.RECTANGLE );
		background.setCornerRadius( Util.dipToPixel2( 12 ) );
		background.setColor( 0xffe8554d );
		return background;
	}

	/**
	 * Fills the cover and texts, then picks the button state. It is PLAYING when data reports it
	 * is playing. Otherwise it is IDLE, showing CONTINUE_TEXT if a chapter is cached and
	 * AUDITION_TEXT if not. An empty bookId returns before updateState, leaving the button as it
	 * was.
	 */
	public void setData(AudioBookBean audioBook) {
		this.data = audioBook;
		MessageViewHelper.loadAnimImage( cover, audioBook.picUrl, BOOK_COVER_WIDTH, BOOK_COVER_HEIGHT );
		titleView.setText( audioBook.bookName );
		authorView.setText( audioBook.player );
		narratorView.setText( audioBook.pv );
		if ( TextUtils.isEmpty( data.bookId ) ) {
			return;
		}
		if ( data.isCurrentlyPlaying() ) {
			updateState( STATE_PLAYING, true );
		} else {
			updateState( STATE_IDLE, audioBook.hasCachedChapter() );
		}
	}

	/**
	 * Reports isShowing, so a button still in LOADING already counts as playing.
	 */
	public boolean isPlaying() {
		return isShowing;
	}

	/**
	 * Re-applies the stored state with a fresh cached-chapter check. data must be set, which
	 * onVisibilityChanged ensures before calling. Re-applying LOADING restarts a cancelled
	 * spinner.
	 */
	public void refreshState() {
		boolean canContinue = data.hasCachedChapter();
		updateState( state, canContinue );
	}

	/**
	 * @return false if play failed, return true if play succeeded
	 */
	public boolean tryPlay(final ReadFeePresenter mFeePresenter) {
		// With no book, this returns false without touching the button.
		if ( data == null || TextUtils.isEmpty( data.bookId ) ) {
			return false;
		}
		// Integer.valueOf throws NumberFormatException for a non-numeric bookId, and it is not
		// caught here.
		int mBookId = Integer.valueOf( data.bookId );
		if ( ! ( mBookId > 0 ) ) {
			return false;
		}
		// The spinner shows before the last-play lookup. If the lookup yields no chapter, the
		// branch below falls back to IDLE.
		updateState( STATE_LOADING, false );
		int mChapterId;
		String mChapterName;
		Bundle mInfo = PluginRely.getLastPlayTasker( mBookId );
		// getInt returns -1 when the bundle lacks mChapterId, so an empty bundle counts as no
		// playable chapter. mChapterId is assigned only when mInfo is non-null, and the else
		// branch returns, so it is always set before play.
		if ( mInfo != null && ( mChapterId = mInfo.getInt( "mChapterId", -1 ) ) != -1 ) {
			mChapterName = mInfo.getString( "mChapterName" );
		} else {
			updateState( STATE_IDLE, data.hasCachedChapter() );
			return false;
		}
		// After returning true the button stays LOADING. Later changes come from PlayStateListener
		// callbacks or pausePlayback.
		PluginRely.play( mBookId, data.bookName, mChapterId, mChapterName, data.audioType );
		mFeePresenter.playChapterAudio( data, false );
		return true;
	}

	private void updateState(int state, boolean canContinue) {
		// state is stored before the null check, so with no data only the field changes and the
		// views keep their look.
		this.state = state;
		if ( data == null ) {
			return;
		}
		if ( STATE_LOADING == state ) {
			voiceView.setVisibility( GONE );
			mRecVoiceDrawable.stop();
			curWaitView.setVisibility( VISIBLE );
			startAnimation();
			playBtnText.setText( PLAYING_TEXT );
			// Both busy states shift the label left by SMALL_MARGIN, and IDLE resets the shift to
			// 0.
			playBtnText.setTranslationX( -SMALL_MARGIN );
			isShowing = true;
		} else if ( STATE_PLAYING == state ) {
			stopAnimation();
			voiceView.setVisibility( VISIBLE );
			mRecVoiceDrawable.start();
			playBtnText.setText( PLAYING_TEXT );
			playBtnText.setTranslationX( -SMALL_MARGIN );
			isShowing = true;
		} else { // STATE_IDLE
			stopAnimation();
			mRecVoiceDrawable.stop();
			voiceView.setVisibility( GONE );
			// canContinue picks CONTINUE_TEXT over AUDITION_TEXT. Callers pass true after a pause,
			// a cancel, a media error or any player state, and pass the cached-chapter check
			// otherwise.
			playBtnText.setText( canContinue ? CONTINUE_TEXT : AUDITION_TEXT );
			playBtnText.setTranslationX( 0 );
			isShowing = false;
		}
	}

	/**
	 * The animator is created once and reused. It runs linearly from 0 to 1 over ANIM_DURATION
	 * (800 ms) and repeats forever. Each frame rotates curWaitView by fraction × 360, so at 200 ms
	 * the icon is at 90 degrees.
	 */
	private void startAnimation() {
		if ( animator == null ) {
			animator = ValueAnimator.ofFloat( 0, 1 );
			animator.setDuration( ANIM_DURATION );
			animator.setInterpolator( new LinearInterpolator() );
			animator.setRepeatMode( ValueAnimator.RESTART );
			animator.setRepeatCount( ValueAnimator.INFINITE );
			animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
				{
					if ( Boolean.FALSE ) {
						System.out.println( Predicate.class );
					}
				}

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if ( curWaitView != null ) {
						float value = animation.getAnimatedFraction();
						curWaitView.setRotation( value * 360 );
					}
				}
			} );
		}

		// Skipping start while running keeps the spin from jumping back to 0 when LOADING is
		// applied again.
		if ( ! animator.isRunning() ) {
			animator.start();
		}

	}

	/**
	 * Hides the loading icon even when no animator was ever created.
	 */
	private void stopAnimation() {
		if ( animator != null ) {
			animator.cancel();
		}
		if ( curWaitView != null ) {
			curWaitView.setVisibility( GONE );
		}
	}

	/**
	 * The IDLE look with CONTINUE_TEXT appears at once, before PluginRely is asked to pause.
	 */
	public void pausePlayback() {
		updateState( STATE_IDLE, true );
		PluginRely.pause();
	}

	/**
	 * Only the wave stops. state and isShowing stay, so a later refreshState restarts the wave
	 * through updateState.
	 */
	public void stopWaveAnimation() {
		mRecVoiceDrawable.stop();
	}

	/**
	 * changedView may be this view or an ancestor. On becoming visible without data, only the
	 * state field is reset, because updateState returns early. With data, the current state is
	 * re-applied. Leaving visibility stops the wave and spinner but keeps state.
	 */
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged( changedView, visibility );
		if ( visibility == VISIBLE ) {
			if ( data == null ) {
				updateState( STATE_IDLE, false );
				return;
			}
			refreshState();
		} else {
			stopWaveAnimation();
			if ( animator != null ) {
				animator.cancel();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// This pairs with the registration in initViews: on the first attach the listener is
		// already added, and after onDetachedFromWindow it is not. Removing first keeps it from
		// being added twice.
		super.onAttachedToWindow();
		if ( mState != null ) {
			PluginRely.removePlayStateCallback( mState );
			PluginRely.addPlayStateCallback( mState );
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering stops playback events reaching a detached view, and onAttachedToWindow
		// registers it again.
		super.onDetachedFromWindow();
		stopWaveAnimation();
		if ( animator != null ) {
			animator.cancel();
		}
		if ( mState != null ) {
			PluginRely.removePlayStateCallback( mState );
		}
	}

	public void setOnPlayBtnClickListener(OnClickListener listener) {
		playBtn.setOnClickListener( listener );
	}

	/**
	 * Each event that carries a book id is compared with data.bookId, and others are dropped. A
	 * matching event posts its updateState call through APP.getCurrHandler() instead of changing
	 * views inside the callback.
	 */
	private class PlayStateListener implements PluginRely.OnPlayStateChangedListener {

		private PlayStateListener() {
			if ( Boolean.FALSE ) {
				System.out.println( Predicate.class );
			}
		}

		@Override
		public void loadPlayTasker(int bookId, int chapterId) {

		}

		@Override
		public void loadPlayTaskerFinish(Bundle info) {

		}

		@Override
		public void loadFeeTasker(Bundle info) {

		}

		/**
		 * A media error or cancel for this book shows IDLE with CONTINUE_TEXT.
		 */
		@Override
		public void onMediaError(int bookId, int chapterId, Exception exception) {
			if ( data == null || TextUtils.isEmpty( data.bookId ) ) {
				return;
			}
			int mBookId = Integer.valueOf( data.bookId );
			if ( bookId != mBookId ) {
				return;
			}

			APP.getCurrHandler().post( new Runnable() {
				{
					if ( Boolean.FALSE ) {
						System.out.println( Predicate.class );
					}
				}

				@Override
				public void run() {
					updateState( STATE_IDLE, true );
				}
			} );
		}

		@Override
		public void cancel(int bookId, int chapterId) {
			if ( data == null || TextUtils.isEmpty( data.bookId ) ) {
				return;
			}

			int mBookId = Integer.valueOf( data.bookId );
			if ( bookId != mBookId ) {
				return;
			}

			APP.getCurrHandler().post( new Runnable() {
				{
					if ( Boolean.FALSE ) {
						System.out.println( Predicate.class );
					}
				}

				@Override
				public void run() {
					updateState( STATE_IDLE, true );
				}
			} );
		}

		@Override
		public void onBufferingProgressChanged(Bundle info, int percent) {

		}

		@Override
		public void onPlayerStateChanged(Bundle info, int playerState) {

			int uiState;
			// Player states 1 and 5 show LOADING, 3 shows PLAYING, and any other value shows IDLE.
			// canContinue is passed as true, so an IDLE here shows CONTINUE_TEXT.
			switch ( playerState ) {
				case 1:
				case 5:
					uiState = STATE_LOADING;
					break;
				case 3:
					uiState = STATE_PLAYING;
					break;
				default:
					uiState = STATE_IDLE;
			}

			if ( info == null || data == null || TextUtils.isEmpty( data.bookId ) ) {
				return;
			}
			// A missing mBookId reads as 0, so the event is dropped unless data.bookId is itself
			// 0.
			int mBookId = info.getInt( "mBookId" );
			if ( mBookId != Integer.valueOf( data.bookId ) ) {
				return;
			}

			APP.getCurrHandler().post( new Runnable() {
				{
					if ( Boolean.FALSE ) {
						System.out.println( Predicate.class );
					}
				}

				@Override
				public void run() {
					updateState( uiState, true );
				}
			} );
		}

		@Override
		public void onMediaParepared(Bundle info, int bookTaskerType) {

		}

		@Override
		public void onPlayPositionChanged(Bundle info, int playerPosition) {

		}
	}
}
