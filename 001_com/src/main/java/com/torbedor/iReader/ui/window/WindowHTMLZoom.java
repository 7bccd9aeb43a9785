/*
 * Bottom panel with zoom-out and zoom-in buttons, plus an optional switch for the two-finger zoom
 * setting. Both buttons share one click listener, and the tags -1 and +1 tell it which way to
 * zoom. The click and check listeners are read during build, so they must be set first; setting
 * them later has no effect on the buttons or the switch.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.Line_SwitchCompat;
import com.torbedor.iReader.View.box.listener.CheckChangeListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class WindowHTMLZoom extends WindowBase {
    private OnClickListener zoomClickListener;
    private Line_SwitchCompat zoomSwitch;
    private ImageView zoomMinusButton, zoomAddButton;
    private CheckChangeListener checkChangeListener;
    /**
     * While true, build hides the switch with GONE and gives it no text, state or listener.
     */
    private boolean zoomSwitchHidden = false;

    public WindowHTMLZoom(Context context) {
        super(context);
    }

    public WindowHTMLZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowHTMLZoom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void build(int topStatusHeight) {
        super.build(topStatusHeight);
        enableAnimation();
        ViewGroup bodyView = (ViewGroup) mInflater.inflate(R.layout.pop_zoom, null);
        zoomMinusButton = (ImageView) bodyView.findViewById(R.id.zoom_minus);
        zoomAddButton = (ImageView) bodyView.findViewById(R.id.zoom_add);
        zoomSwitch = (Line_SwitchCompat) bodyView.findViewById(R.id.setting_read_disable_zoom_id);
        if (!zoomSwitchHidden) {
            zoomSwitch.setSubjectText(APP.getString(R.string.setting_disablezoom));
            zoomSwitch.setSubjectColor(getResources().getColor(R.color.color_b2ffffff));
            // The switch starts from the read config's mEnableChmZoom value.
            zoomSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
            zoomSwitch.setListenerCheck(checkChangeListener);
        } else {
            zoomSwitch.setVisibility(View.GONE);
        }
        // The direction tag: -1 zooms out and +1 zooms in, so one shared listener can apply the
        // tag as a step.
        zoomMinusButton.setTag(-1);
        zoomMinusButton.setOnClickListener(zoomClickListener);
        zoomAddButton.setTag(1);
        zoomAddButton.setOnClickListener(zoomClickListener);
        addButtom(bodyView);
        // The content description records the setting's on or off state at build time and is not
        // updated when the switch toggles.
        Util.setContentDesc(zoomSwitch,
                ConfigMgr.getInstance().getReadConfig().mEnableChmZoom ? "zoom_two_finger_disable/on"
                        : "zoom_two_finger_disable/off");
    }

    public void setZoomClickListener(OnClickListener zoomClickListener) {
        this.zoomClickListener = zoomClickListener;
    }

    public void setListenerCheck(CheckChangeListener l) {
        checkChangeListener = l;
    }
}
