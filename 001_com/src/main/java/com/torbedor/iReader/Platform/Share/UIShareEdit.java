/*
 * Shows a full-screen dialog for writing a note before sharing. The constructor inflates
 * share_edit and wires a watcher that copies the note into a preview. onCreate, run on the first
 * show(), fills the title, summary, content, cover, book name and initial note from a Bundle
 * shaped like initBundle's output. Choosing button index 0 dismisses the dialog and, when
 * ScreenImage is true, saves the preview frame to a cache file. It then passes the note and that
 * path (empty otherwise) to IShareEdit.onEdit. The return icon dismisses and calls Share.recycle()
 * without calling onEdit.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.GroupButtonUnSelected;
import com.torbedor.iReader.ui.extension.view.ZYTitleBar;
import com.torbedor.iReader.ui.extension.view.listener.OnCompoundChangeListener;

public class UIShareEdit extends Dialog
{
	// 当前Activity
	private Activity activity;
	private ZYTitleBar titleBar;
	/**
	 * Set in the constructor and applied in show() only when nonzero.
	 */
	private int animStyle;
	private int gravity;
	private EditText noteEdit;
	private TextView speakText;
	private TextView noteText;
	private TextView contentText;
	private TextView summaryText;
	private TextView bookNameText;
	private IShareEdit editListener;
	/**
	 * Index of the initially selected button, passed to buttonGroup.show in onCreate.
	 */
	private int selection;
	private ImageView contentImage;
	private ImageView bookImage;
	private GroupButtonUnSelected buttonGroup;
	private FrameLayout scrollLayout;
	private LinearLayout summaryLayout;
	
	/**
	 * Read through the getters below. It is expected to hold the keys written by initBundle.
	 */
	private Bundle bundle;
	
	/**
	 * Every button choice dismisses the dialog, but only index 0 reaches onEdit.
	 */
	private OnCompoundChangeListener compoundListener = new OnCompoundChangeListener()
	{
		@Override
		public void onCompoundChange(View layout, CharSequence info, int index, Object obj)
		{
			dismiss();
			String filePath = "";
			switch (index)
			{
			case 0:
				// Without ScreenImage, filePath stays "" and onEdit receives an empty path. With
				// it, the file is named by this dialog's hashCode, with no extension.
				if(getScreenImage(bundle)){
					filePath = PATH.getCacheDir() + "screen_" + hashCode();
					BitmapUtil2.saveBitmap(captureView(scrollLayout,scrollLayout.getWidth(),scrollLayout.getHeight()), filePath);
				}
				editListener.onEdit(noteEdit.getText().toString(), filePath);
				break;
			}
		}
	};

	/**
	 * Views are built here, not in onCreate, so setIconSummaryText can be called before show().
	 */
	public UIShareEdit(Activity activity, int selection, IShareEdit editListener,Bundle bundle)
	{
		super(activity, R.style.DialogYesDimEnabled);
		this.activity = activity;
		animStyle = R.style.Animation_menuAnim;
		gravity = Gravity.BOTTOM;
		this.selection = selection;
		this.editListener = editListener;
		this.bundle = bundle;
		initViews(this.activity);
	}

	private void initViews(Context context)
	{
		// Inflated without a parent. Every view reference is looked up once here for onCreate and
		// the listeners.
		ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.share_edit, null);
		setContentView(layout);
		buttonGroup = (GroupButtonUnSelected) layout.findViewById(R.id.buttom_unselected);
		noteEdit = (EditText) layout.findViewById(R.id.share_edit_note);
		contentText = (TextView) layout.findViewById(R.id.share_edit_content);
		summaryText = (TextView) layout.findViewById(R.id.share_edit_summary);
		titleBar = (ZYTitleBar) layout.findViewById(R.id.share_titleBar);
		bookNameText = (TextView) layout.findViewById(R.id.share_out_bookName);
		bookImage = (ImageView) layout.findViewById(R.id.share_out_image);
		contentImage = (ImageView) layout.findViewById(R.id.share_out_Content_Image);
		scrollLayout = (FrameLayout) layout.findViewById(R.id.share_out_scroll);
		summaryLayout = (LinearLayout) layout.findViewById(R.id.edit_layout_summary);
		speakText = (TextView) layout.findViewById(R.id.share_speak_tv);
		noteText = (TextView) layout.findViewById(R.id.share_note_tv);
		
		noteEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The speakText container is made visible on the first non-empty note and is not
				// hidden again when the note is cleared.
				String noteString = noteEdit.getText().toString();
				// A non-empty note updates the preview. Clearing the input clears it.
				if(!StringUtil.isEmpty(noteString)){
					((View) speakText.getParent()).setVisibility(View.VISIBLE);
					speakText.setText(noteString);
				}else{
					speakText.setText("");
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The group is styled, then given its initial selection. The change listener is attached
		// only after that.
		buttonGroup.setColorRight(R.color.color_common_text_secondary);
		buttonGroup.setColorLeft(R.color.white);
		buttonGroup.setBackgroundID(R.drawable.select_btn_selector, R.drawable.share_left_selector, R.drawable.share_left_selector);
		buttonGroup.show(selection, true);
		buttonGroup.setCompoundChangeListener(compoundListener);
		
		titleBar.setTitleText(R.string.share_note_remark);
		titleBar.setIcon(R.drawable.online_selector_return_button);
		// All bundle-driven filling runs in one try block. An exception skips the rest without
		// notice, including the return icon's listener, which is attached last.
		try {
			String title = getTitle(bundle);
			String summary = getSummary(bundle);
			String content = getContent(bundle);
			if(!StringUtil.isEmpty(title)){
				titleBar.setTitleText(title);
			}
			// An empty summary hides both the summary row and the note container. Otherwise the
			// summary goes into the row's second child and into noteText.
			if(StringUtil.isEmpty(summary)){
				summaryLayout.setVisibility(View.GONE);
				((View) noteText.getParent()).setVisibility(View.GONE);
			}else{
				((TextView)summaryLayout.getChildAt(1)).setText(summary);
				noteText.setText(summary);
			}
			
			if(StringUtil.isEmpty(content)){
				contentText.setVisibility(View.GONE);
			}else{
				contentText.setText(content);
			}
			
			String imagePath = getImagePath(bundle);
			if(!StringUtil.isEmpty(imagePath)){
				VolleyLoader volleyLoader = VolleyLoader.getInstance();
				// The bitmap is fetched synchronously with 0, 0 size arguments and is used only if
				// BitmapUtil2.isRecycled reports it usable.
				Bitmap bitmap = volleyLoader.get(imagePath, 0, 0);
				if(!BitmapUtil2.isRecycled(bitmap)){
					bookImage.setImageDrawable(new BitmapDrawable(bitmap));
				}
			}
			
			if(!StringUtil.isEmpty(content)){
				// Shifting left by 1 doubles the 10dp side margin. Example: a 1080px display at 3x
				// density gives 1080 − 60 = 1020px.
				int width = DeviceInfor.DisplayWidth(getContext()) - ( Util.dipToPixel(getContext(), 10) << 1);
				// The content text is drawn into a bitmap of that width and shown as the content
				// image.
				Bitmap b = BitmapUtil2.textToBitmap(content, Color.WHITE,activity.getResources().getColor(android.R.color.black) , activity.getResources().getDimensionPixelSize(R.dimen.font_size_large__), Color.WHITE, width);
				contentImage.setImageBitmap(b);
			}
			
			String bookName = getOther(bundle);
			if(!StringUtil.isEmpty(bookName)){
				bookNameText.setText(bookName);
			}
			
			// Prefilling the note fires the text watcher, so the preview updates too. The cursor
			// is put at the end.
			String textString = getEditText(bundle);
			if(!TextUtils.isEmpty(textString)){
				noteEdit.setText(textString);
				noteEdit.setSelection(textString.length());
			}

			titleBar.setIconOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					Share.getInstance().recycle();
				}
			});
		}catch (Exception e) {}
	}
	
	/**
	 * Writes to summaryLayout's first child, so it depends on the child order in share_edit.
	 */
	public void setIconSummaryText(String str){
		((TextView)summaryLayout.getChildAt(0)).setText(str);
	}
	
	@Override
	public void show() {		
		
		// The window fills the screen and sits at the BOTTOM gravity set in the constructor.
		if (!isShowing()) {
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.height = LayoutParams.MATCH_PARENT;
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.gravity = gravity;
			getWindow().setAttributes(layoutParams);

			if (animStyle != 0) {
				getWindow().setWindowAnimations(animStyle);
			}
		}
		
		// Reinstalled on every show(). In the TXT reader, cancelling or dismissing hides the
		// navigation bar again.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		
	setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});

		super.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Forwarded so the activity's onUserInteraction also sees input made inside the dialog.
		notifyUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		notifyUserInteraction();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev)
	{
		notifyUserInteraction();
		return super.dispatchTrackballEvent(ev);
	}

	/**
	 * 通知Activity有用户交互
	 */
	private void notifyUserInteraction()
	{
		activity.onUserInteraction();
	}
	
	/**
	 * Returns null if the bitmap can't be created, for example when a zero width or height makes
	 * createBitmap throw, or when memory runs out. If drawing fails after creation, the blank or
	 * partly drawn bitmap is still returned.
	 */
	private Bitmap captureView(View view, int w, int h)
	{
		Bitmap cacheBitmap = null;
		try
		{
			cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // 按传入的宽高创建位图
			Canvas canvas = new Canvas(cacheBitmap);
			// Lays the view out again at its current bounds, so it has a layout before it is
			// drawn.
			view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			view.draw(canvas); // 把View的内容绘制到Canvas上
		}
		catch (OutOfMemoryError e)
		{
			LOG.e(e);
			System.gc();
		}
		catch (Exception e)
		{
			LOG.e(e);
		}
		return cacheBitmap;
	}
	
	/**
	 * Each getter returns null when its key is missing. initBundle stores "" instead, so bundles
	 * it builds never give null for these keys.
	 */
	public String getTitle(Bundle data){
		return data.getString("Title");
	}
	
	public String getContent(Bundle data){
		return data.getString("Content");
	}
	
	public String getSummary(Bundle data){
		return data.getString("Summary");
	}
	
	public String getOther(Bundle data){
		return data.getString("Other");
	}
	
	public String getEditText(Bundle data){
		return data.getString("EditText");
	}
	
	public String getImagePath(Bundle data){
		return data.getString("ImagePath");
	}
	
	/**
	 * Defaults to false, so a bundle without the flag never triggers a screenshot.
	 */
	public boolean getScreenImage(Bundle data){
		return data.getBoolean("ScreenImage", false);
	}
	
	/**
	 * Null or empty strings are stored as "". otherPath is saved under "Other", which onCreate
	 * shows as the book name.
	 */
	public	static	Bundle	initBundle(String title , String content , String summary  , String imagePath , String otherPath , String editText , boolean screenImage){
		Bundle data = new Bundle();
		data.putString("Title", StringUtil.isEmpty(title) ? "" : title);
		data.putString("Content", StringUtil.isEmpty(content) ? "" : content);
		data.putString("Summary", StringUtil.isEmpty(summary) ? "" : summary);
		data.putString("ImagePath", StringUtil.isEmpty(imagePath) ? "" : imagePath);
		data.putString("Other", StringUtil.isEmpty(otherPath) ? "" : otherPath);
		data.putBoolean("ScreenImage", screenImage);
		data.putString("EditText",TextUtils.isEmpty(editText) ? "" : editText);
		return	data;
	}
	
}
