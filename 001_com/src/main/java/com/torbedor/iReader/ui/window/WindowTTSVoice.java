/*
 * Shows a bottom sheet for choosing a text-to-speech voice, with two pages switched by a sliding
 * tab strip: page 0 is a two-column grid of online voices and page 1 a grid of offline voices.
 * Callers fill the voice lists with init and the current choice with setCheckedTTS, then call
 * build, which reads those fields once to create both grids and pick the opening page. A tap on a
 * grid goes through dispatchVoiceChange, which asks the listener whether the mode may change and
 * then reports the chosen voice. The caller later pushes the accepted id back with
 * changeVoiceSuccess or changeMode so both grids redraw their checked mark.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.ReadComponent.TtsModule.Tts.bean.TTSVoice;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.slidingBar.TTSVoiceSelectSlidingTabStrip;

import theme.ColorUtil;

import tts.TtsPlayPresenter;

import java.util.ArrayList;
import java.util.List;

import adapter.VoiceGridAdapter;

public class WindowTTSVoice extends WindowBase {
    /**
     * Passed to the VoiceGridAdapter constructors in build: VOICE_ONLINE goes with the online
     * grid, VOICE_OFFLINE with the offline one.
     */
    public static final String VOICE_OFFLINE = "离线语音";
    public static final String VOICE_ONLINE  = "在线语音";
    public OnTTSVoiceChangedListener  voiceChangedListener;
    public TTSVoiceSelectSlidingTabStrip tabStrip;
    public ArrayList<View>             pageViews;
    public ImageView       mIvBack;
    public ZYViewPager     viewPager;
    public GridView        onlineGrid, offlineGrid;
    public TabAdapter      tabAdapter;
    public VoiceGridAdapter onlineAdapter, offlineAdapter;
    public List<TTSVoice>  onlineVoices;
    public List<TTSVoice>  offlineVoices;
    /**
     * Index of the page last selected, kept current by the page-change listener set in build; 0 is
     * online, 1 is offline.
     */
    public int currentPage;
    /**
     * Voice id given to both adapters as the checked one; set by setCheckedTTS and read by build
     * and changeMode.
     */
    public String checkedVoiceId;
	/**
	 * 0 means offline and 1 online, matching the listener's checkedType; build and changeMode open
	 * page 0 when it is 1 and page 1 otherwise.
	 */
	public int checkedType;
    public TtsPlayPresenter host;
	/**
	 * When true on devices below Android 6.0 (API 23), the offline page is locked: tab clicks on
	 * it bounce back to page 0 and swiping is turned off.
	 */
	public boolean ttsRestricted;


    /**
     * Used by dispatchVoiceChange in order: onTTSChangeMode is asked first and can veto the
     * change, then onTTSChangeVoice reports the pick. The name argument of onTTSChangeMode
     * receives the voice id.
     */
    public interface OnTTSVoiceChangedListener {
        /**
         * 是否允许更改播放模式
         */
        boolean onTTSChangeMode(int checkedType, String name);

        /**
         * @param checkedType 0，离线语音，1在线语音
         * @param voiceId     音色的Id
         * @param voiceName   音色的名称
         * @param position    选择的位置
         */
        void onTTSChangeVoice(int checkedType, String voiceId, String voiceName, final int position);
    }

    /**
     * Only constructor that sets host; build passes host to both VoiceGridAdapter instances, so
     * windows made with the other constructors hand them a null host.
     */
    public WindowTTSVoice(TtsPlayPresenter host) {
        super(host.getView().getContext());
        this.host = host;
    }

    public WindowTTSVoice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowTTSVoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        View bgView = new View(getContext());
        bgView.setBackgroundColor(0x80000000);
        bgView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 places the half-transparent black backdrop beneath every other view this window
        // adds.
        addView(bgView, 0);
        ViewGroup ttsContainer    = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts_voice, null);

        tabStrip = (TTSVoiceSelectSlidingTabStrip) ttsContainer.findViewById(R.id.sliding_tab);
        tabStrip.setTabTextSize(16);
        tabStrip.setUnselectedTextColor(getResources().getColor(R.color.color_222222));
        tabStrip.setSelectedTextColor(getResources().getColor(R.color.theme_color_font));
        viewPager = (ZYViewPager) ttsContainer.findViewById(R.id.view_pager);
        mIvBack = ttsContainer.findViewById(R.id.back);
        tabAdapter = new TabAdapter();
        pageViews = new ArrayList<>();
        onlineGrid = new GridView(PluginRely.getAppContext());
        onlineGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        onlineGrid.setPadding(0, Util.dipToPixel2(20), 0, Util.dipToPixel2(20));
        onlineGrid.setClipToPadding(false);
        onlineGrid.setCacheColorHint(0x00000000);
        onlineGrid.setSelector(new ColorDrawable(0x00000000));
        onlineGrid.setVerticalScrollBarEnabled(false);
        onlineGrid.setVerticalScrollBarEnabled(false);
        onlineGrid.setHorizontalScrollBarEnabled(false);
        onlineGrid.setScrollingCacheEnabled(false);
        onlineGrid.setFadingEdgeLength(0);
        onlineGrid.setScrollbarFadingEnabled(false);
        onlineGrid.setNumColumns(2);
        onlineGrid.setHorizontalSpacing(Util.dipToPixel2(12));
        onlineGrid.setVerticalSpacing(Util.dipToPixel2(12));
        onlineGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        onlineAdapter = new VoiceGridAdapter(host, VOICE_ONLINE, viewPager);
        onlineAdapter.setVoices(this.onlineVoices);
        onlineAdapter.setCheckedVoiceId(checkedVoiceId);
        onlineGrid.setAdapter(onlineAdapter);
        onlineGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (Util.inQuickClick())
                    return;
                TTSVoice voice = (TTSVoice) onlineAdapter.getItem(position);
                // false marks this as the online grid, so the listener is told type 1.
                dispatchVoiceChange(voice, false, position);
            }
        });
        // Order matters: the online grid is added first and becomes page 0, which the tab titles
        // and the checkedType-to-page mapping depend on.
        pageViews.add(onlineGrid);
        offlineGrid = new GridView(APP.getAppContext());
        offlineGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        offlineGrid.setPadding(0, Util.dipToPixel2(20), 0, Util.dipToPixel2(20));
        offlineGrid.setClipToPadding(false);
        offlineGrid.setCacheColorHint(0x00000000);
        offlineGrid.setSelector(new ColorDrawable(0x00000000));
        offlineGrid.setVerticalScrollBarEnabled(false);
        offlineGrid.setVerticalScrollBarEnabled(false);
        offlineGrid.setHorizontalScrollBarEnabled(false);
        offlineGrid.setScrollingCacheEnabled(false);
        offlineGrid.setFadingEdgeLength(0);
        offlineGrid.setScrollbarFadingEnabled(false);
        offlineGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        offlineGrid.setNumColumns(2);
        offlineGrid.setHorizontalSpacing(Util.dipToPixel2(12));
        offlineGrid.setVerticalSpacing(Util.dipToPixel2(12));
        offlineAdapter = new VoiceGridAdapter(host, VOICE_OFFLINE, viewPager);
        offlineAdapter.setVoices(this.offlineVoices);
        offlineAdapter.setCheckedVoiceId(checkedVoiceId);
        offlineGrid.setAdapter(offlineAdapter);
        offlineGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (Util.inQuickClick())
                    return;
                TTSVoice voice = (TTSVoice) offlineAdapter.getItem(position);
                dispatchVoiceChange(voice, true, position);
            }

        });
        pageViews.add(offlineGrid);

        // The adapter receives its page list before the pager receives the adapter, so getCount
        // already returns 2 on the pager's first query.
        tabAdapter.changeDataAndNotifyChanged(pageViews);
        viewPager.setAdapter(tabAdapter);

        tabStrip.setViewPager(viewPager);
        tabStrip.setTabClickListener(new TTSVoiceSelectSlidingTabStrip.OnTabClickListener() {
            @Override
            public void onTabClick(int index) {
                // Index 1 is the offline page; while the restriction applies below API 23 the
                // pager is forced back to page 0 with a toast instead of switching.
                if(index == 1 && ttsRestricted && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					viewPager.setCurrentItem(0);
					APP.showToast("抱歉，离线音色因系统升级暂停使用");
					return;
				}
                viewPager.setCurrentItem(index);
            }
        });
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the page just shown is redrawn, so its checked mark reflects any id set
                // while it was off screen.
                currentPage = position;
                if (position == 0) {
                    onlineAdapter.notifyDataSetChanged();
                } else if (position == 1) {
                    offlineAdapter.notifyDataSetChanged();
                }
            }
        });

        addButtom(ttsContainer);
        // checkedType 1 (online) opens page 0; 0 or any other value opens the offline page 1.
        if (checkedType == 1)
            viewPager.setCurrentItem(0);
        else
            viewPager.setCurrentItem(1);

		// Turning off swiping closes the other route to page 1 that the tab-click check does not
		// cover.
		if(ttsRestricted && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			viewPager.setCanScroll(false);
		}
        setButtomBackground(R.drawable.bg_tts_voice_dialog);
        ttsContainer.findViewById(R.id.line).setBackgroundColor(ColorUtil.getAlphaColor("theme_bg2", 0.1f));
    }


    /**
     * Re-syncs both grids with checkedVoiceId and moves the pager to the page matching
     * checkedType; call it after setCheckedTTS when the mode changes on an already built window.
     */
    public void changeMode() {
        offlineAdapter.setCheckedVoiceId(checkedVoiceId);
        offlineAdapter.notifyDataSetChanged();
        onlineAdapter.setCheckedVoiceId(checkedVoiceId);
        onlineAdapter.notifyDataSetChanged();
        if (checkedType == 1)
            viewPager.setCurrentItem(0);
        else
            viewPager.setCurrentItem(1);
    }


    /**
     * Pairs ids and names by index and stops at the shorter array, so 3 ids with 2 names yield 2
     * voices. If either array of a pair is null, that list is left as it was, which is null if it
     * was never filled.
     */
    public void init(String[] offlineIds, String[] offlineNames,
                     String[] onlineIds, String[] onlineNames, boolean ttsRestricted) {
        if (onlineIds != null && onlineNames != null) {
            this.onlineVoices = new ArrayList();
            for (int i = 0; i < Math.min(onlineIds.length, onlineNames.length); i++) {
                this.onlineVoices.add(new TTSVoice(onlineIds[i], onlineNames[i]));
            }
        }

        if (offlineIds != null && offlineNames != null) {
            this.offlineVoices = new ArrayList();
            for (int i = 0; i < Math.min(offlineIds.length, offlineNames.length); i++) {
                this.offlineVoices.add(new TTSVoice(offlineIds[i], offlineNames[i]));
            }
        }
		this.ttsRestricted = ttsRestricted;
    }

    /**
     * Any type other than 1 selects the offline id, so type 0 and unknown values behave the same.
     */
    public void setCheckedTTS(int type, String offlineVoiceId, String onlineVoiceId) {
        this.checkedType = type;
        if (checkedType == 1)
            this.checkedVoiceId = onlineVoiceId;
        else if (checkedType == 0)
            this.checkedVoiceId = offlineVoiceId;
        else {
            this.checkedVoiceId = offlineVoiceId;
        }
    }

    public void setOnTTSVoiceChangedListener(OnTTSVoiceChangedListener cb) {
        this.voiceChangedListener = cb;
    }

    /**
     * Gives the accepted id to both grids, whichever page it came from, and redraws them;
     * checkedVoiceId itself is not changed here.
     */
    public void changeVoiceSuccess(String newId) {
        offlineAdapter.setCheckedVoiceId(newId);
        offlineAdapter.notifyDataSetChanged();
        onlineAdapter.setCheckedVoiceId(newId);
        onlineAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing without a listener. Otherwise onTTSChangeMode gets 0 for offline or 1 for
     * online plus the voice id; only when it returns true is checkedType updated and
     * onTTSChangeVoice called with id, name and grid position. The grids keep their old check mark
     * until the caller calls changeVoiceSuccess or changeMode.
     */
    private void dispatchVoiceChange(TTSVoice voice, boolean isOffLine, final int position) {
        if (voiceChangedListener == null)
            return;
        String voiceId = voice.getVoiceId();
        String voiceName = voice.getVoiceName();
        boolean allowChangeVoice;
        if (isOffLine) {
            if (voiceChangedListener != null) {
                allowChangeVoice = voiceChangedListener.onTTSChangeMode(0, voiceId);
            } else {
                allowChangeVoice = true;
            }
        } else {
            if (voiceChangedListener != null) {
                allowChangeVoice = voiceChangedListener.onTTSChangeMode(1, voiceId);
            } else {
                allowChangeVoice = true;
            }
        }

        if (allowChangeVoice && voiceChangedListener != null) {
            checkedType = isOffLine ? 0 : 1;
            voiceChangedListener.onTTSChangeVoice(checkedType, voiceId, voiceName, position);
        }
    }

    /**
     * Serves the prebuilt grid views straight from pageList and uses each view as its own page
     * key, so isViewFromObject is an identity check.
     */
    public class TabAdapter extends PagerAdapter {

        public List<View> pageList;

        public void changeDataAndNotifyChanged(List<View> pageList) {
            this.pageList = pageList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pageList == null ? 0 : pageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view object is added each time its page is instantiated, so destroyItem
            // must have removed it from the container first; Android throws if a view that still
            // has a parent is added again.
            View view = pageList.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bounds check stops a position past the end of pageList from throwing.
            if (position < pageList.size()) {
                container.removeView(pageList.get(position));
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow page order, 0 online and 1 local; any other position gets an empty
            // title.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.tts_baidi_online_voice);
                case 1:
                    return getResources().getString(R.string.tts_baidi_local_voice);
                default:
                    return "";
            }
        }
    }
}
