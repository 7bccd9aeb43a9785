/*
 * Shows a bottom progress panel for jumping through a book. It works either by page index or by a
 * fraction of the book scaled to 0..10000. init reads the range and current position from the
 * reader core, and build inflates the layout and applies them through onChangeDivideStatus. While
 * pagination is unfinished in page mode, a disabled plain SeekBar shows pagination progress
 * instead. Seek callbacks from Line_SeekBar update the position text and chapter name and forward
 * the value to a ListenerChangeSeek.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;

import java.text.DecimalFormat;

public class WindowReadProgress extends WindowBase
{

    private TextView chapterNameView;
    private TextView nextChapterView;
    private TextView preChapterView;
    private TextView currentJumpView;

    private View.OnClickListener clickListener;

    private ImageView resetButton;
    private core readerCore;
    /**
     * Created in init, so showProgressText in percent mode requires init to have run.
     */
    private DecimalFormat df;           // 用于阅读进度

    protected int mMinValue;
    protected int mMaxValue;

    /**
     * In percent mode, progress 4567 of 10000 stands for position fraction 0.4567 and is shown as
     * "45.67%".
     */
    private final int percentScale = 10000;

    // 显示缩放比例
    protected int mMuilt = 1;
    /**
     * Holds the value set in init or by the latest onSeek. It stays -1 until init runs.
     */
    protected int mCurProgress = -1;
    private String chapterName;//章节名

    private Line_SeekBar progressBar;
    private SeekBar seekBar;
    /**
     * true: values are page indices from 0 to page count - 1. false: values run from 0 to
     * percentScale.
     */
    private boolean pageIndexMode;
    private boolean dividePageFinished = true;
    private ListenerSeekBtnClick seekBtnListener;
    private ListenerChangeSeek changeSeekListener;

    public WindowReadProgress(Context context) {
        super(context);
    }
    public WindowReadProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WindowReadProgress(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void build(int animateType)
    {
        super.build(animateType);
        // build reads mMaxValue, mMinValue, mCurProgress, mMuilt, readerCore and the listeners, so
        // init and the listener setters must be called first.
        enableAnimation();
        ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);
        progressBar = (Line_SeekBar) group.findViewById(R.id.read_jump_group_id);
        Aliquot aliquotUp = new Aliquot(0, R.drawable.icon_schedule_triangle_pressed, 1);
        Aliquot aliquotDown = new Aliquot(0, R.drawable.icon_schedule_triangle_normal, 0);
        // The two step buttons move by minus and plus mMuilt, the muilt given to init.
        aliquotUp.mAliquotValue = -mMuilt;
        aliquotDown.mAliquotValue = mMuilt;
        seekBar = (SeekBar) group.findViewById(R.id.disable_skbProgress);
        progressBar.initSeek(mMaxValue,mMinValue,mCurProgress, aliquotUp,aliquotDown,true);
        // The thumb is transparent and the bar is disabled, so this SeekBar only displays
        // pagination progress and cannot be dragged.
        seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        seekBar.setEnabled(false);
        progressBar.setListenerSeek(seekListener);
        progressBar.setListenerBtnSeek(seekBtnListener);
        resetButton = (ImageView) group.findViewById(R.id.read_jump_reset);
        resetButton.setOnClickListener(clickListener);

        nextChapterView = (TextView) group.findViewById(R.id.read_next_Chap);
        preChapterView = (TextView) group.findViewById(R.id.read_pre_Chap);
        currentJumpView = (TextView) group.findViewById(R.id.read_chap_currJump);
        chapterNameView = (TextView) group.findViewById(R.id.read_chap_Name);

        nextChapterView.setOnClickListener(clickListener);
        preChapterView.setOnClickListener(clickListener);

        // These tags let the one shared clickListener tell the previous, next and reset views
        // apart.
        preChapterView.setTag("Pre");
        nextChapterView.setTag("Next");
        // 重置
        resetButton.setTag("Reset");
        // Sets the initial visibility and texts. With value 0, an unfinished pagination shows an
        // empty pagination bar.
        onChangeDivideStatus(0);

        addButtom(group);
    }

    /**
     * In page mode a 200-page book at page 5 gives mMaxValue 199 and mCurProgress 5. In percent
     * mode, position 0.25 gives 2500 of 10000, with the cast truncating any fraction.
     */
    public void init(core readerCore, boolean pageIndexMode, int minValue, int muilt) {
        df = new DecimalFormat("0.00");// 格式化小数
        this.readerCore = readerCore;
        this.pageIndexMode = pageIndexMode;
        if(pageIndexMode){
            mMaxValue = this.readerCore.getBookPageCount() - 1;
            mCurProgress = this.readerCore.getPageIndexCur();
        } else {
            mMaxValue = percentScale;
            mCurProgress = (int) (this.readerCore.getPositionPercent() * percentScale);
        }
        dividePageFinished = this.readerCore.isDividePageFinished();
        mMuilt = muilt;
        mMinValue = minValue;
    }

    /**
     * Recomputes the range from the reader core on every call, then picks the view. The plain
     * SeekBar shows pagination progress 0..99 from value while pages are still being split in page
     * mode. Otherwise the jump bar shows the current position. Callers can call this again as
     * pagination advances.
     */
    public void onChangeDivideStatus(int value) {
        if (pageIndexMode) {
            mMaxValue = readerCore.getBookPageCount() - 1;
            mCurProgress = readerCore.getPageIndexCur();
        } else {
            mMaxValue = percentScale;
            mCurProgress = (int) (readerCore.getPositionPercent() * percentScale);
        }
        dividePageFinished = readerCore.isDividePageFinished();
        // 未分页完成，显示进度百分比progressbar
        if (!dividePageFinished && pageIndexMode) {
            progressBar.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
            currentJumpView.setVisibility(View.VISIBLE);

            currentJumpView.setText(APP.getString(R.string.being_paged));

            seekBar.setMax(99);
            seekBar.setProgress(value);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.GONE);
            // Setting INVISIBLE here overrides the VISIBLE set just above. The views keep their
            // layout space but show nothing for a temporary chapter.
            if (readerCore.isTempChapterCur()) {
                // 如果是临时章节，直接隐藏提示View
                progressBar.setVisibility(View.INVISIBLE);
                currentJumpView.setVisibility(View.INVISIBLE);
                chapterNameView.setVisibility(View.INVISIBLE);
            } else {
                showProgressText(mCurProgress, mMaxValue);
                progressBar.setSeekParam(mMaxValue,mMinValue,mCurProgress);

                chapterName = readerCore.getChapterNameCur();
                showChapterName(chapterName);
                progressBar.setVisibility(View.VISIBLE);

                chapterNameView.setVisibility(View.VISIBLE);
                // mMaxValue is below 0 only in page mode with a page count of 0 (0 - 1 = -1). The
                // position text is then hidden.
                if (mMaxValue >= 0) {
                    currentJumpView.setVisibility(View.VISIBLE);
                } else {
                    currentJumpView.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    public void setListenerChangeSeek(ListenerChangeSeek listenerChangeSeek)
    {
        this.changeSeekListener = listenerChangeSeek;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listenerSeekBtnClick)
    {
        this.seekBtnListener = listenerSeekBtnClick;
    }

    private ListenerSeek seekListener = new ListenerSeek() {

        @Override
        public void onSeek(View v, int value, int oldValue) {
            // 获得进度
            mCurProgress = value;
            if (changeSeekListener != null) {
                changeSeekListener.onSeekChange(v, mCurProgress);
            }
            String chapterName = readerCore.getChapterNameCur();
            if (chapterName != null) {
                WindowReadProgress.this.chapterName = chapterName;
                showChapterName(chapterName);
            } else {
                showChapterName("");
            }
        }

        @Override
        public void adjust(View v, int value, int maxValue) {
            // Ignores negative values and an empty range. This also keeps showProgressText from
            // dividing by a maxValue of 0.
            if (value < 0 || maxValue <= 0) {
                return;
            }
            if (dividePageFinished) {
                showProgressText(value, maxValue);
            }
            String chapterName;
            if (pageIndexMode) {
                chapterName = readerCore.getChapterNameByPageIndex(value);
            } else {
                // Converts back to a fraction for the core, for example 2500 becomes 0.25f.
                chapterName = readerCore.getChapterNameByPercent(value/((float)percentScale));
            }
            if (chapterName != null) {
                WindowReadProgress.this.chapterName = chapterName;
                showChapterName(chapterName);
            } else {
                showChapterName("");
            }
        }
    };

    private void showChapterName(String chapterName) {
        if (chapterNameView != null) {
            // Non-empty names are converted by core.convertStrFanJian when the read config's
            // mLanguage flag is set. Empty or null names are shown as they are.
            if(!TextUtils.isEmpty(chapterName) && ConfigMgr.getInstance().getReadConfig().mLanguage){
                chapterName = core.convertStrFanJian(chapterName,1);
            }
            chapterNameView.setText(chapterName);
        }
    }
    @SuppressLint("SetTextI18n")
    private void showProgressText(int value, int maxValue) {
        if (currentJumpView == null) {
            return;
        }
        if(pageIndexMode){
            // The additions happen as int arithmetic before string concatenation, since + is
            // left-associative. For example, value 0 and maxValue 199 give "1/200".
            currentJumpView.setText(value+1+"/"+(maxValue+1));
        } else {
            // floor(value*10000/maxValue)/100 gives a percentage with two decimals. For example,
            // 4567 of 10000 gives 4567 and then "45.67%".
            double p = Math.floor(value * (float) percentScale / maxValue);
            currentJumpView.setText(df.format(p/100d)+"%");
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

}
