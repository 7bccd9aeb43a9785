/*
 * Builds a centred vertical login screen entirely in code, with no layout file. It holds a logo,
 * then a WeChat button, a QQ button and a password button stacked below it. Each button is an
 * anonymous subclass that lowers its alpha to 0.7 while pressed and restores 1.0 on release,
 * giving press feedback without a selector drawable. The buttons, the logo and the QQ label are
 * public fields, and this class attaches no click listeners to them.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

/**
 * 快速登录 界面.界面通过代码实现.
 */
public class LoginViewQuick extends LinearLayout {

    public LinearLayout qqButton;
    public LinearLayout wechatButton;
    public TextView passwordButton;
    public ImageView logoView;

    /**
     * Both shorter constructors delegate to the three-argument one, so initViews runs exactly once
     * per instance.
     */
    public LoginViewQuick(Context context) {
        this(context, null);
    }

    public LoginViewQuick(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginViewQuick(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public TextView qqText;
    private TextView wechatText;

    private void initViews(Context context) {
        //竖直情况下,水平能的的center 居中
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // Sizes are passed to Util.dipToPixel as follows. The logo is 84 square and every button
        // has a side margin of 50 and a height of 44. The WeChat button has 40 above it. The QQ
        // and password buttons have 20 above them, and 20 is also the password button's horizontal
        // padding. The gap between each icon and its label is 7.33.
        int logoImgSize = Util.dipToPixel(context, 84);
        int btnMargin = Util.dipToPixel(context, 50);
        int btnHeight = Util.dipToPixel(context, 44);
        int btnMargin1 = Util.dipToPixel(context, 40);
        int btnMargin2 = Util.dipToPixel(context, 20);
        int drawablePadding = Util.dipToPixel(context, 7.33f);

        logoView = new ImageView(context);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setImageResource(R.drawable.icon_quick_login_logo);
        LayoutParams logoParams = new LayoutParams(logoImgSize, logoImgSize);//84 的正方形大小
        addView(logoView, logoParams);

        wechatButton = new LinearLayout(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                // Alpha follows the pressed state: 0.7 while pressed and 1.0 otherwise. It is
                // applied after super so the normal pressed handling still runs.
                this.setAlpha(pressed ? 0.7f : 1.0f);
            }
        };
        wechatButton.setOrientation(HORIZONTAL);
        wechatButton.setGravity(Gravity.CENTER);
        wechatButton.setBackgroundResource(R.drawable.shape_quick_login_wx);
        // Full width minus 50 on each side, and 44 tall.
        LayoutParams wechatParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        wechatParams.leftMargin = btnMargin;
        wechatParams.rightMargin = btnMargin;
        wechatParams.topMargin = btnMargin1;
        addView(wechatButton, wechatParams);
        wechatText = new TextView(context);
        wechatText.setTextColor(getResources().getColor(R.color.white));
        wechatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        wechatText.setText(R.string.quick_login_wx);
        wechatText.setCompoundDrawablePadding(drawablePadding);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to the intrinsic size first.
        Drawable weichatDrawable = getResources().getDrawable(R.drawable.icon_quick_login_wechat);
        weichatDrawable.setBounds(0, 0, weichatDrawable.getIntrinsicWidth(), weichatDrawable.getIntrinsicHeight());//图片的完整尺寸,未经压缩
        wechatText.setCompoundDrawables(weichatDrawable, null, null, null);//左上右下
        LayoutParams wechatTextParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wechatButton.addView(wechatText, wechatTextParams);


        qqButton = new LinearLayout(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                this.setAlpha(pressed ? 0.7f : 1.0f);
            }
        };
        qqButton.setOrientation(HORIZONTAL);
        qqButton.setGravity(Gravity.CENTER);
        qqButton.setBackgroundResource(R.drawable.shape_quick_login_qq);
        LayoutParams qqParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        qqParams.leftMargin = btnMargin;
        qqParams.rightMargin = btnMargin;
        // Only the top margin differs from the WeChat button: 20 instead of 40.
        qqParams.topMargin = btnMargin2;
        addView(qqButton, qqParams);
        qqText = new TextView(context);
        qqText.setTextColor(getResources().getColor(R.color.white));
        qqText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        qqText.setText(R.string.quick_login_qq);
        qqText.setCompoundDrawablePadding(drawablePadding);
        Drawable qqDrawable = getResources().getDrawable(R.drawable.icon_quick_login_qq);
        // Same as the WeChat icon: without these bounds, the icon would not be drawn beside the
        // label.
        qqDrawable.setBounds(0, 0, qqDrawable.getIntrinsicWidth(), qqDrawable.getIntrinsicHeight());
        qqText.setCompoundDrawables(qqDrawable, null, null, null);
        LayoutParams qqTextParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qqButton.addView(qqText, qqTextParams);

        passwordButton = new TextView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                this.setAlpha(pressed ? 0.7f : 1.0f);
            }
        };
        passwordButton.setBackgroundResource(R.drawable.shape_quick_login_psd);
        passwordButton.setTextColor(getResources().getColor(R.color.color_A6222222));
        passwordButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        passwordButton.setText(R.string.quick_login_psd);
        passwordButton.setGravity(Gravity.CENTER);
        // A long label stays on one line and is cut with an ellipsis at its end.
        passwordButton.setMaxLines(1);
        passwordButton.setEllipsize(TextUtils.TruncateAt.END);
        passwordButton.setPadding(btnMargin2, 0, btnMargin2, 0);
        LayoutParams pswParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        pswParams.leftMargin = btnMargin;
        pswParams.rightMargin = btnMargin;
        pswParams.topMargin = btnMargin2;
        // Added last, so it sits below the QQ button in the vertical stack.
        addView(passwordButton, pswParams);
    }

}
