/*
 * Builds the reading-mode menu panel: auto read, screen orientation, full-screen flip, more
 * settings, and four page-turn effects. The listeners from setOnClickListener and
 * setOnReadTypeClickListener must be set before build, because buildView attaches whatever the
 * fields hold at that moment. The first four entries carry string tags and the effects carry
 * integer tags parsed from string resources, so each shared handler can tell which entry fired.
 * setPageItemSelector(int) chooses the effect to highlight from config, orientation and book.
 * setPageItemSelector(View) resets all four effects, dims those that are unavailable and marks the
 * chosen one. Accessibility descriptions are kept in step with every on/off change.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class WindowReadType extends WindowBase {
    private ImageView eyeProtectIcon;
    private BaseBook readBook;
    private ImageView adjustScreenIcon;
    private TextView adjustScreenText;
    private TextView pageEffectPageText;
    private TextView pageEffectFullText;
    private TextView pageEffectScrollText;
    private View adjustScreenLayout;
    private TextView pageEffectNullText;
    private View settingView;
    private ImageView fullScreenFlipIcon;
    /**
     * Only used by setAdjustScreenStatus to choose the accessibility description.
     */
    private boolean horizontalScreen = true; // defaults to horizontal
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener readTypeClickListener;
    private ConfigChanger configChanger;

    public WindowReadType(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadType(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The book may be null; every use below checks for null first.
     */
    public WindowReadType(Context context, BaseBook book) {
        super(context);
        readBook = book;
    }

    @Override
    public void build(int pos) {
        super.build(pos);
        enableAnimation();
        ViewGroup buttom = (ViewGroup) mInflater.inflate(R.layout.pop_read_type, null);
        buildView(buttom);
        addButtom(buttom);
    }

    public void buildView(ViewGroup buttom) {
        View autoReadLayout = buttom.findViewById(R.id.auto_read_ll);
        autoReadLayout.setTag("AUTO");

        adjustScreenLayout = buttom.findViewById(R.id.adjust_screen_ll);
        adjustScreenLayout.setTag("SCREEN");

        View fullScreenFlipLayout = buttom.findViewById(R.id.full_screen_flip_ll);
        fullScreenFlipLayout.setTag("FULL_SCREEN_FLIP");

        settingView = buttom.findViewById(R.id.menu_setting_tv);
        settingView.setTag("SETTING");

        adjustScreenIcon = (ImageView) buttom.findViewById(R.id.adjust_screen_iv);
        adjustScreenText = (TextView) buttom.findViewById(R.id.adjust_screen_tv);
        eyeProtectIcon = (ImageView) buttom.findViewById(R.id.eyes_protect_iv);
        fullScreenFlipIcon = (ImageView) buttom.findViewById(R.id.full_screen_flip_iv);
        ImageView autoReadIcon = (ImageView) buttom.findViewById(R.id.menu_auto_read);
        // The flip icon shows the config as it is at build time; setFullScreenNextPage changes it
        // afterwards.
        boolean full = ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
        if (full) {
            fullScreenFlipIcon.setImageResource(R.drawable.menu_fullscreen_flip_y);
            Util.setContentDesc(fullScreenFlipLayout, "full_screen_paging/on");
        } else {
            fullScreenFlipIcon.setImageResource(R.drawable.menu_fullscreen_flip);
            Util.setContentDesc(fullScreenFlipLayout, "full_screen_paging/off");
        }
        Util.setContentDesc(autoReadLayout, "auto_paging");
        Util.setContentDesc(settingView, "more_settings_button");
        // The disabled auto-read icon is shown only when free-with-ads mode is on and the book has
        // an item with a positive id; a null book, a null item or an id of 0 or less keeps the
        // normal icon.
        if (!FreeControl.getInstance().isFreeModeAndShowAd() || readBook == null || readBook.getBookItem() == null || !(readBook.getBookItem().mBookID > 0)) {
            autoReadIcon.setImageResource(R.drawable.menu_aoto_read_icon);
        } else {
            autoReadIcon.setImageResource(R.drawable.menu_aoto_read_icon_disable);
        }
        autoReadLayout.setOnClickListener(clickListener);
        adjustScreenLayout.setOnClickListener(clickListener);
        fullScreenFlipLayout.setOnClickListener(clickListener);
        // Taps are blocked for 300 ms after each press, so a quick second tap is ignored; the tap
        // is then passed to the shared click listener.
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowReadType.this.settingView.setClickable(false);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WindowReadType.this.settingView.setClickable(true);
                    }
                }, 300);
                clickListener.onClick(v);
            }
        });

        pageEffectPageText = (TextView) buttom.findViewById(R.id.pageturn_effect_page_id);
        pageEffectFullText = (TextView) buttom.findViewById(R.id.pageturn_effect_full_id);
        pageEffectScrollText = (TextView) buttom.findViewById(R.id.pageturn_effect_scroll_id);
        pageEffectNullText = (TextView) buttom.findViewById(R.id.pageturn_effect_null_id);

        // Each effect is tagged with its integer value from resources; setPageItemSelector(int)
        // compares against the same values. parseInt throws if a resource is not numeric.
        pageEffectPageText.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value)));
        pageEffectFullText.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value)));
        pageEffectScrollText.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value)));
        pageEffectNullText.setTag(Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value)));

        pageEffectPageText.setOnClickListener(readTypeClickListener);
        pageEffectFullText.setOnClickListener(readTypeClickListener);
        pageEffectScrollText.setOnClickListener(readTypeClickListener);
        pageEffectNullText.setOnClickListener(readTypeClickListener);
    }

    /**
     * The orientation flag is always stored, but the icon, text and description change only after
     * build has created the views.
     */
    public void setAdjustScreenStatus(boolean horizontal, int resId, String text) {
        horizontalScreen = horizontal;
        if (adjustScreenIcon != null && adjustScreenText != null) {
            adjustScreenIcon.setImageResource(resId);
            adjustScreenText.setText(text);
            String desc;
            if (horizontalScreen) {
                desc = "horizontal_screen_button";
            } else {
                desc = "vertical_screen_button";
            }
            Util.setContentDesc(adjustScreenLayout, desc);
        }
    }


    /**
     * Landscape with two-page mode always highlights the page effect. Scroll falls back to page
     * for vertical-layout or fine books. An unmatched effect value calls nothing, so the previous
     * highlight stays.
     */
    public void setPageItemSelector(int effect) {
        boolean mEnableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        Configuration configuration = getResources().getConfiguration();
        boolean isLandscape = configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape && mEnableTwoPage) {
            setPageItemSelector(pageEffectPageText);
        } else {
            if (effect == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))) {
                setPageItemSelector(pageEffectPageText);
            } else if (effect == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))) {
                setPageItemSelector(pageEffectFullText);
            } else if (effect == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
                if (readBook != null && (readBook.isVerticalLayout() || readBook.isFineBook())) {
                    setPageItemSelector(pageEffectPageText);
                } else {
                    setPageItemSelector(pageEffectScrollText);
                }
            } else if (effect == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value))) {
                setPageItemSelector(pageEffectNullText);
            }
        }
    }

    /**
     * Clears all four effects to unselected grey with "off" descriptions, then sets alpha. In
     * landscape two-page mode the three non-page effects are dimmed to 0.4; otherwise all are
     * opaque, except scroll under the book conditions below. Only alpha changes, so dimmed entries
     * still get clicks.
     */
    public void setPageItemSelector(View v) {
        pageEffectPageText.setSelected(false);
        pageEffectPageText.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectPageText, "paging_effect_real/off");
        pageEffectFullText.setSelected(false);
        pageEffectFullText.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectFullText, "paging_effect_override/off");
        pageEffectScrollText.setSelected(false);
        pageEffectScrollText.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectScrollText, "paging_effect_slide/off");
        pageEffectNullText.setSelected(false);
        pageEffectNullText.setTextColor(Color.parseColor("#999999"));
        Util.setContentDesc(pageEffectNullText, "paging_effect_none/off");
        boolean mEnableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        Configuration configuration = getResources().getConfiguration();
        boolean isLandscape = configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape && mEnableTwoPage) {
            pageEffectFullText.setAlpha(0.4f);
            pageEffectScrollText.setAlpha(0.4f);
            pageEffectNullText.setAlpha(0.4f);
        } else {
            pageEffectFullText.setAlpha(1.0f);
            pageEffectScrollText.setAlpha(1.0f);
            pageEffectNullText.setAlpha(1.0f);
            // && binds tighter than ||, so this reads: the book is vertical or fine, or
            // free-with-ads mode is on for a book with a positive id.
            if (readBook != null && (readBook.isVerticalLayout() || readBook.isFineBook()) || (FreeControl.getInstance().isFreeModeAndShowAd() && readBook != null && readBook.getBookItem() != null && readBook.getBookItem().mBookID > 0)) {
                pageEffectScrollText.setAlpha(0.4f);
            } else {
                pageEffectScrollText.setAlpha(1.0f);
            }
        }
        // A null or non-TextView argument leaves every effect unselected.
        if (v != null && v instanceof TextView) {
            ((TextView) v).setSelected(true);
            updatePageEffectDesc(v);
        }
    }

    private void updatePageEffectDesc(View v) {
        if (v == pageEffectPageText) {
            Util.setContentDesc(v, "paging_effect_real/on");
        } else if (v == pageEffectFullText) {
            Util.setContentDesc(v, "paging_effect_override/on");
        } else if (v == pageEffectScrollText) {
            Util.setContentDesc(v, "paging_effect_slide/on");
        } else if (v == pageEffectNullText) {
            Util.setContentDesc(v, "paging_effect_none/on");
        }
    }

    /**
     * Overrides the View method: the listener is only stored for the inner entries and is not
     * attached to this window.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    public void setOnViewLongClickListener(View.OnLongClickListener l) {
        longClickListener = l;
    }

    public void setOnReadTypeClickListener(View.OnClickListener listener) {
        readTypeClickListener = listener;
    }

    /**
     * set eye protection icon
     */
    public void setEyeProctectBg(int resId) {
        // Needs build to have run; the eye-protection icon gets no click listener in this panel.
        eyeProtectIcon.setImageResource(resId);
    }

    public void setFullScreenNextPage(int resId) {
        fullScreenFlipIcon.setImageResource(resId);
    }
}
