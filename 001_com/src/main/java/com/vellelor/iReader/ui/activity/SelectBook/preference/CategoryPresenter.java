/*
 * Holds the five preference categories and answers the preference page's clicks through
 * SelectListener. Category and option toggles change PrefItem state in place, and the fragment
 * reads that state through getPrefItems when it draws. confirmSelection ORs the selected type bits
 * into one mask, uploads the names and posts the mask to the host's handler; resetSelection clears
 * everything and redraws.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;
import com.vellelor.iReader.ui.activity.SelectBook.SelectCategoryFragment;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 阅读偏好页的数据与操作: 五类偏好 (男生, 女生, 出版, 漫画, 有声) 各带若干选项; 选中的类以分类位
 * 合成掩码交给选书页 (消息 920020), 选中的类与选项上报服务端
 */
public class CategoryPresenter extends FragmentPresenter<SelectCategoryFragment> implements SelectListener {
    /**
     * Message code the host activity's handler receives, with the Integer category mask in obj.
     */
    private static final int MSG_CATEGORIES_SELECTED = 920020;

    /**
     * Filled once in the constructor in column order; the type bits 1, 2, 4, 8 and 16 are distinct
     * powers of two, so the mask keeps each category apart.
     */
    private final List<PrefItem> prefItems = new ArrayList<PrefItem>();

    public CategoryPresenter(SelectCategoryFragment view) {
        super(view);
        prefItems.add(new PrefItem(1, APP.getString(R.string.splash_upload_category_boy_text),
                new String[]{"玄幻", "都市", "武侠", "历史", "科幻", "游戏", "悬疑", "军事"}));
        prefItems.add(new PrefItem(2, APP.getString(R.string.splash_upload_category_girl_text),
                new String[]{"古言", "现言", "幻言", "校园", "青春", "惊悚/恐怖", "悬疑", "同人"}));
        prefItems.add(new PrefItem(4, APP.getString(R.string.splash_upload_category_publish_text),
                new String[]{"文学", "传记", "经管", "历史", "心理", "名著", "少儿", "科普"}));
        prefItems.add(new PrefItem(8, APP.getString(R.string.splash_upload_category_cartoon_text),
                new String[]{"搞笑", "冒险", "恋爱", "校园", "奇幻", "热血", "恐怖", "日常"}));
        prefItems.add(new PrefItem(16, APP.getString(R.string.splash_upload_category_media_text),
                new String[]{"小说", "相声", "历史", "儿童", "教育", "音乐", "商业", "健康"}));
    }

    /** 进入方式: 新用户引导 (STATE_SHOWN, 默认) 或设置里 (STATE_HIDDEN) */
    public int getEnterFrom() {
        Bundle args = mView == null ? null : mView.getArguments();
        return args == null ? SelectCategoryFragment.STATE_SHOWN
                : args.getInt(SelectCategoryFragment.ENTER_FROM, SelectCategoryFragment.STATE_SHOWN);
    }

    public List<PrefItem> getPrefItems() {
        return prefItems;
    }

    public boolean hasSelection() {
        // True once any category is selected; selected options alone do not count.
        return getSelectedMask() != 0;
    }

    private int getSelectedMask() {
        // Example: with the boy (1) and cartoon (8) categories on, the mask is 1 | 8 = 9.
        int mask = 0;
        for (PrefItem item : prefItems) {
            if (item.getState()) mask |= item.getType();
        }
        return mask;
    }

    /** 确认: 上报所选, 把分类掩码交给选书页 */
    public void confirmSelection() {
        int mask = getSelectedMask();
        // A zero mask, no view, or a host that is not an ActivityBase ends here with nothing
        // uploaded and no message sent.
        if (mask == 0 || mView == null || !(mView.getActivity() instanceof ActivityBase)) return;
        uploadSelection();
        Message message = Message.obtain();
        message.what = MSG_CATEGORIES_SELECTED;
        message.obj = mask;
        ((ActivityBase) mView.getActivity()).getHandler().sendMessage(message);
    }

    private void uploadSelection() {
        StringBuilder channels = new StringBuilder();
        StringBuilder prefers = new StringBuilder();
        for (PrefItem item : prefItems) {
            // Options under an unselected category are skipped even when marked, so they are never
            // reported.
            if (!item.getState()) continue;
            channels.append(channels.length() > 0 ? "," : "").append(item.getName());
            for (PrefItem.Option option : item.getOptions()) {
                if (option.isSelected()) {
                    // Selected options from all categories go into one comma-separated list, so a
                    // name shared by two categories, such as 历史, can appear twice.
                    prefers.append(prefers.length() > 0 ? "," : "").append(option.getName());
                }
            }
        }
        String userName = Account.getInstance().getUserName();
        // Without a signed-in user name nothing is uploaded, but confirmSelection still posts the
        // mask afterwards.
        if (TextUtils.isEmpty(userName)) return;
        Map<String, String> params = new HashMap<String, String>();
        params.put(SelectBookActivity.PrefKeys.USER_NAME, userName);
        params.put(SelectBookActivity.PrefKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(SelectBookActivity.PrefKeys.CHANNEL_ID, Device.CHANNEL_ID);
        params.put(SelectBookActivity.PrefKeys.CHANNEL, channels.toString());
        params.put(SelectBookActivity.PrefKeys.PREFER, prefers.toString());
        new HttpChannel().post(URL.URL_UPLOAD_BOOK_CLASSFY_V6700, params);
    }

    /** 重置: 全部取消, 收起选项 */
    public void resetSelection() {
        // Setting the offset back to 0 makes the next expansion start from the first page of
        // options.
        for (PrefItem item : prefItems) {
            item.setState(false);
            item.setOffset(0);
            for (PrefItem.Option option : item.getOptions()) {
                option.setSelected(false);
            }
        }
        if (mView == null || mView.getPrefRoot() == null) return;
        PrefRootView root = mView.getPrefRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            // Every child of the root must be a SinglePrefContainer, or this cast throws.
            showOptions((SinglePrefContainer) root.getChildAt(i), false);
        }
        mView.refreshPrefs();
        mView.updateButtonState();
    }

    @Override
    public void onTypeClick(SinglePrefContainer container) {
        // The PrefItem comes from the expand view's tag, so a container whose tag is not a
        // PrefItem is ignored.
        Object tag = container.getExpandView().getTag();
        if (!(tag instanceof PrefItem)) return;
        PrefItem item = (PrefItem) tag;
        // Toggle the category, then bring the badge and the option ring in step with the new
        // state.
        item.setState(!item.getState());
        container.setBadgeChecked(item.getState());
        showOptions(container, item.getState());
        if (mView != null) {
            mView.updateButtonState();
        }
    }

    @Override
    public void onOptionClick(ExpandViewContainer expandView, View itemView) {
        // Both tags must be set: the Option on the clicked item view and its category on the
        // expand view.
        if (!(itemView.getTag() instanceof PrefItem.Option) || !(expandView.getTag() instanceof PrefItem)) return;
        PrefItem.Option option = (PrefItem.Option) itemView.getTag();
        // Selecting an option neither selects its category nor changes the button state.
        option.setSelected(!option.isSelected());
        expandView.refresh((PrefItem) expandView.getTag());
    }

    @Override
    public void onMoreClick(ExpandViewContainer expandView) {
        // The presenter changes no state here; it only has the expand view redraw itself from its
        // category.
        if (expandView.getTag() instanceof PrefItem) {
            expandView.refresh((PrefItem) expandView.getTag());
        }
    }

    /** 展开或收起一类的选项: 选项从图标处沿圆环散开 */
    private void showOptions(SinglePrefContainer container, boolean show) {
        ExpandViewContainer expandView = container.getExpandView();
        expandView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (!show) return;
        List<View> items = expandView.getItemViews();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            // Items are spread evenly from the top, clockwise on screen: with 8 items, i = 0 gives
            // angle −π/2, so (0, −r), straight up, and i = 2 gives angle 0, so (r, 0), to the
            // right.
            double angle = 2 * Math.PI * i / count - Math.PI / 2;
            int[] to = {(int) (Math.cos(angle) * PrefConfig.firstCirqueRadius),
                    (int) (Math.sin(angle) * PrefConfig.firstCirqueRadius)};
            // Each item slides from its resting place (translation 0, 0) out to its point on the
            // ring over PrefAnimator.DURATION.
            PrefAnimator.translate(items.get(i), PrefAnimator.DURATION, new int[]{0, 0}, to);
        }
    }
}
