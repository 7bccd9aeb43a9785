/*
 * Full-screen activity that shows the text passed in the launching Intent's "content" extra under
 * a themed title bar. onCreate sets the window flags, inflates the layout, fills the views and
 * then wires the buttons. The top-left area and the scan button both just finish the activity.
 * Resource lookups go to the application's Resources rather than the activity's.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdplatform.barcode.widget.TitleTextView;

public class ResultActivity extends ActivityBase {

	private String content;
	private TextView contentView;
	private Button scanButton;
	private LinearLayout leftButtonLayout;
	private LinearLayout rightButtonLayout;
	private TitleTextView titleView;

	public ResultActivity() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, which is why this step
		// comes ahead of super.onCreate and the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.barcode_result_act);
		
		initViews();
		
		bindListeners();
	}
	
	private void initViews() {
		leftButtonLayout = (LinearLayout) findViewById(R.id.public_top_left);
		rightButtonLayout = (LinearLayout) findViewById(R.id.public_top_right);
		titleView = (TitleTextView) findViewById(R.id.public_top_text_Id);
		
		contentView = (TextView) findViewById(R.id.tv_qr_content);
		scanButton = (Button) findViewById(R.id.btnScan);
		
		// If there is no Intent or no "content" extra, content stays null, and setText(null) shows
		// empty text.
		Intent intent = getIntent();
		if(intent != null){
			content = intent.getStringExtra("content");
		}
		
		contentView.setText(content);
		
		titleView.setText(APP.getString(R.string.barcode_title_text));
		
		// INVISIBLE keeps the right slot's space in the layout, so the title does not shift.
		rightButtonLayout.setVisibility(View.INVISIBLE);
	}
	
	private void bindListeners(){
		
		leftButtonLayout.setOnClickListener(new View.OnClickListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		scanButton.setOnClickListener(new View.OnClickListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Any lookup made through this activity's getResources is answered by the application's
	 * Resources object.
	 */
	@Override
	public Resources getResources() {
		return IreaderApplication.getInstance().getResources();
	}
}
