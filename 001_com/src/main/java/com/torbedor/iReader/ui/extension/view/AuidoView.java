/*
 * Compound view that inflates the audio control layout and exposes its play and stop TextViews as
 * public fields. The play button starts out showing the pause drawable.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

public class AuidoView extends LinearLayout {

	public TextView mPlayView;
	public TextView mStopView;

	public AuidoView(Context context) {
		super(context);
		init(context);
	}

	public AuidoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both constructors call this, so the child views exist right after construction.
	 */
	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.book_view_audio_layout, this);
		mPlayView = (TextView) findViewById(R.id.book_view_audio_play);
		mPlayView.setBackgroundResource(R.drawable.book_view_audio_pause);
		mStopView = (TextView) findViewById(R.id.book_view_audio_stop);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
