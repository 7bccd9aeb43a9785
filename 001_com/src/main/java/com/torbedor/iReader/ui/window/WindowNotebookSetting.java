/*
 * Bottom menu for choosing the notebook page-turn direction: a left-right option tagged
 * "LEFT_RIGHT" and an up-down option tagged "UP_DOWN". Both report taps to the listener given to
 * setOnMenuOnClickListener, which must be set before build because build binds it once.
 * setPageTurnType marks the chosen option. The needRefresh flag decides whether the side padding
 * equals DisplayUtil.horizontalInset; build applies it, and refreshLayout applies it again later.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;

public class WindowNotebookSetting extends WindowBase {

    private ViewGroup menuRoot;
    private View leftRightLayout;
    private View upDownLayout;
    private ImageView leftRightIcon;
    private ImageView upDownIcon;
    private TextView leftRightText;
    private TextView upDownText;
    private OnClickListener menuClickListener;
    private boolean needRefresh = false;

    public WindowNotebookSetting(Context context) {
        this(context, null);
    }

    public WindowNotebookSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowNotebookSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int defStyle) {
        super.build(defStyle);
        enableAnimation();
        menuRoot = (ViewGroup) mInflater.inflate(R.layout.menu_notebook_setting, null);
        leftRightLayout = menuRoot.findViewById(R.id.turn_left_right_ll);
        leftRightLayout.setTag("LEFT_RIGHT");
        upDownLayout = menuRoot.findViewById(R.id.turn_up_down_ll);
        upDownLayout.setTag("UP_DOWN");
        // Binds the current menuClickListener value; a listener set after build is not attached.
        leftRightLayout.setOnClickListener(menuClickListener);
        upDownLayout.setOnClickListener(menuClickListener);
        leftRightIcon = (ImageView) menuRoot.findViewById(R.id.turn_left_right_iv);
        upDownIcon = (ImageView) menuRoot.findViewById(R.id.turn_up_down_iv);
        leftRightText = (TextView) menuRoot.findViewById(R.id.turn_left_right_tv);
        upDownText = (TextView) menuRoot.findViewById(R.id.turn_up_down_tv);
        int padding = 0;
        // With needRefresh false the side padding is 0; with true both sides get horizontalInset.
        if (needRefresh) {
            padding = DisplayUtil.horizontalInset;
        }
        menuRoot.setPadding(padding, 0, padding, 0);

        addButtom(menuRoot);
    }

    public void setOnMenuOnClickListener(OnClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    /**
     * Requires build to have run, since the icons are found there. TURN_TYPE_ALT selects up-down
     * and any other value selects left-right, while the content descriptions below compare against
     * PAGE_TURN_TYPE_DEFAULT.
     */
    public void setPageTurnType(int type) {
        if (type == NotePageBitmapUtils.TURN_TYPE_ALT) {
            upDownIcon.setSelected(true);
            leftRightIcon.setSelected(false);
        } else {
            leftRightIcon.setSelected(true);
            upDownIcon.setSelected(false);
        }

        Util.setContentDesc(leftRightLayout, (type == NotePageBitmapUtils.PAGE_TURN_TYPE_DEFAULT) ? "left_right_paging/on" : "left_right_paging/off");
        Util.setContentDesc(upDownLayout, (type == NotePageBitmapUtils.PAGE_TURN_TYPE_DEFAULT) ? "up_down_paging/off" : "up_down_paging/on");

    }

    /**
     * Only stores the flag; call refreshLayout to apply it after build.
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void refreshLayout() {
        // Before build menuRoot is null and nothing changes; the flag is still applied when build
        // runs.
        if (menuRoot != null) {
            int padding = 0;
            if (needRefresh) {
                padding = DisplayUtil.horizontalInset;
            }
            menuRoot.setPadding(padding, 0, padding, 0);
        }
    }

}
