/*
 * Newer brightness panel built from a stepping seek bar and two switch rows: one to follow system
 * brightness and one for eye protection, with optional theme colouring. init stores the range,
 * current value, step, system flag and theme flag. build then inflates the layout, wires the
 * controls, attaches it and paints it through setTheme, so init must come first. Seek moves that
 * change the value go to ListenerBright and turn the system switch off. The system switch reports
 * through onSwitchSys, and the eye switch updates the read config through Util, rolling itself
 * back when protection stays off.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.Line_SwitchCompat;
import com.torbedor.iReader.View.box.listener.CheckChangeListener;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.reader.helper.ThemeColorHelper;

public class WindowReadBrightNew extends WindowBase {

    /**
     * 最大值 最小值
     */
    protected int mMaxValue, mMinValue;
    /**
     * 每次触摸滑动响应拉动值的 倍增
     */
    protected int mMuilt = 1;
    /**
     * Stays -1 until init supplies a value. The seek listener compares against it, so only real
     * changes are forwarded.
     */
    protected int mCurProgress = -1;
    private boolean sysBrightEnabled;
    /**
     * Read by setTheme; the theme is applied only when this is true and ThemeColorHelper.textColor
     * is non-zero.
     */
    private boolean themeEnabled;

    private Line_SeekBar seekBar;
    private Line_SwitchCompat systemLightSwitch;
    private Line_SwitchCompat protectEyesSwitch;
    private ViewGroup rootView;
    private View firstLine;
    private View secondLine;

    private ListenerBright brightListener;

    public WindowReadBrightNew(Context context) {
        super(context);
    }

    public WindowReadBrightNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadBrightNew(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param max   最大值
     * @param min    最小值
     * @param cur        当前值
     * @param muilt      亮度 增大值，亮度增长或减小
     */
    public void init(int max, int min, int cur, int muilt, boolean enableSysBright,boolean enableTheme) {
        mMaxValue = max;
        mCurProgress = cur;
        mMuilt = muilt;
        mMinValue = min;
        sysBrightEnabled = enableSysBright;
        themeEnabled = enableTheme;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        rootView = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_bright_new, null);
        buildView(rootView);
        addButtom(rootView);
        // Runs after buildView and addButtom, because it paints rootView, both divider lines and
        // the seek bar's end controls.
        setTheme();
        Util.setContentDesc(seekBar.getDecreaseView(), "reduce_lightness_button");
        Util.setContentDesc(seekBar.getIncreaseView(), "enhance_lightness_button");
    }

    private CheckChangeListener switchCheckListener = new CheckChangeListener() {
        @Override
        public void onCheck(View v, boolean isCheckNew) {
            // Both switches share this listener and are told apart by identity. brightListener is
            // called without a null check, so it must be set before the system switch can be
            // toggled.
            if (v == systemLightSwitch) {
                sysBrightEnabled = isCheckNew;
                brightListener.onSwitchSys(sysBrightEnabled);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", sysBrightEnabled ? "1" : "0");
                BEvent.event("bkmu0703", map);
            } else if (v == protectEyesSwitch) {
                // Reads the config before and after Util.changeProtectEyesMIUILocal to see whether
                // the request took effect. For example, turning the switch on while the setting
                // stays false (old false, new false) moves the switch back to off.
                boolean oldProtectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
                Util.changeProtectEyesMIUILocal(isCheckNew);
                boolean newProtectEyes = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
                if (oldProtectEyes == false && newProtectEyes == false) {
                    // 护眼模式未能开启，开关复原
                    protectEyesSwitch.setChecked(oldProtectEyes);
                }
                ArrayMap<String, String> map = new ArrayMap<>();
                // tg is "1" when the resulting setting is off and "0" when it is on, read after
                // the attempted change.
                map.put("tg", !newProtectEyes ? "1" : "0");
                BEvent.event("ep_cartoon", map);
            }
        }
    };

    public void buildView(ViewGroup group) {
        seekBar = (Line_SeekBar) group.findViewById(R.id.read_bright_adjust_group_id);
        firstLine = group.findViewById(R.id.linefirst);
        secondLine = group.findViewById(R.id.linesecond);
        systemLightSwitch = (Line_SwitchCompat) group.findViewById(R.id.read_bright_syslight);
        protectEyesSwitch = (Line_SwitchCompat) group.findViewById(R.id.read_bright_proeye);
        Aliquot light = new Aliquot(0, R.drawable.icon_adjust_bright_small, 1);
        Aliquot dark = new Aliquot(0, R.drawable.icon_adjust_bright_large, 0);
        light.mAliquotValue = -mMuilt;
        dark.mAliquotValue = mMuilt;
        // The decrease control steps by -mMuilt and the increase control by +mMuilt, using the
        // range and current value that init stored.
        seekBar.initSeek(mMaxValue, mMinValue, mCurProgress, light, dark, false);
        seekBar.setListenerSeek(seekListener);
        systemLightSwitch.setSubjectText(APP.getString(R.string.setting_read_bright));
        protectEyesSwitch.setSubjectText(APP.getString(R.string.setting_protect_eyes_model_text));

        // The system switch starts from the flag passed to init, and the eye switch starts from
        // the current read config.
        systemLightSwitch.setChecked(sysBrightEnabled);
        protectEyesSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mProtectEyes);
        systemLightSwitch.setListenerCheck(switchCheckListener);
        protectEyesSwitch.setListenerCheck(switchCheckListener);
    }

    public void setTheme() {
        // The theme path runs only when a theme text color exists and init enabled theming.
        // Otherwise the else branch sets the fixed default backgrounds, icons and text colors, so
        // a repeat call with theming off restores the defaults.
        if (ThemeColorHelper.textColor != 0 && themeEnabled) {
            ThemeColorHelper.applyBackground(rootView);
            ThemeColorHelper.applyBackgroundAlpha(firstLine, 0.1f);
            ThemeColorHelper.applyBackgroundAlpha(secondLine, 0.1f);
            ThemeColorHelper.tintDrawable(seekBar.getDecreaseView().getBackground());
            ThemeColorHelper.tintDrawable(seekBar.getIncreaseView().getBackground());
            //文字颜色
            systemLightSwitch.setSubjectColor(ThemeColorHelper.textColor);
            protectEyesSwitch.setSubjectColor(ThemeColorHelper.textColor);
        } else {
            rootView.setBackgroundColor(getResources().getColor(R.color.read_menu_bg));
            seekBar.getDecreaseView().setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_adjust_bright_small));
            seekBar.getIncreaseView().setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_adjust_bright_large));

            firstLine.setBackgroundColor(0x26ffffff);
            secondLine.setBackgroundColor(0x26ffffff);

            //文字颜色
            systemLightSwitch.setSubjectColor(getResources().getColor(R.color.color_b2ffffff));
            protectEyesSwitch.setSubjectColor(getResources().getColor(R.color.color_b2ffffff));
        }
    }

    /**
     * 初始化拉位置
     */
    public void setSeekProgress(int progress) {
        // Does nothing before buildView has created the seek bar.
        if (seekBar != null) {
            seekBar.setSeekProgress(progress);
        }
    }

    /**
     * 拉动回调
     */
    private ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void onSeek(View seek, int progress, int progressPre) {

        }

        @Override
        public void adjust(View src, int progress, int progressPre) {
            // Repeated callbacks with the same value are ignored. For example, going from 40 to 40
            // does nothing, while going from 40 to 45 stores 45 and notifies the listener.
            if (mCurProgress != progress) {
                mCurProgress = progress;
                if (brightListener != null) {
                    brightListener.onChangeBright(mCurProgress);
                }
                //拖动时关闭系统亮度
                if (systemLightSwitch.isChecked()){
                    systemLightSwitch.setChecked(false);
                }
            }
        }
    };

    /**
     * Must be set before the system switch is toggled, because switchCheckListener calls it
     * without a null check. The seek listener does check for null.
     */
    public void setListenerBright(ListenerBright listener) {
        brightListener = listener;
    }

}
