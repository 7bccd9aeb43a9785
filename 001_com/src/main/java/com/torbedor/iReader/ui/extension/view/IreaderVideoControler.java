/*
 * Video control bar that inflates book_video_controler_layout into itself and keeps references to
 * its children. It has setters for the played and total time labels, the seek bar's progress and
 * listener, and a full-screen flag. The flag shows or hides the seek row and swaps the full-screen
 * button's icon. The play and full-screen buttons and the seek bar are public so callers can
 * attach their own listeners.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

public class IreaderVideoControler extends LinearLayout {

	private TextView durationText = null;
	public ImageView videoPlayButton = null;
	public ImageView videoFixButton = null;
	public SeekBar videoSeekbar = null;
	private TextView playedText = null;
	private View seekLayout = null;
	/**
	 * Starts false, but the constructors do not call setIsFull, so the layout's own visibility and
	 * icon hold until the first call.
	 */
	private boolean isFull = false;

	public IreaderVideoControler(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public IreaderVideoControler(Context context) {
		super(context);
		initViews(context);
	}

	public IreaderVideoControler(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children straight to this layout. The
		// lookups below must run after it, and the setters use their results without null checks,
		// so the layout must contain every id.
		inflater.inflate(R.layout.book_video_controler_layout,this);
		durationText = (TextView) findViewById(R.id.book_video_controler_duration_time);
		playedText = (TextView) findViewById(R.id.book_video_controler_played_time);
		videoFixButton = (ImageView) findViewById(R.id.book_video_controler_full);
		videoSeekbar = (SeekBar) findViewById(R.id.book_video_controler_seekbar);
		videoPlayButton = (ImageView) findViewById(R.id.book_video_controler_play);
		seekLayout = findViewById(R.id.book_video_seek_layout);
	}

	public void setPlayedTime(String time) {
		playedText.setText(time);
	}

	public void setDurationTime(String time) {
		durationText.setText(time);
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		videoSeekbar.setOnSeekBarChangeListener(listener);
	}

	public void setProgress(int progress) {
		// SeekBar clamps the value to the range from 0 to its max.
		videoSeekbar.setProgress(progress);
	}
	
	public void setIsFull(boolean full) {
		isFull = full;
		// In full mode the seek row is shown and the button gets the "min" icon. Otherwise the row
		// is GONE, so it takes no space, and the button gets the "max" icon.
		if(full) {
			seekLayout.setVisibility(View.VISIBLE);
			videoFixButton.setImageResource(R.drawable.book_video_controler_min);
		}else {
			seekLayout.setVisibility(View.GONE);
			videoFixButton.setImageResource(R.drawable.book_video_controler_max);
		}
	}
	
	public boolean getIsFull() {
		return isFull;
	}
}
