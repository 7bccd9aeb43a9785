/*
 * Shows a bottom-anchored, full-screen dialog where the reader writes or edits an idea on a
 * passage, with a switch between self-only and public visibility. Settings arrive in a Bundle
 * built by createArguments or createArgumentsWithHint, optionally extended with putBookInfo. Views
 * are inflated in the constructor and filled from that Bundle in onCreate. The editor's submit
 * action reaches submit2, which may route through LoginLauncher.checkAuthAndRun before
 * saveAndDismiss hands text, summary and visibility to OnSaveListener. Closing with changed text
 * asks for confirmation through the host ActivityBase, and the host must forward onResume, onPause
 * and multi-window changes.
 */
package com.torbedor.iReader.idea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;

import java.util.HashMap;

/**
 * 书摘编辑器
 */
public class IdeaEditDialog extends Dialog
{
	private Activity activity;
	private int gravity;
	private int animationRes;
	
	/**
	 * This is read from the read config once, when the class loads, and is the fallback when the
	 * Bundle is null or lacks OnlyForSelf.
	 */
	private static final boolean DEFAULT_ONLY_FOR_SELF = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
	private static final boolean DEFAULT_ONLINE_BOOK = true; // 默认为在线书籍
	private static final String CONTENT_EXTRA = "Content";
	private static final String SUMMARY_EXTRA = "Summary";
	private static final String HINT_EXTRA = "Hint";
	private static final String ONLY_FOR_SELF_EXTRA = "OnlyForSelf";
	private static final String ONLINE_BOOK_EXTRA = "onlineBook";
	private static final String BOOK_ID_EXTRA = "bookID";
	private static final String BOOK_NAME_EXTRA = "bookName";
	/**
	 * This holds the current visibility choice. onCreate overwrites it from the arguments, the
	 * permission row flips it, and offline books or the self-only submit paths force it to true.
	 */
	private boolean onlyForSelf = DEFAULT_ONLY_FOR_SELF;
	private boolean onlineBook = DEFAULT_ONLINE_BOOK;
	
	private OnSaveListener saveListener;
	
	private ImageView closeButton;
	private ImageView permissionIcon;
	private TextView permissionText;
	private ZyEditText editText;
	private RelativeLayout rootLayout;
	private ViewGroup summaryLayout;
	private ViewGroup headLayout;
	private ViewGroup permissionLayout;
	private TextView summaryText;
	private TextView tintText;
	private int grayColor;
	private int blueColor;
	
	private ViewGroup bottomLayout;
	
	private String summary;
	private String hint;
	private String originalContent;
	/**
	 * It is set by submit2 and cleared by every touch that reaches the dialog.
	 */
	public boolean submitted;
	
	private ViewGroup popupLayer;
	private Bundle arguments;
	private ScrollView scrollView;
	private ZyEditorView editorView;
	
	/**
	 * Views are inflated and bound here, before onCreate, so the fields exist once the dialog is
	 * built; the Bundle is read only in onCreate.
	 */
	public IdeaEditDialog(Activity activity, OnSaveListener saveListener, Bundle arguments)
	{
		super(activity, R.style.DialogYesDimEnabled);
		this.activity = activity;
		this.animationRes = R.style.Animation_menuAnim;
		// show() applies it to the window.
		this.gravity = Gravity.BOTTOM;
		this.saveListener = saveListener;
		this.arguments = arguments;
		
		initViews(this.activity);
	}
	
	@SuppressLint("InflateParams")
    private void initViews(Context context)
	{
		// The view is inflated without a parent. The first and third entries of getScreenPadding()
		// become left and right padding, while top and bottom stay 0.
		rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_idea, null);
		rootLayout.setPadding(DisplayUtil.getScreenPadding()[0], 0, DisplayUtil.getScreenPadding()[2], 0);
		setContentView(rootLayout);
		
		closeButton = (ImageView) findViewById(R.id.iv_idea_close);
		tintText = (TextView) findViewById(R.id.tv_content_tint);
		permissionIcon = (ImageView) findViewById(R.id.iv_for_permission);
		editText = (ZyEditText) findViewById(R.id.share_edit_note);
		editorView = (ZyEditorView) findViewById(R.id.zyeditor_view);
		
		permissionText = (TextView) findViewById(R.id.tv_for_permission);
		summaryText = (TextView) findViewById(R.id.tv_edit_summary);
		summaryLayout = (ViewGroup) findViewById(R.id.ll_edit_summary);
		headLayout = (ViewGroup) findViewById(R.id.ll_head);
		permissionLayout = (ViewGroup) findViewById(R.id.ll_for_permission);
		scrollView = (ScrollView) findViewById(R.id.center_layout);
		bottomLayout = (ViewGroup) findViewById(R.id.ll_bottom);
		
		closeButton.setOnClickListener(clickListener);
		permissionLayout.setOnClickListener(clickListener);
		
		// Gray marks the self-only label and blue the public one.
		grayColor = context.getResources().getColor(R.color.color_A6222222);
		blueColor = context.getResources().getColor(R.color.color_FF60a6f8);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getWindow() != null)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The flags are OR-ed in, so flags already on the window stay set.
			lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
			getWindow().setAttributes(lp);
		}
		
		// 切换横竖屏幕调整摘要高度
		summaryText.setMaxLines(ZyEditorHelper.isLandscape() ? 1 : 2);
		
		//初始化编辑器与埋点信息
		editorView.initControlBar(4, editText, 500, tintText, interactListener, true);
		// Book id and name come from putBookInfo and are empty strings when it was not called.
		editorView.initBEvent(getBookId(arguments), getBookName(arguments), 4);
		editorView.setVisibility(View.VISIBLE);
		
		summary = getSummary(arguments);
		if (StringUtil.isEmpty(summary))
		{
			summaryLayout.setVisibility(View.GONE);
		}
		else
		{
			summaryLayout.setVisibility(View.VISIBLE);
			summaryText.setText(summary);
		}
		hint = getHint(arguments); //替换默认文案
		if(!TextUtils.isEmpty(hint)){
			editText.setHint(hint); 
		}
		// close() calls equals on this value, so it must not be null. createArguments always
		// stores non-null content, and a null Bundle yields an empty string.
		originalContent = getContent(arguments);
		if (!TextUtils.isEmpty(originalContent))
		{
			editText.setTextFormated(originalContent);
			// The scroll to the end is posted 400 ms later so that it runs after the formatted
			// text has been laid out.
			scrollView.postDelayed(new Runnable(){
				public void run() 
				{
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 400);
		}
		// onlineBook is read first because updatePermissionView may override onlyForSelf for
		// offline books.
		onlineBook = getOnlineBook(arguments);
		onlyForSelf = getOnlyForSelf(arguments);
		
		updatePermissionView();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through close(), so the popup handling and unsaved-change prompt apply instead
		// of a plain cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Online books show the chosen state and keep the row clickable. Offline books are forced to
	 * self-only and the row is disabled, so clickListener cannot flip them.
	 */
	private void updatePermissionView()
	{
		if (onlineBook)
		{
			if (onlyForSelf)
			{
				permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
				permissionText.setTextColor(grayColor);
				permissionIcon.setImageResource(R.drawable.icon_for_self);
			}
			else
			{
				permissionText.setText(APP.getString(R.string.booklist_detail_for_all));
				permissionText.setTextColor(blueColor);
				permissionIcon.setImageResource(R.drawable.icon_for_all);
			}
		}
		else
		{
			onlyForSelf = true;
			permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
			permissionIcon.setImageResource(R.drawable.icon_for_self);
		}
		permissionLayout.setEnabled(onlineBook);
	}
	
	@Override
	public void show()
	{
		// Size, gravity and animation are applied only while the dialog is not already showing.
		if (!isShowing())
		{
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
			attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
			attributes.gravity = gravity;
			getWindow().setAttributes(attributes);
			
			if (animationRes != 0)
				getWindow().setWindowAnimations(animationRes);
		}
		
		// Both listeners are replaced on every show() call, so any a caller set earlier are lost.
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				// 当阅读页设置全屏后，弹出虚拟导航需去关闭
				if (activity != null && activity instanceof Activity_BookBrowser_TXT)
				{
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				// 当阅读页设置全屏后，弹出虚拟导航需去关闭
				if (activity != null && activity instanceof Activity_BookBrowser_TXT)
				{
					SystemBarUtil.closeNavigationBar(activity);
				}
			}
		});

		try
		{
			// An exception here is logged and not rethrown.
			super.show();
		}
		catch (Exception e)
		{
			LOG.e(e);
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// 隐藏弹出层
			if(popupLayer != null && popupLayer.getVisibility() == View.VISIBLE){
				popupLayer.setVisibility(View.INVISIBLE);
			}
			
			if (v == closeButton)
			{
				IdeaEditDialog.this.close();
			}
			else if (v == permissionLayout)
			{
				// The choice flips, the row is redrawn, and privState is logged with tg 1 for
				// self-only or 0 for public.
				onlyForSelf = !onlyForSelf;
				IdeaEditDialog.this.updatePermissionView();
				HashMap<String, String> map = new HashMap<>();
				map.put("tg", onlyForSelf ? "1" : "0");
				BEvent.event("privState", map);
			}
		}
	};
	
	public interface OnSaveListener
	{
		public void onSave(String content, String summary, boolean onlyForSelf);
	}
	
	/**
	 * idear_complete is logged with tg 1 when the trimmed text is not empty. A self-only idea is
	 * saved at once. Otherwise checkAuthAndRun receives three paths: runnable saves with the
	 * current visibility, runnableForSelf saves as self-only, and phoneNetRunnable saves as
	 * self-only only after confirmation. LoginLauncher decides which path runs.
	 */
	public void submit2()
	{
		submitted = true;
		HashMap<String, String> map = new HashMap<>();
		map.put("tg", editText.getTextFormated().trim().length() > 0 ? "1" : "0");
		map.put("uname", Account.getInstance().getUserName());
		BEvent.event("idear_complete", map);

		if (onlyForSelf)
		{
			saveAndDismiss();
			return;
		}
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				saveAndDismiss();
			}
		};
		
		// 改为仅自己可见后保存
		Runnable runnableForSelf = new Runnable()
		{
			@Override
			public void run()
			{
				onlyForSelf = true;
				saveAndDismiss();
			}
		};
		
		Runnable phoneNetRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				showConfirmDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.dialog_idea_content_phone_net), R.array.alert_btn_d,
				        new Runnable()
				        {
					        @Override
					        public void run()
					        {
						        onlyForSelf = true;
						        saveAndDismiss();
					        }
				        });
			}
		};
		
		LoginLauncher.checkAuthAndRun("idea", runnable, phoneNetRunnable, APP.getString(R.string.dialog_idea_content_login), APP.getString(R.string.dialog_idea_content_phone), editText.getTextFormated().trim(), runnableForSelf);
	}
	
	/**
	 * The dialog is dismissed first, then the trimmed text, the argument summary and the final
	 * visibility are reported; with no listener the text is dropped.
	 */
	private void saveAndDismiss()
	{
		dismiss();
		if (saveListener != null)
		{
			saveListener.onSave(editText.getTextFormated().trim(), summary, onlyForSelf);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		notifyUserInteraction();
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		submitted = false;
		notifyUserInteraction();
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event)
	{
		notifyUserInteraction();
		return super.dispatchTrackballEvent(event);
	}
	
	/**
	 * Input goes to the dialog's own window, so the host activity is told about it explicitly.
	 */
	private void notifyUserInteraction()
	{
		activity.onUserInteraction();
	}
	
	/**
	 * Each getter returns an empty string for a null Bundle. getSummary, getContent and getHint
	 * return null for a missing key, while getBookId and getBookName default to an empty string.
	 */
	public String getSummary(Bundle bundle)
	{
		return bundle == null ? "" : bundle.getString(SUMMARY_EXTRA);
	}
	
	public String getContent(Bundle bundle)
	{
		return bundle == null ? "" : bundle.getString(CONTENT_EXTRA);
	}
	
	public String getHint(Bundle bundle)
	{
		return bundle == null ? "" : bundle.getString(HINT_EXTRA);
	}
	
	public boolean getOnlyForSelf(Bundle bundle)
	{
		return bundle == null ? DEFAULT_ONLY_FOR_SELF : bundle.getBoolean(ONLY_FOR_SELF_EXTRA, DEFAULT_ONLY_FOR_SELF);
	}
	
	public boolean getOnlineBook(Bundle bundle)
	{
		return bundle == null ? DEFAULT_ONLINE_BOOK : bundle.getBoolean(ONLINE_BOOK_EXTRA, DEFAULT_ONLINE_BOOK);
	}
	
	private String getBookId(Bundle bundle)
	{
		return bundle == null ? "" : bundle.getString(BOOK_ID_EXTRA, "");
	}
	
	private String getBookName(Bundle bundle)
	{
		return bundle == null ? "" : bundle.getString(BOOK_NAME_EXTRA, "");
	}
	
	/**
	 * A null Bundle is ignored.
	 */
	public static void putBookInfo(Bundle arguments, String bookId, String bookName)
	{
		if (arguments != null)
		{
			arguments.putString(BOOK_ID_EXTRA, bookId);
			arguments.putString(BOOK_NAME_EXTRA, bookName);
		}
	}
	
	/**
	 * 只显示摘要
	 */
	public static Bundle createArguments(String summary, String content, boolean onlyForSelf, boolean onlineBook)
	{
		Bundle bundle = new Bundle();
		bundle.putString(CONTENT_EXTRA, StringUtil.isEmpty(content) ? "" : content);
		bundle.putString(SUMMARY_EXTRA, StringUtil.isEmpty(summary) ? "" : summary);
		bundle.putBoolean(ONLY_FOR_SELF_EXTRA, onlyForSelf);
		bundle.putBoolean(ONLINE_BOOK_EXTRA, onlineBook);
		return bundle;
	}
	
	/**
	 * 显示摘要及提示文字
	 */
	public static Bundle createArgumentsWithHint(String summary, String hint, String content, boolean onlyForSelf, boolean onlineBook)
	{
		// A hint is added to the createArguments result; an empty hint is stored as an empty
		// string, which onCreate treats as no hint.
		Bundle arguments = createArguments(summary, content, onlyForSelf, onlineBook);
		arguments.putString(HINT_EXTRA, StringUtil.isEmpty(hint) ? "" : hint);
		return arguments;
	}

	// 生命周期的处理
	public void onResume(){
		editorView.onResume();
	}
	
	public void onPause(){
		editorView.onPause();
	}
	
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
		editorView.onMultiWindowModeChanged(isInMultiWindowMode);
	}

	public void setSaveListener(OnSaveListener saveListener) {
		this.saveListener = saveListener;
	}
	
	private void close()
	{
		// A visible popup layer is hidden first. Otherwise the stored original is compared with
		// the trimmed current text: original "note" against text "note  " trims to equal, so the
		// dialog closes without asking.
		BEvent.event("idear_close");
		if(popupLayer != null && popupLayer.getVisibility() == View.VISIBLE)
		{
			popupLayer.setVisibility(View.INVISIBLE);
		}
		else if (!originalContent.equals(editText.getTextFormated().trim()))
		{
			showConfirmDialog(APP.getString(R.string.abandon_change), APP.getString(R.string.dialog_idea_content_close), R.array.alert_btn_d, new Runnable()
			{
				@Override
				public void run()
				{
					IdeaEditDialog.this.dismiss();
				}
			});
		}
		else
		{
			dismiss();
		}
	}
	
	/**
	 * This only works when the host is an ActivityBase. The action runs only when its alert
	 * controller reports event code 11; other hosts show nothing and never run the action.
	 */
	public void showConfirmDialog(String title, String message, int buttonsRes, final Runnable action)
	{
		if (activity != null && activity instanceof ActivityBase)
		{
			((ActivityBase) activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener()
			{
				@Override
				public void onEvent(int event, Object msg)
				{
					if (action != null && event == 11)
					{
						action.run();
					}
				}
			});
			((ActivityBase) activity).getAlertDialogController().showDialog(activity, message, title, buttonsRes);
		}
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
	}
	
	ZyEditorHelper.IInteractListener interactListener = new ZyEditorHelper.IInteractListener(){

		@Override
		public void insertImg(ZyEditorView view) {
		}

		@Override
		public void insertBook(ZyEditorView view, String source) {
		}

		@Override
		public void submit(ZyEditorView view, String source) {
			submit2();
		}};
}
