package com.torbedor.iReader.ui.fragment;

import a8.LauncherType;
import a8.VerifyScene;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Login.ui.PathTextView;
import com.torbedor.iReader.account.Login.ui.VerificationCodeView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import le.GetCodePresenter;

import org.json.JSONObject;

import statistics.StatisticsUtil;

/**
 * des:收验证码界面
 */
public class GetCodeFragment extends BaseFragment<GetCodePresenter> implements TextWatcher, View.OnKeyListener {

    public TextView phoneText;
    public VerificationCodeView codeInputView;
    public TextView resendTimeView;
    public TextView voiceHintView;
    public TextView cannotGetView;
    public String loginUserName;

    public String phone;
    public boolean misLoginGetCode;
    public int sendType;
    public boolean isForget;
    public LauncherType launcherType;
    public View rootView;
    public InputMethodManager inputMethodManager;
    public boolean dialogShown;
    public boolean progressShown;
    public AlertDialogController voiceCodeDialog;

    public ZYDialog loadingDialog;

    /**
     * Builds the "code sent" tip dialog once and caches it, so the context of the first call is
     * kept and the message never changes.
     */
    private ZYDialog createLoadingDialog(Context context) {
        if (loadingDialog == null) {
            loadingDialog = ZYDialog.newDialog(context)
                    .setTheme(com.qq.e.R.style.DialogFullScreen)
                    .setGravity(Gravity.CENTER)
                    .setUseAnimation(false)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setBackgroundResource(R.color.transparent)
                    .setRadius(APP.getResources().getDimensionPixelSize(R.dimen.dialog_circle_radius))
                    .setCanceledOnTouchOutside(false)
                    .setRootView(createTipView("验证码已发送"))
                    .create();
        }
        return loadingDialog;
    }

    /**
     * Hides the keyboard first, then picks the presenter call by isForget: check the code in the
     * Forget scene, or log in directly in the Phone scene.
     */
    private void submitCode(String code) {
        //关闭软键盘
        hideSoftInput();
        if (isForget) {
            mPresenter.checkCode(VerifyScene.Forget, phone, code);
        } else {
            mPresenter.loginWithCode(VerifyScene.Phone, phone, code, "", loginUserName, launcherType);
        }
    }

    /**
     * Inflates the tip layout detached from any parent, using the shadow background that matches
     * the night-mode setting.
     */
    private ViewGroup createTipView(String msg) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.custom_text_progress, null);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            root.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        } else {
            root.setBackgroundResource(R.drawable.pop_list_shadow);
        }
        PathTextView pathTextView = (PathTextView) root.findViewById(R.id.alert_progressBar_id);

        TextView showText = (TextView) root.findViewById(R.id.alert_text_show_id);
        showText.setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_tertiary)));
        showText.setText(msg);
        return root;
    }

    /**
     * The bundle keys here must match the keys initData reads back.
     */
    public static GetCodeFragment newInstance(String phone, String loginUsrName, LauncherType launcherType, int sendType, boolean isForget, boolean misLoginGetCode) {
        GetCodeFragment getCodeFragment = new GetCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("mLoginUsrName", loginUsrName);
        bundle.putInt("sendType", sendType);
        bundle.putBoolean("isForget", isForget);
        bundle.putSerializable("mLauncherForType", launcherType);
        bundle.putSerializable("misLoginGetCode", misLoginGetCode);
        getCodeFragment.setArguments(bundle);
        return getCodeFragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The presenter must exist before onCreateView, because initData calls mPresenter.init and
        // requestCode.
        setPresenter(new GetCodePresenter(this));
    }

    @Override
    public boolean onBackPress() {
        return mPresenter.onBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_get_code, container, false);
        phoneText = rootView.findViewById(R.id.tv_phone);
        codeInputView = rootView.findViewById(R.id.et_getCode);
        resendTimeView = rootView.findViewById(R.id.tv_time);
        voiceHintView = rootView.findViewById(R.id.account_block_phonenum_login_getPcd);
        cannotGetView = rootView.findViewById(R.id.tv_cannot_get);

        // initData needs every view above already bound, since it sets text and listeners on them.
        initData();

        return rootView;

    }

    private void reportPageView(Bundle extraBundle) {
        StatisticsUtil.reportEvent("enter_Sms_Verification_Page", new JSONObject(),"597",extraBundle);
    }

    /**
     * The raw flags match the InputMethodManager constants SHOW_FORCED (2) and HIDE_IMPLICIT_ONLY
     * (1). The IMM is kept in the field so hideSoftInput can reuse it.
     */
    private void showSoftInput2() {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(rootView, 2);
        inputMethodManager.toggleSoftInput(2, 1);
    }


    /**
     * Without arguments the fields keep their defaults, and phone stays null, so phone.length()
     * below would throw; callers are expected to use newInstance.
     */
    private void initData() {
        if (getArguments() != null) {
            phone = getArguments().getString("phone");
            loginUserName = getArguments().getString("mLoginUsrName");
            launcherType = ((LauncherType) getArguments().getSerializable("mLauncherForType"));
            sendType = getArguments().getInt("sendType");
            isForget = getArguments().getBoolean("isForget");
            misLoginGetCode = getArguments().getBoolean("misLoginGetCode");
        }
        mPresenter.init(misLoginGetCode, phone);

        // Only an 11-character number is grouped 3-4-4, e.g. "12345678901" becomes "123 4567
        // 8901". Any other length leaves phoneText with its layout text.
        String subPhone = null;
        if (phone.length() == 11) {
            StringBuilder phone2Field = new StringBuilder();
            phone2Field.append(phone.substring(0, 3));
            phone2Field.append(" ");
            phone2Field.append(phone.substring(3, 7));
            phone2Field.append(" ");
            phone2Field.append(phone.substring(7, 11));
            subPhone = phone2Field.toString();
        }
        if (!TextUtils.isEmpty(subPhone)) {
            phoneText.setText("验证码已发送至" + subPhone);
        }

        // The first code request happens as soon as the view is built, using the sendType passed
        // in.
        mPresenter.requestCode(phone, sendType, isForget, launcherType);
        resendTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag lets the next showCountdown pop the "sent" tip again for this
                // resend.
                dialogShown = false;
                //重新获取验证码
                mPresenter.requestCode(phone, sendType, isForget, launcherType);
            }
        });

        cannotGetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceCodeDialog == null) {
                    voiceCodeDialog = new AlertDialogController();
                }
                voiceCodeDialog.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object data) {
                        // Only event type 11 from the dialog footer starts a request, always with
                        // send type 1. Setting progressShown makes every later showLoading skip
                        // the progress dialog.
                        if (type == 11) {
                            progressShown = true;
                            mPresenter.requestCode(phone, 1, isForget, launcherType);
                        }
                    }
                });
                voiceCodeDialog.showDialog(getContext(), "语音验证码将以电话形式通知到您，请注意接听", "语音验证码");
            }
        });

        // onComplete fires with the whole typed code and goes straight to submission; partial
        // changes are ignored.
        codeInputView.setInputListener(new VerificationCodeView.CodeInputListener() {

            @Override
            public void onComplete(View view, String content) {
                submitCode(content);
            }

            @Override
            public void onChange(View view, String content) {
            }
        });
    }

    public void resetCodeInput() {
        codeInputView.reset();
    }

    /**
     * Subtracts the voice hint's width when it is visible, otherwise the resend view's width, plus
     * a fixed 61dp. For example, if the 61dp conversion yields 183 px, a 1080 px screen with a 200
     * px hint gives 697.
     */
    public int getAvailableWidth() {
        WindowManager manager = getActivity().getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        int excludeWidth = 0;
        if (voiceHintView.getVisibility() == View.VISIBLE) {
            excludeWidth += voiceHintView.getWidth();
        } else if (resendTimeView.getVisibility() == View.VISIBLE) {
            excludeWidth += resendTimeView.getWidth();
        }

        return screenWidth - excludeWidth - Util.dipToPixel2(61);
    }

    public void hideSoftInput() {
        // Falls back to the application context when showSoftInput2 has not run yet. rootView must
        // already exist for its window token.
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        boolean isInputOpen = inputMethodManager.isActive();
        if (isInputOpen) {
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(),
                    0);
        }
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard and releases the code view before the base teardown.
        hideSoftInput();
        if (codeInputView != null) {
            codeInputView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the page keys into the fragment's own argument bundle, so they stay there
        // afterwards. A fresh bundle is used only when there are no arguments.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("page", "短信验证");
        bundle.putString("page_type", "sms_verification");
        bundle.putString("page_key", "none");
        PluginRely.setPageInfo(bundle);
        reportPageView(bundle);
    }

    /**
     * Ends the countdown state: clears any progress dialog, reveals the "can't receive" link, and
     * re-enables resending.
     */
    public void showResendButton() {
        APP.hideProgressDialog();
        cannotGetView.setVisibility(View.VISIBLE);
        voiceHintView.setVisibility(View.GONE);
        resendTimeView.setText("重新获取验证码");
        resendTimeView.setEnabled(true);
    }

    /**
     * isForget and resend are not read here. An empty timingText keeps the previous label.
     */
    public void showCountdown(boolean isForget, boolean resend, String timingText) {
        resendTimeView.setVisibility(View.VISIBLE);
        voiceHintView.setVisibility(View.VISIBLE);
        resendTimeView.setEnabled(false);
        if (!TextUtils.isEmpty(timingText)) {
                            resendTimeView.setText(timingText);
        }


        // The tip shows once per request cycle: it stays for 2000 ms, then is dismissed and the
        // keyboard is raised. The resend click clears dialogShown to allow it again.
        if (!dialogShown) {
            APP.hideProgressDialog();
            ZYDialog loading = createLoadingDialog(getActivity());
            loading.show();
            dialogShown = true;
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loading.dismiss();
                    showSoftInput2();
                }
            }, 2000);
        }
    }

    /**
     * Suppressed once the voice-code path has set progressShown.
     */
    public void showLoading() {
        if (!progressShown) {
            APP.showProgressDialog(APP.getString(R.string.login_code_get_start));
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event unconsumed.
        return false;
    }
}
