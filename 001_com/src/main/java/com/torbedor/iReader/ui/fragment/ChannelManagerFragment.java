/*
 * Lets the user manage reading channels: the channels the user has chosen sit in a draggable grid,
 * and the remaining channels sit in a second grid that is stacked below it. Tapping an item
 * animates it into the other grid. Both adapters are changed only when that animation ends, and
 * the lower block is slid so the two grids stay stacked. The lists come from ChannelManager, and
 * the views must be looked up before initData gives them adapters. While a move is running,
 * mIsAnimating (together with the drag grid's busy state) blocks clicks, edit toggling and close.
 * On close, the fragment reports to the listener and persists the lists when they changed.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import app.channel.ChannelManager2;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelData;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelEditAdapter;
import com.torbedor.iReader.ui.adapter.ChannelGridAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChannelManagerPresenter;
import com.torbedor.iReader.ui.view.booklibrary.DraggableGridView;
import com.torbedor.iReader.ui.view.booklibrary.MoreChannelGridView;
import com.torbedor.iReader.ui.view.booklibrary.VoiceChannelConfig;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * <p><b>频道管理窗口</b></p>
 */
public class ChannelManagerFragment extends BaseFragment<ChannelManagerPresenter> implements AdapterView.OnItemClickListener {

    /**
     * Bundle key for the list of channels the caller was showing; initData compares it with the
     * current list to decide whether the data changed.
     */
    public static final String ORIGINAL_CHANNELS = "original_channels";
    /**
     * Bundle key for the caller's selected index within that original list; it defaults to 0 when
     * absent.
     */
    public static final String CURRENT_SELECTED_ITEM = "currSelected";

    /**
     * Starts as an index into the original list; initData remaps it to a position in
     * mUserMergeChannelList.
     */
    private int mCurrSelectedItem;
    private ArrayList<Channel> mOriginChannels;
    private int mMoveY;
    private View mRootView;
    private ScrollView mScrollView;
    private ViewGroup mRlUserChannel;
    private ViewGroup mRlMoreChannel;
    private TextView mTvEdit;
    private TextView mTvChannelOperation;
    private DraggableGridView mUserChannelGridView;
    private MoreChannelGridView mMoreChannelGridView;
    private ChannelEditAdapter mUserChannelAdapter;
    private ChannelGridAdapter mMoreChannelAdapter;
    private ArrayList<Channel> mMoreChannelList;
    /**
     * The list the user-grid adapter is built from; the same reference is passed to OnClose and
     * serialized by saveChannels.
     */
    private ArrayList<Channel> mUserMergeChannelList;
    /**
     * Read only by saveChannels, whose ArrayList copy constructor needs it to be non-null.
     */
    private ArrayList<Channel> mActivityChannelList;
    private String mChannelIds;
    private boolean mIsInitiativeChange;   // 用户手动改变频道
    /**
     * Set when a move or a grid slide starts, and cleared 20 ms after the first redraw that
     * follows the adapter update.
     */
    private boolean mIsAnimating;
    private boolean mIsScrolling;
    /**
     * Set on API 16 and above; translateGrid then puts the lower block in a hardware layer, but
     * only for upward slides.
     */
    private boolean mOpenHardwareAccelerated;

    private OnCloseListener mCloseListener;

    /**
     * The third argument receives the user adapter's data-changed flag, and selectedIndex is the
     * adapter's selected position.
     */
    public interface OnCloseListener {
        void OnClose(ArrayList<Channel> changed, int selectedIndex, boolean isSelectdChanged);
    }

    /**
     * Goes through the no-argument factory so the presenter is attached, then sets the arguments
     * that onCreateView reads.
     */
    public static ChannelManagerFragment newInstance(Bundle bundle) {
        ChannelManagerFragment fragment = newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The presenter is set here, so a fragment built directly with the constructor would not have
     * one.
     */
    public static ChannelManagerFragment newInstance() {
        ChannelManagerFragment fragment = new ChannelManagerFragment();
        fragment.setPresenter(new ChannelManagerPresenter(fragment));
        return fragment;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.channel_manager);
        // Clicking the navigation icon reaches onNavigationClick, which closes the window.
        mToolbar.setNavigationIcon(R.drawable.booklibrary_channel_manager_close_icon_selector);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mCurrSelectedItem = arguments.getInt(CURRENT_SELECTED_ITEM, 0);
            mOriginChannels = arguments.getParcelableArrayList(ORIGINAL_CHANNELS);
        }

        // init view
        mRootView = inflater.inflate(R.layout.booklibrary_window_channel_manager, null, true);
        mScrollView = mRootView.findViewById(R.id.sv_channel_manager);
        mRlUserChannel = mRootView.findViewById(R.id.rl_user_channel_grid);
        mRlMoreChannel = mRootView.findViewById(R.id.rl_more_channel_grid);
        mTvEdit = mRootView.findViewById(R.id.tv_edit);
        mTvChannelOperation = mRootView.findViewById(R.id.tv_channel_operation);
        mUserChannelGridView = mRootView.findViewById(R.id.grid_my_channel);
        mMoreChannelGridView =  mRootView.findViewById(R.id.grid_add_channel);
        // Turning off split touch keeps a second finger from being sent to another child during a
        // drag.
        mUserChannelGridView.setMotionEventSplittingEnabled(false);
        mUserChannelGridView.setMotionEventSplittingEnabled(false);

        initData();
        setListener();

        // Posted so it runs after layout, when the user block has a measured height; the lower
        // block is pushed down by exactly that height.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRlMoreChannel.getLayoutParams();
                params.topMargin = mRlUserChannel.getHeight();
                mRlMoreChannel.setLayoutParams(params);
            }
        });

        return mRootView;
    }

    /**
     * Takes three lists from ChannelManager's final data by key; a missing key gives null, and the
     * size check below allows for that in the user list.
     */
    private void initData() {
        mUserMergeChannelList = ChannelManager.getInstance().getFinalData().get("channel_my");
        mMoreChannelList = ChannelManager.getInstance().getFinalData().get("channel_more");
        mActivityChannelList = ChannelManager.getInstance().getFinalData().get("channel_activity");
        mChannelIds = ChannelManager.getInstance().getNavList();

        mUserChannelAdapter = new ChannelEditAdapter(mUserMergeChannelList);
        mMoreChannelAdapter = new ChannelGridAdapter(mMoreChannelList);
        mUserChannelGridView.setAdapter(mUserChannelAdapter);
        mMoreChannelGridView.setAdapter(mMoreChannelAdapter);

        // Runs only when the caller's list is non-empty and not equal to the current one.
        // List.equals compares the elements in order. The adapter is then marked changed so that
        // close reports and saves. The argument index must lie within the original list.
        if (mOriginChannels != null && mOriginChannels.size() > 0 && !mOriginChannels.equals(mUserMergeChannelList)) {
            mUserChannelAdapter.setDataChanged(true);
            // 按频道id在当前频道列表中重新定位选中位置，找不到时选中第一个
            String chid = mOriginChannels.get(mCurrSelectedItem).id;
            int channelsSize = mUserMergeChannelList == null ? 0 : mUserMergeChannelList.size();
            mCurrSelectedItem = 0;
            if (!TextUtils.isEmpty(chid)) {
                for (int i = 0; i < channelsSize; i++) {
                    if (chid.equals(mUserMergeChannelList.get(i).id)) {
                        mCurrSelectedItem = i;
                        break;
                    }
                }
            }
        }

        // Applied in every case, whether or not the selection was remapped.
        mUserChannelAdapter.setSelectedPosition(mCurrSelectedItem);
        mUserChannelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigationClick(View v) {
        close();
    }

    /**
     * Wires the edit button, edit-state and drag callbacks, and item clicks for both grids, which
     * share a single onItemClick.
     */
    private void setListener() {
        mTvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is ignored during a move or a grid drag, but the click event below is
                // reported either way.
                if (!doAnimating()) {  // 动画执行期间，点击编辑按钮，无效
                    boolean isEdit = !mUserChannelGridView.isEditMode();
                    // The event name describes the state being entered: "channel-edit" when
                    // turning editing on.
                    BEvent.event(isEdit
                            ? "channel-edit"
                            : "channel-done");
                    mUserChannelGridView.setEditMode(isEdit);
                }

                EventMapData map = new EventMapData();
                map.page_type = "all_channel";
                map.cli_res_type = "edit";
                Util.clickEvent(map);
            }
        });

        mUserChannelGridView.setOnEditStateChangedListener(new DraggableGridView.EditStateListener() {
            @Override
            public void onEditChanged(boolean isEditing) {
                updateViewDeleteMode(isEditing);
            }
        });

        // A drag counts as a user-initiated change, which saveChannels uses to decide whether
        // mIsFirstFetchData is cleared.
        mUserChannelGridView.setOnDragHappenedListener(new DraggableGridView.DragListener() {
            @Override
            public void onDragHappened(boolean isDraged) {
                mIsInitiativeChange = isDraged;
            }

            @Override
            public void onDragStoped(int position) {
                // Any failure in building or sending the analytics event is swallowed, so it
                // cannot disturb the drag handling.
                try {
                    EventMapData map = new EventMapData();
                    map.page_type = "all_channel";
                    map.cli_res_type = "move";
                    map.cli_res_name = mUserChannelAdapter.getChannel(position).name;

                    Util.clickEvent(map);
                } catch (Throwable e) {

                }
            }
        });

        mUserChannelGridView.setOnItemClickListener(this);
        mMoreChannelGridView.setOnItemClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mOpenHardwareAccelerated = true;
        }
    }

    /**
     * Swaps the edit button text between finish and edit, and the hint between drag-to-order and
     * change, then tells the adapter and grid to show or hide the edit state.
     */
    private void updateViewDeleteMode(boolean isEditMode) {
        mTvEdit.setText(isEditMode ? getResources().getString(R.string.channel_editing_finish) : getResources().getString(R.string.channel_editing));
        mTvChannelOperation.setText(isEditMode ? getResources().getString(R.string.channel_drag_order) : getResources().getString(R.string.channel_change));
        mUserChannelAdapter.setEditMode(isEditMode);
        mUserChannelGridView.updateEditAnimations();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks that Util.inQuickClick(100) flags as too quick are dropped before any animation
        // check.
        if (Util.inQuickClick(100)) {
            return;
        }
        if (doAnimating()) {
            return;
        }
        // Both grids use this listener, so the grid is told apart by its view id.
        switch (parent.getId()) {
            case R.id.grid_my_channel:

                // Only editable channels move in edit mode. Any other tap selects that channel and
                // closes the window.
                if (mUserChannelGridView.isEditMode() && mUserChannelAdapter.getChannel(position).isEditable) {
                    moveItemFromUserToMore(parent, view, position);
                } else {
                    try {
                        EventMapData map = new EventMapData();
                        map.page_type = "all_channel";
                        map.cli_res_type = "freq";
                        map.cli_res_name = mUserChannelAdapter.getChannel(position).name;
                        map.block_type = "tab";
                        map.block_name = "切换频道";
                        Util.clickEvent(map);
                    } catch (Throwable e) {

                    }

                    // Set before close so that OnClose receives the new position.
                    mUserChannelAdapter.setSelectedPosition(position);
                    close();
                }

                break;
            case R.id.grid_add_channel:

                // Removal from the adapter waits until the animation ends, so the event code below
                // still finds the tapped channel at this position.
                moveItemFromMoreToUser(parent, view, position);
                try {
                    EventMapData map = new EventMapData();
                    map.page_type = "all_channel";
                    map.cli_res_type = "freq";
                    map.cli_res_name = mMoreChannelAdapter.getChannel(position).name;
                    map.block_type = "tab";
                    map.block_name = "添加更多频道";
                    Util.clickEvent(map);
                } catch (Throwable e) {

                }

                break;
        }
    }

    /**
     * 频道内容到更多频道
     */
    private void moveItemFromUserToMore(AdapterView<?> parent, View view, int position) {
        if (doAnimating()) {
            return;
        }
        // Marks the change as user-initiated for saveChannels.
        mIsInitiativeChange = true;
        Channel item = (Channel) parent.getAdapter().getItem(position);
        // The flying view drops its delete mark and takes the normal text color so it matches how
        // it will look in the lower grid.
        view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.tv_channel)).setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        // Asks the drag grid to draw this position on top, so the moving item is not covered by
        // its siblings.
        mUserChannelGridView.setDrawingTopPosition(position);
        mUserChannelGridView.invalidate();

        int[] startLocation = new int[2];
        int[] endLocation = new int[2];
        view.getLocationInWindow(startLocation);
        // The end point is the window position of the free slot after the target grid's last item.
        getEndLocation(mMoreChannelGridView, endLocation);

        // needTranslate reads the counts from before the move, because the adapters change only
        // when the animation ends.
        moveItemGridToGrid(mUserChannelGridView, view, position, item, startLocation, endLocation, needTranslate(true), true);
        translateGrid(needTranslate(true), true);
    }

    /**
     * 频道内容到我的频道
     */
    private void moveItemFromMoreToUser(AdapterView<?> parent, View item, int position) {
        if (doAnimating()) {
            return;
        }
        mIsInitiativeChange = true;
        Channel ch = (Channel) parent.getAdapter().getItem(position);
        // The mark matches the user grid's edit state, so the item already looks the way it will
        // after it lands.
        item.findViewById(R.id.iv_editing).setVisibility(mUserChannelGridView.isEditMode() ? View.VISIBLE : View.INVISIBLE);
        item.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);

        int[] startLocation = new int[2];
        int[] endLocation = new int[2];
        item.getLocationInWindow(startLocation);
        getEndLocation(mUserChannelGridView, endLocation);

        moveItemGridToGrid(mMoreChannelGridView, item, position, ch, startLocation, endLocation, needTranslate(false), false);
        translateGrid(needTranslate(false), false);
    }

    /**
     * Flies the item to the other grid while sliding every later sibling back by one slot.
     * Everything runs in one 400 ms set, and both adapters change when it ends.
     */
    private void moveItemGridToGrid(final GridView gridView, final View item, final int position, final Channel channel, int[] startLocation, int[] endLocation, final int yDistance, final boolean isTop) {
        // 第一个动画
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mUserChannelGridView.setIsToOtherGridAnimating(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // 更新移动后的视图 View 复原
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isTop) {
                            mUserChannelAdapter.removeChannel(position);
                            mMoreChannelAdapter.addChannel(channel);
                        } else {
                            mMoreChannelAdapter.removeChannel(position);
                            mUserChannelAdapter.addChannel(channel);
                        }
                        mUserChannelAdapter.notifyDataSetChanged();
                        mMoreChannelAdapter.notifyDataSetChanged();
                        mUserChannelGridView.setIsToOtherGridAnimating(false);
                        // The one-shot pre-draw listener removes itself; mIsAnimating stays set
                        // until the rebuilt grid has been drawn, plus 20 ms.
                        final ViewTreeObserver viewTreeObserver = mUserChannelGridView.getViewTreeObserver();
                        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                viewTreeObserver.removeOnPreDrawListener(this);
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIsAnimating = false;
                                    }
                                }, 20);
                                return true;
                            }
                        });
                    }
                });
            }
        };
        final ObjectAnimator moveXAnim = ObjectAnimator.ofFloat(item, "translationX", new float[]{item.getTranslationX(), endLocation[0] - startLocation[0]});
        // The grids move by yDistance during the same 400 ms. When leaving the user grid, the
        // target below moves, so yDistance is added. When leaving the lower grid, the item's own
        // block moves, so yDistance is subtracted to cancel that.
        float moveDistance = (isTop ? yDistance + (endLocation[1] - startLocation[1]) : endLocation[1] - startLocation[1] - yDistance);
        final ObjectAnimator moveYAnim = ObjectAnimator.ofFloat(item, "translationY", new float[]{item.getTranslationY(), moveDistance});

        moveYAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Below API 18, the item and the grid are repainted on each frame when the item's
                // y is past the grid height minus its own height, or when it moves into the user
                // grid.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && (item.getY() > gridView.getHeight() - item.getHeight() || !isTop)) {
                    item.invalidate();
                    gridView.invalidate();
                }
            }
        });

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(moveXAnim, moveYAnim);

        // 第二组动画开始
        // 移动第 position 个item之后的item
        int translationX = 0;
        int translationY = 0;
        // 最后一个item的position
        int lastPosition = gridView.getCount() - 1;
        // This is the number of children after the tapped one. The loop assumes each item is a
        // laid-out child whose index equals its position.
        int length = lastPosition - position;
        LinkedList<Animator> animList = new LinkedList<Animator>();
        for (int i = 0; i < length; i++) {
            View currView = gridView.getChildAt(position + i + 1);
            // Child position+i+1 moves to slot position+i in a 4-column layout sized by the tapped
            // child. Example: position 5 in 8 items sends child 6 to column 1, row 1, and child 7
            // to column 2, row 1.
            translationX = (position + i) % 4 * (gridView.getChildAt(position).getWidth() + VoiceChannelConfig.MARGIN_LARGE);
            translationY = ((position + i) / 4) * (gridView.getChildAt(position).getHeight() + VoiceChannelConfig.MARGIN_SMALL);
            ObjectAnimator move_item_x = ObjectAnimator.ofFloat(currView, "x", new float[]{translationX});
            ObjectAnimator move_item_y = ObjectAnimator.ofFloat(currView, "y", new float[]{translationY});
            AnimatorSet animSet_move = new AnimatorSet();
            animSet_move.playTogether(move_item_x, move_item_y);
            animList.add(animSet_move);
        }

        // The flying item's pair joins the siblings' moves so that one listener sees the end of
        // everything.
        animList.add(animSet);
        // 被移除的 View 之后的 View 移动重新排列
        AnimatorSet animSet_after_item_move = new AnimatorSet();
        animSet_after_item_move.addListener(listener);
        animSet_after_item_move.playTogether(animList);

        mIsAnimating = true;
        // The interpolator and the duration are set on the outer set, so they apply to every child
        // animation.
        animSet_after_item_move.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet_after_item_move.setDuration(400).start();
    }

    /**
     * 更多频道区域需要平移的垂直距离
     */
    public int needTranslate(boolean isTop) {
        int yDistance = 0;
        if ((isTop || mUserChannelGridView.getCount() % 4 == 0) && (!isTop || mUserChannelGridView.getCount() % 4 == 1)) {
            yDistance = (isTop ? -(VoiceChannelConfig.MARGIN_SMALL + mUserChannelGridView.getChildAt(0).getHeight()) : (VoiceChannelConfig.MARGIN_SMALL + mMoreChannelGridView.getChildAt(0).getHeight()));
        }
        return yDistance;
    }

    private void translateGrid(int yDistance, final boolean animUp) {
        // A zero distance starts no slide and leaves mIsAnimating untouched.
        if (yDistance == 0) return;
        AnimatorListenerAdapter nl = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mOpenHardwareAccelerated && animUp) {
                    mRlMoreChannel.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                // After 100 ms the slide is turned into a top margin equal to the user block's new
                // height and the translation is reset, so the layout matches what was drawn.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRlMoreChannel.getLayoutParams();
                        params.topMargin = mRlUserChannel.getHeight();
                        mRlMoreChannel.setLayoutParams(params);
                        mRlMoreChannel.setTranslationY(0);
                    }
                }, 100);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (mOpenHardwareAccelerated && animUp) {
                    mRlMoreChannel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                // Also set here, but only the move's end path clears it.
                mIsAnimating = true;
            }
        };

        float translateY = mRlMoreChannel.getTranslationY();
        mRlMoreChannel.animate().translationY(translateY + yDistance).setDuration(400).setListener(nl).start();
    }

    /**
     * Finds the slot after the last item. When the count is 0 mod 4, the last item is in column 3,
     * so the slot is three columns left and one row down. Otherwise it is one column right.
     * Example: with 6 items the slot is column 2 of row 1. An empty grid uses the grid's own
     * origin.
     */
    public void getEndLocation(GridView grid, int[] location) {
        if (grid.getCount() != 0) {
            if (grid.getChildAt(grid.getCount() - 1) != null) {
                grid.getChildAt(grid.getCount() - 1).getLocationInWindow(location);
            }
            if (grid.getCount() % 4 == 0) {
                location[0] = (location[0] - (grid.getChildAt(0).getWidth() + VoiceChannelConfig.MARGIN_LARGE) * 3);
                location[1] = (location[1] + grid.getChildAt(0).getHeight() + VoiceChannelConfig.MARGIN_SMALL);
            } else {
                location[0] = (location[0] + grid.getChildAt(0).getWidth() + VoiceChannelConfig.MARGIN_LARGE);
            }
        } else {
            grid.getLocationInWindow(location);
        }
    }

    /*
     * 保存频道信息及相关数据
     */
    public void saveChannels() {
        if (mUserChannelAdapter.isDataChanged()) {
            ChannelData channelData = new ChannelData();
            if (mUserMergeChannelList == null) {
                channelData.myChannels = ChannelManager2.toJsonString((ArrayList) null, 0);
            } else {
                ArrayList<Channel> mergeChannles = new ArrayList<>(mUserMergeChannelList);
                channelData.myChannels = ChannelManager2.toJsonString(mergeChannles, 0);
                ArrayList<String> lst = new ArrayList<>();
                for (int i = 0; i < mergeChannles.size(); i++) {
                    lst.add(mergeChannles.get(i).id);
                }
                channelData.navList = ChannelManager2.describeNavList(lst);
            }

            // ext1 keeps the activity channels that are also in the lower list, with membership
            // decided by Channel.equals.
            ArrayList<Channel> ext1Channels = new ArrayList<Channel>(mActivityChannelList);
            ext1Channels.retainAll(mMoreChannelList);

            channelData.activityChannels = ChannelManager2.toJsonString(mActivityChannelList, 2);
            channelData.ext1Channels = ChannelManager2.toJsonString(ext1Channels, 2);
            channelData.moreChannels = ChannelManager2.toJsonString(mMoreChannelList, 1);
            // The timestamp is in seconds.
            channelData.timestamp = System.currentTimeMillis() / 1000L;

            // Only a change made by the user clears the flag, and once it is false it stays false.
            if (ChannelManager.mIsFirstFetchData) {
                ChannelManager.mIsFirstFetchData = !mIsInitiativeChange;
            }
            LOG.I("postChannelList", "saveChannels: " + channelData.navList);
            ChannelManager.getInstance().syncData(channelData);
        }
    }

    /**
     * True while a move or slide is running, or while the drag grid reports itself busy.
     */
    private boolean doAnimating() {
        return mIsAnimating || mUserChannelGridView.isBusy();
    }

    @Override
    public boolean onBackPress() {
        // Back first leaves edit mode if nothing is animating; otherwise it tries to close. It
        // always returns true, so the back press is consumed.
        if (mUserChannelGridView != null && mUserChannelGridView.isEditMode() && !doAnimating()) {
            mUserChannelGridView.setEditMode(false);
        } else {
            close();
        }
        return true;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void close() {
        // Does nothing during an animation. The listener is notified before the lists are saved
        // and the fragment finishes.
        if (!doAnimating()) {
            if (mCloseListener != null) {
                mCloseListener.OnClose(mUserMergeChannelList, mUserChannelAdapter.getSelectedPosition(), mUserChannelAdapter.isDataChanged());
            }
            saveChannels();
            finish();
        }
    }

    @Override
    protected boolean enableGesture() {
        return false;
    }

    @Override
    public boolean isTranslucentStatus() {
        return true;
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return false;
    }

    @Override
    protected int onCreateAnimation(boolean existStyle) {
        // Returns a style when existStyle is true and an animation resource otherwise.
        return existStyle ? R.style.pushBottomInAnimation
                : R.anim.options_panel_exit;
    }

}
