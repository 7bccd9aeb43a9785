/*
 * Builds the teenagers-mode introduction page entirely in code and lets the user switch the mode
 * on or off. buildContent stacks a title bar, a header image and a scroll view. The scroll view
 * holds a card with a title, three dot-bulleted paragraphs, a privacy-policy link and the switch
 * button. appendIndentedText turns each paragraph's first character into a CircleSpan, whose
 * CircleDrawable paints a small filled dot. The button reads FreeModeChecker to choose its label,
 * and clicks go to the presenter, which was created in the constructor.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import gd.FreeModeChecker;

import kc.FragmentRouter;

import le.TeenagersModePresenter;

/**
 * 儿童模式首页
 */
public class TeenagersModeFragment extends BaseFragment<TeenagersModePresenter>
        implements View.OnClickListener{
    public LinearLayout rootLayout;
    public TitleBar titleBar;
    public TextView switchModeButton;

    public TeenagersModeFragment() {
        // The presenter is created with the fragment itself, before any view exists.
        setPresenter(new TeenagersModePresenter(this));
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is made here, and buildContent fills it and relies on rootLayout being set.
        rootLayout = new LinearLayout(getContext());
        rootLayout.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );
        buildContent(getContext());
        return rootLayout;
    }

    private void buildContent(Context context){
        // Everything below is built in display order, because each addView appends to the end of
        // its parent.
        boolean isImmersive = getIsImmersive();
        rootLayout.setBackgroundColor(0xFFECF5FE);

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        {
            titleBar = new TitleBar(context);
            titleBar.setTitle("");
            titleBar.setImmersive(isImmersive);
            // The back icon appears only when teenagers mode is off. The click listener below is
            // set either way, and it finishes only while an activity is attached.
            if (!FreeModeChecker.getInstance().isTeenagersMode()){
                titleBar.setNavigationIcon(R.drawable.ic_nav_back);
            }
            titleBar.setStatusBarColor(Color.TRANSPARENT);
            titleBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null){
                        finish();
                    }
                }
            });
            Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
            rootLayout.addView(titleBar,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen.general_titlebar_height)));

        }
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.teenagers_mode_bg);
        imageView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        rootLayout.addView(imageView);

        // The scroll view follows the image in the vertical root, so it gets the height that
        // remains.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );
        rootLayout.addView(scrollView);

        // The card is padded 20dp at the sides and 32dp at top and bottom, and gets an extra 20dp
        // side margin from params.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFFCFCFC);
        layout.setPadding(
                Util.dipToPixel(context.getResources(), 20),
                Util.dipToPixel(context.getResources(), 32),
                Util.dipToPixel(context.getResources(), 20),
                Util.dipToPixel(context.getResources(), 32)
                );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Util.dipToPixel(context.getResources(), 20);
        params.rightMargin = Util.dipToPixel(context.getResources(), 20);
        layout.setLayoutParams(params);
        scrollView.addView(layout);

        TextView textView = new TextView(context);
        LinearLayout.LayoutParams title = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setText(getString(R.string.teenagers_mode_title));
        textView.setTextColor(0xFF222222);
        textView.setTextSize(18.f);
        title.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(textView, title);

        TextView tipView = new TextView(context);
        // Each paragraph gets its dot from appendIndentedText, so its string resource must not be
        // empty.
        appendIndentedText(tipView, getString(R.string.teenagers_mode_desc_1));
        tipView.setLineSpacing(0,1.2f);
        tipView.setTextSize(13.f);
        tipView.setTextColor(0xFF101010);
        LinearLayout.LayoutParams desTipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        desTipParams.topMargin = Util.dipToPixel(context.getResources(), 16);
        desTipParams.gravity = Gravity.START;
        layout.addView(tipView, desTipParams);

        TextView tipView2 = new TextView(context);
        tipView2.setLineSpacing(0,1.2f);
        tipView2.setTextSize(13.f);
        tipView2.setTextColor(0xFF101010);
        appendIndentedText(tipView2,getString(R.string.teenagers_mode_desc_2));
        LinearLayout.LayoutParams desTipParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        desTipParams2.topMargin = Util.dipToPixel(context.getResources(), 16);
        desTipParams2.gravity = Gravity.START;
        layout.addView(tipView2, desTipParams2);

        TextView tipView3 = new TextView(context);
        tipView3.setLineSpacing(0,1.2f);
        tipView3.setTextSize(13.f);
        tipView3.setTextColor(0xFF101010);
        appendIndentedText(tipView3,getString(R.string.teenagers_mode_desc_3));
        LinearLayout.LayoutParams desTipParams3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        desTipParams3.topMargin = Util.dipToPixel(context.getResources(), 16);
        desTipParams3.gravity = Gravity.START;
        layout.addView(tipView3, desTipParams3);

        TextView protocolView = new TextView(context);
        protocolView.setTextSize(11.f);
        protocolView.setTextColor(0xFF6EA6F2);
        int linkColor = Color.parseColor("#FF6EA6F2");
        // The span covers the whole protocol string, so any tap on the text opens the policy page.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FragmentRouter.openUrl(
                        TeenagersModeFragment.this.getActivity(),
                        URL.URL_BASE_PHP + "/example/statement/privacy_children.html",
                        null,
                        -1,
                        false
                        );
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // linkColor must be set before super.updateDrawState, which reads it for the text
                // colour. Underline is turned off afterwards because super turns it on.
                ds.linkColor = linkColor;
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        String protocol = getString(R.string.teenagers_mode_desc_4);
        SpannableStringBuilder builder = new SpannableStringBuilder(protocol);
        builder.setSpan(span, 0 , protocol.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        protocolView.setText(builder);
        protocolView.setIncludeFontPadding(false);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        protocolView.setMovementMethod(LinkMovementMethod.getInstance());
        protocolView.setGravity(Gravity.CENTER_HORIZONTAL);
        protocolView.setPadding(
                0,
                Util.dipToPixel(context.getResources(), 20),
                0,
                Util.dipToPixel(context.getResources(), 20)
                );

        layout.addView(protocolView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The label reflects the mode at build time only; it is not refreshed here after
        // switching.
        boolean isTeenagersMode = FreeModeChecker.getInstance().isTeenagersMode();
        switchModeButton = new TextView(context);
        switchModeButton.setText(getString(isTeenagersMode? R.string.exit_teenagers_mode :R.string.enter_teenagers_mode));
        switchModeButton.setTextColor(0xFFFFFFFF);
        switchModeButton.setTextSize(13.f);
        switchModeButton.setGravity(Gravity.CENTER);
        switchModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_teenagers_mode_change));
        switchModeButton.setOnClickListener(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                Util.dipToPixel(context.getResources(), 180),
                Util.dipToPixel(context.getResources(), 32));
        p.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(switchModeButton, p);

    }
    /**
     * Swaps the first character for an 8dp-wide dot of 1.5dp radius, then appends, keeping any
     * existing text. An empty msg makes setSpan(0, 1) throw IndexOutOfBoundsException.
     */
    private void appendIndentedText(@NonNull TextView tipView2, String msg) {
        int size = Util.dipToPixel(getContext().getResources(), 8);
        int radius = Util.dipToPixel(getContext(), 1.5f);
        SpannableString spannableString = new SpannableString(msg);
        CircleSpan circleSpan = new CircleSpan(radius, size);
        // replaces the first character with a dot
        spannableString.setSpan(circleSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView2.append(spannableString);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before the view check.
        if (PluginRely.inQuickClick()){
            return;
        }
        if (switchModeButton == v){
            mPresenter.switchMode();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The span's width comes from the drawable bounds, size by size, and its vertical position
     * from draw.
     */
    public static class CircleSpan extends DynamicDrawableSpan {
        private final float radius;
        private final int size;

        /**
         * @param radius 圆的半径
         * @param size   绘制区域的边长
         */
        public CircleSpan(float radius, int size) {
            this.radius = radius;
            this.size = size;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            // getDrawable builds a new CircleDrawable on every call; nothing is cached.
            Drawable b = getDrawable();
            canvas.save();
            // x is the start of the span; the drawable is centred vertically in the line
            int transY = (bottom - top) / 2 - b.getBounds().height() / 2;
            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }

        @Override
        public Drawable getDrawable() {
            // Bounds start at the origin, so the span's width is size pixels.
            Drawable d = new CircleDrawable(radius);
            d.setBounds(new Rect(0, 0, size, size));
            return d;
        }
    }

    // Draws a filled dot centred in its bounds
    public static class CircleDrawable extends Drawable {
        private final Paint paint = new Paint();
        private final float radius;

        public CircleDrawable(float radius) {
            paint.setColor(0xFF101010);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            this.radius = radius;
        }


        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            // The centre is half the width and height, measured from 0 and not from bounds.left or
            // bounds.top. This fits the origin-based bounds CircleSpan gives; for a 24 px square
            // the centre is (12, 12).
            canvas.drawCircle((bounds.right - bounds.left) >> 1, (bounds.bottom - bounds.top) >> 1, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // 0 equals PixelFormat.UNKNOWN.
            return 0;
        }

        @Override
        public void setBounds(@NonNull Rect bounds) {
            // Only delegates; the bounds are stored by Drawable.
            super.setBounds(bounds);
        }
    }
}
