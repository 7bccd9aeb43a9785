/*
 * Builds the PDF reader's "more" menu panel. build inflates the menu layout, embeds a
 * WindowReadBright brightness panel in its adjust-bright area, tags each item and routes taps to
 * listeners supplied from outside. The listeners and setNeedRefresh must be set before build,
 * because build reads them once. After that, the switch methods, setReadModeByPage and
 * refreshLayout update the built views to match state the caller owns: orientation, eye protection
 * and paging mode. The initial eye-protection look comes from the shared read config.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;

/**
 * pdf读书界面更多操作界面
 * 
 * */
public class WindowPdfReadMore extends WindowBase {

    /**
     * Null until build runs, so refreshLayout checks it before touching the padding.
     */
    ViewGroup                   menuView;
    /**
     * One listener serves all five menu items, which it tells apart by the view tags set in build.
     * It is attached only inside build, so replacing it later does not reach views that are
     * already built.
     */
    private OnClickListener     menuClickListener;
    private OnLongClickListener menuLongClickListener;
    private ImageView           turnLeftRightIcon;
    private TextView            turnLeftRightText;
    private ImageView           turnUpDownIcon;
    private TextView            turnUpDownText;
    private ImageView           eyeProtectIcon;
    private ImageView           adjustScreenIcon;
    private TextView            adjustScreenText;
    /**
     * Created in the constructor so the caller can configure it through getWindowReadBright before
     * build calls buildView on it.
     */
    private WindowReadBright    brightWindow;
    private View                protectEyesLayout;
    private View                turnLeftRightLayout;
    private View                turnUpDownLayout;
    private View                adjustScreenLayout;
    /**
     * When true, the menu gets DisplayUtil.sidePadding on both the left and right edges, and no
     * horizontal padding otherwise.
     */
    private boolean             needRefresh = false;

    public WindowPdfReadMore(Context context) {
        this(context, null);
    }

    public WindowPdfReadMore(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowPdfReadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        brightWindow = new WindowReadBright(context);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();

        menuView = (ViewGroup) mInflater.inflate(R.layout.menu_pdf_more, null);

        LinearLayout brightLl = (LinearLayout) menuView.findViewById(R.id.adjust_bright_ll);
        // Uses buildView rather than build, so the brightness controls are placed inside this menu
        // instead of opening their own window. The panel's init, click listeners and bright
        // listener therefore have to be set before this line.
        brightWindow.buildView(brightLl);

        protectEyesLayout = menuView.findViewById(R.id.protect_eyes_ll);
        // These string tags are the only thing the shared click listener has to identify the item:
        // PROTECT_EYES, LEFT_RIGHT, UP_DOWN, ADJUST_SCREEN_LL and SETTING.
        protectEyesLayout.setTag("PROTECT_EYES");
        turnLeftRightLayout = menuView.findViewById(R.id.turn_left_right_ll);
        turnLeftRightLayout.setTag("LEFT_RIGHT");
        turnUpDownLayout = menuView.findViewById(R.id.turn_up_down_ll);
        turnUpDownLayout.setTag("UP_DOWN");
        adjustScreenLayout = menuView.findViewById(R.id.adjust_screen_ll);
        adjustScreenLayout.setTag("ADJUST_SCREEN_LL");
        View menuSettingMore = menuView.findViewById(R.id.menu_setting_more_tv);
        menuSettingMore.setTag("SETTING");

        Util.setContentDesc(menuSettingMore, "more_settings_button");
        protectEyesLayout.setOnClickListener(menuClickListener);
        turnLeftRightLayout.setOnClickListener(menuClickListener);
        turnUpDownLayout.setOnClickListener(menuClickListener);
        adjustScreenLayout.setOnClickListener(menuClickListener);
        menuSettingMore.setOnClickListener(menuClickListener);
        // Only the eye-protection item gets the long-click listener.
        protectEyesLayout.setOnLongClickListener(menuLongClickListener);

        adjustScreenIcon = (ImageView) menuView.findViewById(R.id.adjust_screen_iv);
        adjustScreenText = (TextView) menuView.findViewById(R.id.adjust_screen_tv);
        eyeProtectIcon = (ImageView) menuView.findViewById(R.id.pdf_eyes_protect_iv);
        turnLeftRightIcon = (ImageView) menuView.findViewById(R.id.turn_left_right_iv);
        turnUpDownIcon = (ImageView) menuView.findViewById(R.id.turn_up_down_iv);
        turnLeftRightText = (TextView) menuView.findViewById(R.id.turn_left_right_tv);
        turnUpDownText = (TextView) menuView.findViewById(R.id.turn_up_down_tv);
        // The initial icon and accessibility description come from the read config. Later changes
        // go through switchProtectEyesStatus, which sets the same pair.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon2);
            Util.setContentDesc(protectEyesLayout, "eye_protect/on");
        } else {
            eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon1);
            Util.setContentDesc(protectEyesLayout, "eye_protect/off");
        }

        // For example, with needRefresh true and a sidePadding of 24, the menu gets 24 on the left
        // and right and 0 on the top and bottom.
        int padding = needRefresh ? DisplayUtil.sidePadding: 0;
        menuView.setPadding(padding, 0, padding, 0);
        addButtom(menuView);
    }

    /**
     * Must be called before build, which attaches this listener to the five items.
     */
    public void setOnMenuOnClickListener(OnClickListener onClickListener) {
        menuClickListener = onClickListener;
    }

    public void setOnMenuLongClickListener(OnLongClickListener longClickListener) {
        menuLongClickListener = longClickListener;
    }

    public void switchAdjustScreenStatus(boolean isPortrait) {

        // Before build these views are null, so the call does nothing.
        if (adjustScreenIcon != null && adjustScreenText != null) {
            if (!isPortrait) {//竖屏
                adjustScreenIcon.setImageResource(R.drawable.menu_screen_icon_h);
                adjustScreenText.setText(R.string.dialog_menu_read_screen_V);
                Util.setContentDesc(adjustScreenLayout, "vertical_screen_button");
            } else {//横屏
                adjustScreenIcon.setImageResource(R.drawable.menu_screen_icon_h);
                adjustScreenText.setText(R.string.dialog_menu_read_screen_H);
                Util.setContentDesc(adjustScreenLayout, "horizontal_screen_button");
            }

        }

    }

    /**
     * Has no null check, so it must only be called after build.
     */
    public void switchProtectEyesStatus(boolean isProtectMode) {
        if (isProtectMode) {
            eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon2);
            Util.setContentDesc(protectEyesLayout, "eye_protect/on");
        } else {
            eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon1);
            Util.setContentDesc(protectEyesLayout, "eye_protect/off");
        }
    }

    /**
     * The chosen mode's icon is always enabled and selected. The other mode's icon, its parent and
     * its label follow isEnable. For example, isPaged true with isEnable false selects left-right
     * paging and greys out the whole up-down item.
     */
    public void setReadModeByPage(boolean isPaged, boolean isEnable) {
        if (isPaged) {
            turnLeftRightIcon.setEnabled(true);
            turnLeftRightIcon.setSelected(true);
            turnUpDownIcon.setSelected(false);
            turnUpDownIcon.setEnabled(isEnable);
            ((View) turnUpDownIcon.getParent()).setEnabled(isEnable);
            turnUpDownText.setEnabled(isEnable);
        } else {
            turnUpDownIcon.setEnabled(true);
            turnUpDownIcon.setSelected(true);
            turnLeftRightIcon.setSelected(false);
            turnLeftRightIcon.setEnabled(isEnable);
            ((View) turnLeftRightIcon.getParent()).setEnabled(isEnable);
            turnLeftRightText.setEnabled(isEnable);
        }

        // The descriptions mark which mode is on, whatever isEnable is.
        Util.setContentDesc(turnLeftRightLayout, isPaged ? "left_right_paging/on" : "left_right_paging/off");
        Util.setContentDesc(turnUpDownLayout, isPaged ? "up_down_paging/off" : "up_down_paging/on");
    }

    public WindowReadBright getWindowReadBright() {
        return brightWindow;
    }

    /**
     * Only stores the flag; it takes effect at the next build or refreshLayout call.
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void refreshLayout() {
        if (menuView != null) {
            int padding = needRefresh ? DisplayUtil.sidePadding: 0;
            menuView.setPadding(padding, 0, padding, 0);
        }
    }

}
