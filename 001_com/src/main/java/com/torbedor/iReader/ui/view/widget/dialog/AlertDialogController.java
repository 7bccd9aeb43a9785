/*
 * Builds and shows themed AppCompat alert dialogs and turns their button presses, cancels and
 * dismissals into integer result codes for one listener. Each showDialog overload ends in the
 * eight-argument showDialog. String content is first wrapped in a view by DefaultView, and the
 * resource-array overloads turn array entries into button labels. The controller holds the dialog
 * last shown by showDialog or showNetDialog in alertDialog, closing any dialog still showing
 * first, and keeps a shared paramObj that is handed back with every event. Callbacks read the
 * listener fields when they fire, so listeners may be set before or after showing; static helpers
 * recolor buttons, fit the width in multi-window mode and lay a dark mask over the dialog in night
 * mode.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.ui.MenuHost;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

public final class AlertDialogController {
	
	/**
	 * Receives every result code: 1 on cancel, and 11, 12 or 13 on a button press; the core
	 * showDialog decides which button sends which code.
	 */
	private IDefaultFooterListener resultListener;
	/**
	 * Dialog last shown by showDialog or showNetDialog; nulled when a button result is reported or
	 * dismiss() runs, and never set by showDialogSingle.
	 */
	private AlertDialog 		alertDialog;
	/**
	 * Value handed back with each result, dismiss and cancel event. It is read when the event
	 * fires, not when the dialog is built, so setParamObj may be called after showDialog;
	 * dismiss() clears it.
	 */
	private Object		paramObj;
	private IDismissListener dismissListener;
	/**
	 * Outer key handler; the per-dialog wrappers read it on each key event and return false while
	 * it is null, which leaves the dialog's own key handling in place.
	 */
	private OnKeyListener keyListener;
	
	public void setListenerResult(IDefaultFooterListener l)
	{
		this.resultListener = l;
	}
	
	public void setDismissListener(IDismissListener listener)
	{
		dismissListener = listener;
	}
	
	public void setOnKeyListener(OnKeyListener listener)
	{
		keyListener = listener;
	}
	
	/**
	 * Dismisses and forgets the current dialog before calling the listener, so a listener that
	 * opens a new dialog through this controller keeps that new dialog in alertDialog instead of
	 * having it cleared afterwards.
	 */
	private void notifyResult(int buttonType, Object obj)
	{
		if(alertDialog != null)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
		if(resultListener == null)
			return;
		resultListener.onEvent(buttonType, obj);
	}
	public void showDialog(Context context, String content, String title){
		// Two-button dialog with the default cancel and OK labels, cancelable and closed by an
		// outside touch; it reaches the core builder through the String and View seven-argument
		// overloads.
		showDialog(context, content, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), true);
	}
	
	public void showDialog(Context context, String content, String title, int viewID)
	{
		showDialog(context, content, title, viewID,true);
	}
	
	/**
	 * Labels come from the string-array resource viewID; the int-resource View overload maps the
	 * entries to buttons, and an outside touch closes the dialog.
	 */
	public void showDialog(Context context, String content, String title, int viewID, boolean isCancelable)
	{
		showDialog(context, DefaultView.getDefaultContent(content, null), title, viewID, isCancelable);
	}
	
	public void showDialog(Context context, View content, String title){
		showDialog(context, content, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), true);
	}
	
	public void showDialog(Context context, View content, String title, String cancelBtn, String OkBtn, boolean isCancelable){
		showDialog(context, content, title, cancelBtn, OkBtn, isCancelable, true);
	}

	/**
	 * String content is wrapped in a view by DefaultView.getDefaultContent, so the button layout
	 * follows the same OkBtn rule as the View form.
	 */
	public void showDialog(Context context, String content, String title, String cancelBtn, String OkBtn, String Neutral, boolean isCancelable, boolean isCanceledOnTouchOutside) {
		showDialog(context, DefaultView.getDefaultContent(content, null), title, cancelBtn, OkBtn, Neutral, isCancelable, isCanceledOnTouchOutside);
	}

	/**
	 * Core builder. It returns without showing anything when the context or content is null or the
	 * Activity is finishing, and dismisses a dialog still showing so that only one is held. When
	 * OkBtn is empty there are two buttons: positive labelled Neutral reporting 11 and negative
	 * labelled cancelBtn reporting 12. When OkBtn is set, positive OkBtn reports 13, negative
	 * Neutral reports 11 and a neutral button labelled cancelBtn reports 12.
	 */
	public void showDialog(Context context, View content, String title, String cancelBtn, String OkBtn, String Neutral, final boolean isCancelable, final boolean isCanceledOnTouchOutside) {
		if(context == null || content == null){
			return;
		}
		if(context instanceof Activity){
			if(((Activity)context).isFinishing()){
				return;
			}
		}
		if(alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		// Example: the seven-argument overload passes "" here and moves its OkBtn into Neutral, so
		// its dialog shows that label on the positive button, which reports 11.
		final boolean isNewText = !StringUtil.isEmpty(OkBtn);
		final OnClickListener positive = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyResult(isNewText ? 13 : 11, paramObj);
			}
		};
		final OnClickListener nagtive = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyResult(isNewText ? 11 : 12, paramObj);
			}
		};
		final OnClickListener neutral = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyResult(12, paramObj);
			}
		};
		// Runs on every close, whether by button, cancel or dismiss(). It forwards paramObj, sends
		// empty message 920008 through APP, and restores immersive mode on the current activity
		// when the read config enables it, the device supports it and the activity is a MenuHost.
		final OnDismissListener dismisslistener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog, paramObj);
				}
				APP.sendEmptyMessage(920008);
				if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
					if (DeviceInfor.isCanImmersive(IreaderApplication.getInstance())) {
						Activity activity = APP.getCurrActivity();
						if (activity instanceof MenuHost) {
							((MenuHost) activity).restoreImmersive();
						}
					}
				}
			}
		};
		final OnKeyListener keyListener = new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(AlertDialogController.this.keyListener == null) {
					return false;
				}
				return AlertDialogController.this.keyListener.onKey(dialog, keyCode, event);
			}
		};
		// Cancel reports code 1 without clearing alertDialog. The dialog still closes, so the
		// dismiss listener runs as well.
		final OnCancelListener cancelListener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(resultListener != null)
					resultListener.onEvent(1, paramObj);
				APP.sendEmptyMessage(920008);
			}
		};
		// Margins from the content's FrameLayout params become the view's spacing inside the
		// dialog; with no params all four are 0.
		int margins[] = new int[4];
		FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) content.getLayoutParams());
		margins[0] = params == null? 0:params.leftMargin;
		margins[1] = params == null? 0:params.topMargin;
		margins[2] = params == null? 0:params.rightMargin;
		margins[3] = params == null? 0:params.bottomMargin;
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert)
				.setCancelable(isCancelable)
				.setTitle(title)
				.setView(content, margins[0], margins[1], margins[2], margins[3])
				.setPositiveButton(isNewText ? OkBtn : Neutral, positive)
				.setNegativeButton(isNewText ? Neutral : cancelBtn, nagtive);
		if(isNewText){
			builder.setNeutralButton(cancelBtn, neutral);
		}

		alertDialog = builder.create();
		// Translucent pixel format and centered gravity are applied to the window before show().
		WindowManager.LayoutParams p=alertDialog.getWindow().getAttributes();
		p.format = PixelFormat.TRANSLUCENT;
		p.gravity = Gravity.CENTER;
		alertDialog.getWindow().setAttributes(p);
		alertDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
		alertDialog.setCancelable(isCancelable);
		alertDialog.setOnDismissListener(dismisslistener);
		alertDialog.setOnKeyListener(keyListener);
		alertDialog.setOnCancelListener(cancelListener);
		// Buttons are styled in the show listener because AlertDialog creates them only when its
		// content is built at show time; the width and night-mask helpers also work on the shown
		// window.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				buildButtonColor(alertDialog,
						R.color.theme_color_font,
						R.color.color_common_text_secondary,
						isNewText);
				buildAlertScreen(alertDialog);
				buildAlertNight(alertDialog);
			}
		});
		alertDialog.show();
	}

	/**
	 * Two-button form: an empty OkBtn sends the core builder down its two-button branch, with
	 * OkBtn moved into the Neutral slot, so the positive button reports 11 and the cancelBtn
	 * negative button reports 12.
	 */
	public void showDialog(Context context, View aboutView, String title,
			String cancelBtn, String OkBtn, final boolean isCancelable, final boolean isCanceledOnTouchOutside) {
        showDialog(context,aboutView, title,
                cancelBtn, "", OkBtn,  isCancelable,  isCanceledOnTouchOutside);
	}

	/**
	 * Always two buttons, whatever the labels: positive OkBtn reports 11 and negative cancelBtn
	 * reports 12. It shares the guards, window setup and close handling of showDialog, but colors
	 * the positive button with the download color and draws its text bold.
	 */
	public void showNetDialog(Context context, View aboutView, String title, String cancelBtn, String OkBtn, final boolean isCancelable, final boolean isCanceledOnTouchOutside) {
		if(context == null || aboutView == null)
			return;
		if(context instanceof Activity)
		{
			if(((Activity)context).isFinishing())
			{
				return;
			}
		}
		if(alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		final OnClickListener positive = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				 notifyResult(11, paramObj);
			}
		};
		final OnClickListener nagtive = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                notifyResult(12, paramObj);
			}
		};
		final OnDismissListener dismisslistener = new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog, paramObj);
                }
				APP.sendEmptyMessage(920008);
				if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
					if (DeviceInfor.isCanImmersive(IreaderApplication.getInstance())) {
						Activity activity = APP.getCurrActivity();
						if (activity instanceof MenuHost) {
							((MenuHost) activity).restoreImmersive();
						}
					}
				}
			}
		};
		final OnKeyListener keyListener = new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(AlertDialogController.this.keyListener == null) {
					return false;
				}
				return AlertDialogController.this.keyListener.onKey(dialog, keyCode, event);
			}
		};
		final OnCancelListener cancelListener = new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(resultListener != null)
					resultListener.onEvent(1, paramObj);
                APP.sendEmptyMessage(920008);
			}
		};
		final OnShowListener showListener = new OnShowListener() {
			
			public void onShow(DialogInterface dialog) {
				buildButtonColor(alertDialog, R.color.theme_book_cover_download_color, R.color.color_common_text_secondary , false );
				Button button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
				if (button != null) {
					button.getPaint().setFakeBoldText(true);
				}
                buildAlertScreen(alertDialog);
                buildAlertNight(alertDialog);
			}
		};
		int margins[] = new int[4];
		FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) aboutView.getLayoutParams());
		margins[0] = params == null? 0:params.leftMargin;
		margins[1] = params == null? 0:params.topMargin;
		margins[2] = params == null? 0:params.rightMargin;
		margins[3] = params == null? 0:params.bottomMargin;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert)
				.setCancelable(isCancelable)
				.setTitle(title)
				.setView(aboutView, margins[0], margins[1], margins[2], margins[3])
				.setPositiveButton(OkBtn, positive)
				.setNegativeButton(cancelBtn, nagtive);

		
		alertDialog = builder.create();
		WindowManager.LayoutParams p=alertDialog.getWindow().getAttributes();
		p.format = PixelFormat.TRANSLUCENT;
		p.gravity = Gravity.CENTER;
		alertDialog.getWindow().setAttributes(p);
		alertDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
		alertDialog.setCancelable(isCancelable);
		alertDialog.setOnDismissListener(dismisslistener);
		alertDialog.setOnKeyListener(keyListener);
		alertDialog.setOnCancelListener(cancelListener);

		alertDialog.setOnShowListener(showListener);
		alertDialog.show();
	}

	/**
	 * Like showDialog, but the created dialog is not kept as the current one.
	 */
	public void showDialogSingle(Context context, View content, String title, String cancelBtn, String OkBtn, String Neutral, final boolean isCancelable, final boolean isCanceledOnTouchOutside) {
		// Unlike showDialog, a dialog already showing is left open and the new one is only held
		// locally, so dismiss() and isShowing() do not see it. Button presses still go through
		// notifyResult with the same codes as showDialog.
		if(context == null || content == null){
			return;
		}
		if(context instanceof Activity){
			if(((Activity)context).isFinishing()){
				return;
			}
		}
		final boolean isNewText = !StringUtil.isEmpty(OkBtn);
		final OnClickListener positive = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyResult(isNewText ? 13 : 11, paramObj);
			}
		};
		final OnClickListener nagtive = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyResult(isNewText ? 11 : 12, paramObj);
			}
		};
		final OnClickListener neutral = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyResult(12, paramObj);
			}
		};
		final OnDismissListener dismisslistener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog, paramObj);
				}
				APP.sendEmptyMessage(920008);
				if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
					if (DeviceInfor.isCanImmersive(IreaderApplication.getInstance())) {
						Activity activity = APP.getCurrActivity();
						if (activity instanceof MenuHost) {
							((MenuHost) activity).restoreImmersive();
						}
					}
				}
			}
		};
		final OnKeyListener keyListener = new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(AlertDialogController.this.keyListener == null) {
					return false;
				}
				return AlertDialogController.this.keyListener.onKey(dialog, keyCode, event);
			}
		};
		final OnCancelListener cancelListener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(resultListener != null)
					resultListener.onEvent(1, paramObj);
				APP.sendEmptyMessage(920008);
			}
		};
		int margins[] = new int[4];
		FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) content.getLayoutParams());
		margins[0] = params == null? 0:params.leftMargin;
		margins[1] = params == null? 0:params.topMargin;
		margins[2] = params == null? 0:params.rightMargin;
		margins[3] = params == null? 0:params.bottomMargin;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert)
				.setCancelable(isCancelable)
				.setTitle(title)
				.setView(content, margins[0], margins[1], margins[2], margins[3])
				.setPositiveButton(isNewText ? OkBtn : Neutral, positive)
                .setNegativeButton(isNewText ? Neutral : cancelBtn, nagtive);
		if(isNewText){
			builder.setNeutralButton(cancelBtn, neutral);
		}

		// Held in a final local so the show listener styles this dialog rather than the stored
		// one.
		final AlertDialog dialog = builder.create();
		WindowManager.LayoutParams p=dialog.getWindow().getAttributes();
		p.format = PixelFormat.TRANSLUCENT;
		p.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(p);
		dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
		dialog.setCancelable(isCancelable);
		dialog.setOnDismissListener(dismisslistener);
		dialog.setOnKeyListener(keyListener);
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				buildButtonColor(dialog,
						R.color.theme_color_font,
						R.color.color_common_text_secondary,
						isNewText);
                buildAlertScreen(dialog);
                buildAlertNight(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * An empty array shows nothing. One entry gives the positive label and two give the positive
	 * then the negative label. Three entries give positive, negative and neutral labels. Arrays
	 * longer than three leave all three labels empty.
	 */
	public void showDialog(Context context, View aboutView, String title, int viewRID, boolean isCancelable, boolean isCanceledOnTouchOutside) {
        String closeBtn = "";
        String okBtn = "";
        String neutral = "";
        CharSequence[] res = APP.getResources().getTextArray(viewRID);
		if(res == null || res.length < 1)
			return;
		if(res.length == 1) {
			okBtn = res[0].toString();
		} else if (res.length == 2){
			okBtn = res[0].toString();
			closeBtn = res[1].toString();
		} else if (res.length == 3){
			neutral = res[0].toString();
			okBtn = res[1].toString();
			closeBtn = res[2].toString();
        }

        // closeBtn fills cancelBtn, neutral fills OkBtn and okBtn fills Neutral. With
        // ["A","B","C"] the positive button shows A and reports 13, the negative shows B and
        // reports 11, and the neutral shows C and reports 12. With ["A","B"] the positive shows A
        // and reports 11 and the negative shows B and reports 12.
        showDialog(context, aboutView, title, closeBtn, neutral, okBtn, isCancelable, isCanceledOnTouchOutside);
    }

	public void showDialog(Context context, View aboutView, String title, int viewRID, boolean isCancelable) {
        showDialog(context, aboutView, title, viewRID, isCancelable, true);
    }
	
	public void showDialog(Context context, View content, String title, boolean isCancelable, boolean isCanceledOnTouchOutside)
	{
		showDialog(context, content, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), isCancelable, isCanceledOnTouchOutside);
	}
	
	public void showDialog(Context context, String content, String title, String cancelBtn, String OkBtn, boolean isCancelable, boolean isCanceledOnTouchOutside){
		showDialog(context, DefaultView.getDefaultContent(content, null), title, cancelBtn, OkBtn, isCancelable, isCanceledOnTouchOutside);
	}
	
	public void showDialog(Context context, String content, String title, String cancelBtn, String OkBtn, boolean isCancelable){
		showDialog(context, content, title, cancelBtn, OkBtn, isCancelable, true);
	}
	
	/**
	 * Can be called with no dialog showing. Errors thrown while dismissing are logged rather than
	 * propagated, and the stored dialog and paramObj are cleared in every case.
	 */
	public synchronized void dismiss(){
		if(alertDialog != null && alertDialog.isShowing()){
			try{
				alertDialog.dismiss();
			} catch (Throwable e) {
				LOG.e(e);
			}
		}
		paramObj = null;
		alertDialog = null;
	}

	public synchronized void setParamObj(Object obj){
		paramObj = obj;
	}

	public boolean isShowing(){
        return alertDialog != null && alertDialog.isShowing();
    }

	/**
	 * Reports code 12 as if its button had been pressed, dismissing the stored dialog first; in
	 * the two-button layout that is the negative button, in the three-button layout the neutral
	 * one.
	 */
	public void callBackNegativeClick() {
		notifyResult(12, paramObj);
	}

	/**
	 * Night mode only: covers the first FrameLayout found under the decor view with a black view
	 * at 60% opacity, alpha round(255 * 0.6) = 153. The add is posted to the current handler, so
	 * the container's width and height are read after the current callback rather than inside
	 * onShow.
	 */
	public static void buildAlertNight(AlertDialog alertDialog) {
        if (alertDialog == null
                || alertDialog.getWindow() == null
                || alertDialog.getWindow().getDecorView() == null) {
            return;
        }
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			final ViewGroup container = findFrameLayout((ViewGroup) alertDialog.getWindow().getDecorView());
			if (container == null) {
				return;
			}
			final View mask = new View(APP.getAppContext());
			mask.setBackgroundColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
			APP.getCurrHandler().post(new Runnable() {
				@Override
				public void run() {
					container.addView(mask, container.getWidth(), container.getHeight());
				}
			});
		}
	}

    /**
     * Only in multi-window mode. The dialog width becomes the host activity's decor width times
     * the theme's windowMinWidthMinor fraction; for example, a 1000 px decor and a fraction of
     * 0.65 give 650 px. The activity is reached by unwrapping the dialog context twice, so that
     * context must be two ContextThemeWrapper layers over an Activity, or the casts throw.
     */
    public static void buildAlertScreen(AlertDialog alertDialog) {
        if (APP.isInMultiWindowMode && alertDialog != null) {
            Context context = alertDialog.getContext();
            int w = ((Activity) ((ContextThemeWrapper) ((ContextThemeWrapper) context).getBaseContext()).getBaseContext()).getWindow().getDecorView().getWidth();
            float percent = Util.getFractionFromAttribute(alertDialog.getContext(), android.R.attr.windowMinWidthMinor);
            WindowManager.LayoutParams p = alertDialog.getWindow().getAttributes();
            p.width = (int) (w * percent);
            alertDialog.getWindow().setAttributes(p);
        }
    }

    /**
     * Colors the positive button with positive and the negative button with negative, skipping any
     * button that is absent. When isNewText is set and a neutral button exists, the neutral text
     * takes the secondary color and the negative button uses theme_color_font, whatever negative
     * was passed.
     */
    public static void buildButtonColor(AlertDialog alertDialog, int positive, int negative, boolean isNewText) {
		if(alertDialog == null) {
			return;
		}
		Button btnN = null;
		if(isNewText) {
			btnN = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
			if(btnN != null) {
				btnN.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
				negative = R.color.theme_color_font;
			}
		}
		Button btnP = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
		Button btnN2 = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
		if(btnP != null){
			btnP.setTextColor(APP.getResources().getColor(positive));
		}
		if(btnN2 != null){
			btnN2.setTextColor(APP.getResources().getColor(negative));
		}
		// When this brand check holds, all three buttons also get the selector background; btnN
		// stays null when no neutral button was looked up, and null buttons are skipped.
		if(Util.isBrandAndLowerAndroid50("sony")){
			setButtonBackgrounds(btnP, btnN2, btnN);
		}
	}
	
	/**
	 * Walks the children in order and stops at the first that is either a FrameLayout, which is
	 * returned, or another ViewGroup, which is searched recursively with its result returned even
	 * when null; later siblings are never checked. A null child ends the search with null, and the
	 * root passed in is never returned itself.
	 */
	private static FrameLayout findFrameLayout(ViewGroup vg)
    {
        int children = vg.getChildCount();
        for (int i = 0; i < children; i++)
        {
            View child = vg.getChildAt(i);
            if (child == null)
            {
                return null;
            }
            if (child instanceof FrameLayout)
            {
                return (FrameLayout) child;
            }
            if (child instanceof ViewGroup)
            {
                return findFrameLayout((ViewGroup) child);
            }
        }
        return null;
    }
	
	/**
	 * Repeats the brand check from buildButtonColor and skips null buttons.
	 */
	private static void setButtonBackgrounds(Button... buttons){
		if(Util.isBrandAndLowerAndroid50("sony")){
			for (Button button : buttons) {
				if(button != null){
					button.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.alert_button_v4_bg_selector));
				}
			}
		}
	}
}
