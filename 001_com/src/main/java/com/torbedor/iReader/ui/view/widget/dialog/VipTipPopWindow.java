/*
 * Shows text in a popup that cannot take focus and enlarges the first part of the text that
 * matches a caller-supplied regular expression. The constructor inflates the layout, reformats and
 * sizes the text, and attaches the click listener. It then sets the popup's size, touch and fade
 * behaviour.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.transition.Fade;
import android.transition.Visibility;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VipTipPopWindow extends PopupWindow {

    public Context context;
    public View contentView;
    public View contentLayout;

    /**
     * matcher is compiled as a regex, so it must be valid pattern syntax or Pattern.compile
     * throws; content must be non-null because contains is called on it.
     */
    public VipTipPopWindow(Context context, String content, String matcher, View.OnClickListener onClickListener) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_vip_tip_view, null);
        contentLayout = contentView.findViewById(R.id.rl_content);

        contentLayout.setBackground(context.getResources().getDrawable(R.drawable.icon_vip_tip_backgroud_arrow_bottom));
        contentLayout.setPadding(0,0,0,Util.dipToPixel2(10));

        TextView tvContent = (TextView) contentView.findViewById(R.id.tv_content);
        // 在“元”之后换行
        if(content.contains("元")){
            // Example: "abc元def" becomes "abc元\ndef". When nothing follows the 元 character, split
            // drops the trailing empty string, so the length is 1 and the text is unchanged.
            String[] s = content.split("元");
            if (s.length > 1) {
                content = s[0] + "元\n" + s[1];
            }
        }
        SpannableString spannableString = new SpannableString(content);
        Matcher priceMatcher = Pattern.compile(matcher).matcher(content);
        // Only the first match gets the 16 sp span; without a match the text is shown unstyled.
        if(priceMatcher.find()){
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(Util.spToPixel(context, 16));
            TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            span.updateDrawState(textPaint);


            spannableString.setSpan(span, priceMatcher.start(), priceMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvContent.setText(spannableString);

        // The listener goes on the root view, so a tap anywhere in the popup reaches it.
        contentView.setOnClickListener(onClickListener);

        setOutsideTouchable(false);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 不能获取焦点 内部设置
        setFocusable(false);
        // Fades are built from KitKat, their in/out modes set from Lollipop, and attached only
        // from Marshmallow; below that the popup keeps its default appearance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 创建转场对象
            Fade enterFade = new Fade();
            Fade exitFade = new Fade();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                enterFade.setMode(Visibility.MODE_IN);
                exitFade.setMode(Visibility.MODE_OUT);
            }
            // 转场时间
            enterFade.setDuration(300);
            exitFade.setDuration(300);

            // 设置弹窗的进入与退出的动画过渡
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setEnterTransition(enterFade);
                setExitTransition(exitFade);
            }
        }
    }

}
