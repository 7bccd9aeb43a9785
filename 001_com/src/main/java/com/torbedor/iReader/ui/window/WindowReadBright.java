/*
 * Brightness panel with a stepping seek bar, a follow-system-brightness toggle shown in two
 * styles, and an eye-protection item. It can run as its own window through build, or be embedded
 * in another layout through buildView. Either way, init must supply the range, current value, step
 * and system-follow flag first, because buildView reads them once to set up the seek bar. Bar
 * moves reach ListenerBright.onChangeBright. Either system toggle flips the shared
 * mEnableSysBright flag, reports it through onSwitchSys and repaints only its own view.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class WindowReadBright extends WindowBase
{

    /** 最大值 最小值 */
    protected int  mMaxValue, mMinValue;
    /** 每次触摸滑动响应拉动值的 倍增 */
    protected int  mMuilt   = 1;
    /**
     * Stays -1 until init supplies the current brightness, and is then updated on every adjust
     * callback.
     */
    protected int  mCurProgress = -1;

    private TextView  systemLightText;
    private TextView readStyleLightText;
    private ImageView readStyleLightIcon;
    private LinearLayout eyeProtectLayout;
    private View nightEyesLayout;
    private TextView eyeProtectText;
    private ImageView eyeProtectIcon;
    private LinearLayout readStyleLightLayout;

    private Line_SeekBar seekBar;

    /**
     * Shared by both system toggles, so a tap on either one flips the same flag.
     */
    protected boolean mEnableSysBright;

    /**
     * The toggle handlers in buildView call this without a null check, so it must be set before
     * the panel can be tapped.
     */
    private ListenerBright brightListener;

    /**
     * Stored by the overridden setOnClickListener and attached only to the eye-protection item
     * when buildView runs.
     */
    private OnClickListener clickListener;

    private OnLongClickListener longClickListener;
	
	private ListenerSeek seekListener = new ListenerSeek()
    {
        @Override
        public void onSeek(View seek, int progress, int progressPre)
        {

        }

        // onSeek does nothing, so only adjust changes brightness. It stores and forwards every
        // progress value, even one equal to the previous value.
        @Override
        public void adjust(View src, int progress, int progressPre)
        {
        	mCurProgress  = progress;
            if (brightListener != null)
                brightListener.onChangeBright(mCurProgress);
        }
    };
    
    public WindowReadBright(Context context) {
        super(context);
    }

    public WindowReadBright(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadBright(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param max 最大值
     * @param min 最小值
     * @param cur 当前值
     * @param muilt 亮度 增大值，亮度增长或减小
     * @param enableSysBright 是否跟随系统亮度
     * */
    public void init(int max, int min, int cur, int muilt, boolean enableSysBright) {
        // Only stores the values. buildView reads them once to set up the seek bar, so calling
        // init again after building does not reconfigure the bar.
        mMaxValue = max;
        mCurProgress = cur;
        mMuilt = muilt;
        mMinValue = min;
        mEnableSysBright = enableSysBright;
    }


    @Override
    public void build(int id)
    {
        super.build(id);
        enableAnimation();
        ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_bright, null);
        buildView(group);
        addButtom(group);
        // The accessibility labels can only be set after buildView, because that is where seekBar
        // is assigned.
        Util.setContentDesc(seekBar.getDecreaseView(), "reduce_lightness_button");
        Util.setContentDesc(seekBar.getIncreaseView(), "enhance_lightness_button");
    }

    public void buildView(ViewGroup group) {
        nightEyesLayout = group.findViewById(R.id.night_eyes_ll);
        seekBar = (Line_SeekBar) group.findViewById(R.id.read_bright_adjust_group_id);
        readStyleLightLayout = (LinearLayout) group.findViewById(R.id.read_style_light_ll);
        readStyleLightText = (TextView) readStyleLightLayout.findViewById(R.id.read_style_light_tv);
        readStyleLightIcon = (ImageView) readStyleLightLayout.findViewById(R.id.read_style_light_iv);
        eyeProtectLayout = (LinearLayout) group.findViewById(R.id.eyes_protect_ll);
        eyeProtectText = (TextView) eyeProtectLayout.findViewById(R.id.eyes_protect_tv);
        eyeProtectIcon = (ImageView) eyeProtectLayout.findViewById(R.id.eyes_protect_iv);
        // Integer tag that lets the shared click listener recognise the eye-protection item.
        eyeProtectLayout.setTag(5);
        eyeProtectLayout.setOnClickListener(clickListener);
        eyeProtectLayout.setOnLongClickListener(longClickListener);
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            eyeProtectText.setTextColor(Color.parseColor("#888bb900"));
            eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon2);
        } else {
            eyeProtectText.setTextColor(Color.parseColor("#666666"));
            eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon1);
        }

        // The two end controls carry opposite step values. For example, with mMuilt = 10 the
        // small-icon control gets -10 and the large-icon control gets +10.
        Aliquot light = new Aliquot(0, R.drawable.icon_adjust_bright_small, 1);
        Aliquot dark = new Aliquot(0, R.drawable.icon_adjust_bright_large, 0);
        light.mAliquotValue = -mMuilt;
        dark.mAliquotValue = mMuilt;
        seekBar.initSeek(mMaxValue, mMinValue, mCurProgress, light, dark, false);
        seekBar.setListenerSeek(seekListener);
        systemLightText = (TextView) group.findViewById(R.id.system_tv);
        // Paints the read-style toggle to match the flag passed to init before any tap happens.
        onChangeSysSwitch(mEnableSysBright);
        readStyleLightLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the shared flag, reports it, then repaints only the read-style icon and
                // text. The systemLightText view keeps its previous look until
                // onChangeSysSwitchPDF runs.
                mEnableSysBright = !mEnableSysBright;
                brightListener.onSwitchSys(mEnableSysBright);
                onChangeSysSwitch(mEnableSysBright);
            }
        });
        // Must come after systemLightText is looked up, because onChangeSysSwitchPDF dereferences
        // it without a check.
        onChangeSysSwitchPDF(mEnableSysBright);
        systemLightText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mEnableSysBright = !mEnableSysBright;
                // Reports the new state under key tg, with "1" when following system brightness
                // and "0" when not.
                ArrayMap<String,String> map=new ArrayMap<>();
                map.put("tg", mEnableSysBright?"1":"0");
                BEvent.event("bkmu0703",map);
                brightListener.onSwitchSys(mEnableSysBright);
                onChangeSysSwitchPDF(mEnableSysBright);
            }
        });
    }

    /**初始化拉位置*/
    public void setSeekProgress(int progress) {
        // Does nothing before buildView has created the seek bar.
        if (seekBar != null) {
            seekBar.setSeekProgress(progress);
        }
    }

    public void goneNight() {
        if (nightEyesLayout == null) return;

        nightEyesLayout.setVisibility(GONE);
    }

    public void onChangeSysSwitch(boolean on) {
        if (on) {
            readStyleLightIcon.setImageResource(R.drawable.menu_light_icon2);
            readStyleLightText.setTextColor(Color.parseColor("#e8554d"));
        } else {
            readStyleLightIcon.setImageResource(R.drawable.menu_light_icon1);
            readStyleLightText.setTextColor(Color.parseColor("#666666"));
        }
    }
	
	/**
     * pdf跟随系统亮度 显示
     * */
    public void showPDFSystemLight(){
    	// Does nothing before buildView has looked up the view.
    	if(systemLightText!=null){
    		systemLightText.setVisibility(VISIBLE);
    	}
    }

    public void setListenerBright(ListenerBright listener) {
        brightListener = listener;
    }

    /**更新护眼icon*/
    public void setEyeProctectBg(int resId, String color) {
        // Each view is skipped if it is not built yet. The color string must be in a format
        // Color.parseColor accepts, or that call throws IllegalArgumentException.
        if (eyeProtectIcon != null) eyeProtectIcon.setImageResource(resId);
        if (eyeProtectText != null) eyeProtectText.setTextColor(Color.parseColor(color));
    }

    public void refreshEyeProtectImage() {
        // Returns early until buildView has created the eye-protection views. Otherwise it
        // repaints them from the current read config, in the same way buildView does.
        if (eyeProtectLayout == null || eyeProtectText == null || eyeProtectIcon == null) return;
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            eyeProtectText.setTextColor(Color.parseColor("#888bb900"));
            eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon2);
        } else {
            eyeProtectText.setTextColor(Color.parseColor("#666666"));
            eyeProtectIcon.setImageResource(R.drawable.menu_eyes_icon1);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
    }

    public void setEnableSysBright(boolean enableSysBright) {
        // Repaints systemLightText directly, so it must only be called after buildView.
        mEnableSysBright = enableSysBright;
        onChangeSysSwitchPDF(mEnableSysBright);
    }

    /**
     * Only updates the systemLightText view's selection, color and accessibility text; the
     * read-style icon is handled by onChangeSysSwitch.
     */
    public void onChangeSysSwitchPDF(boolean on) {
        if (on) {
            systemLightText.setSelected(true);
            systemLightText.setTextColor(Color.parseColor("#e8554d"));
            Util.setContentDesc(systemLightText, "sys_lightness/on");
        } else {
            systemLightText.setSelected(false);
            systemLightText.setTextColor(Color.parseColor("#999999"));
            Util.setContentDesc(systemLightText, "sys_lightness/off");
        }
    }

}
