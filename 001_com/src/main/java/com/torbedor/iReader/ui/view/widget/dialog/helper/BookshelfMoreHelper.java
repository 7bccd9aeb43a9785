/*
 * Shows a bottom sheet of bookshelf actions: add to book list, share, add window and sort. Each
 * time the sheet is shown, the actions are enabled or dimmed from the current bookshelf cache
 * state. The view is inflated and the dialog created once in the constructor, and `show` refreshes
 * the states and sort label before it displays the sheet. Any item tap is forwarded to the
 * `BottomClickListener`, which tells the items apart by view tag, and then the sheet is dismissed.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.callback.BottomClickListener;

public class BookshelfMoreHelper {
    private View contentView;
    private Context context;
    private ZYDialog dialog;
    private BottomClickListener listener;
    private View addBookListView;
    private View shareView, sortView, addWindowView;
    private TextView sortTypeText, shareText, addWindowText, addBookText;
    private ImageView shareImage, addBookImage, addWindowImage;

    public BookshelfMoreHelper(Context context, BottomClickListener listener) {
        this.context = context;
        this.listener = listener;
        initViews();
        createDialog();
    }

    private void initViews() {
        // Inflated only once per helper, so repeated setup reuses the same view tree as the
        // dialog's content.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.bookshelf_bottom_more_content, null);
        }
        addBookListView = contentView.findViewById(R.id.add_book_list);
        addBookImage = (ImageView) contentView.findViewById(R.id.add_book_image);
        addBookText = (TextView) contentView.findViewById(R.id.add_book_text);
        shareView = contentView.findViewById(R.id.more_share);
        sortView = contentView.findViewById(R.id.more_shelf_sort);
        addWindowView = contentView.findViewById(R.id.more_add_window);
        sortTypeText = (TextView) contentView.findViewById(R.id.more_shelf_sort_type);
        shareImage = (ImageView) contentView.findViewById(R.id.more_share_image);
        shareText = (TextView) contentView.findViewById(R.id.more_share_text);
        // Tags identify the clicked item for the listener
        addBookListView.setTag(Integer.valueOf(6));
        shareView.setTag(Integer.valueOf(4));
        sortView.setTag(Integer.valueOf(12));
        addWindowView.setTag(Integer.valueOf(11));
        addWindowImage = (ImageView) contentView.findViewById(R.id.more_add_window_image);
        addWindowText = (TextView) contentView.findViewById(R.id.more_add_window_text);

        addBookListView.setOnClickListener(itemClickListener);
        shareView.setOnClickListener(itemClickListener);
        sortView.setOnClickListener(itemClickListener);
        addWindowView.setOnClickListener(itemClickListener);

    }

    /**
     * Share is enabled only when exactly one book is counted and the selection is not all
     * empty-or-special. Otherwise the icon and label are dimmed to 0.35 alpha while the view is
     * disabled.
     */
    private void updateShareState() {
        int count = BookShelfCache.getInstance().getBookCount();

        boolean isAllSpecial = BookShelfCache.getInstance().isAllEmptyOrSpecial();
        shareView.setEnabled(!isAllSpecial && count == 1);
        shareImage.setAlpha(shareView.isEnabled() ? 1f : 0.35f);
        shareText.setAlpha(shareView.isEnabled() ? 1f : 0.35f);
    }
    /**
     * Add window follows the same rule of exactly one book, without the special-item check used
     * for share.
     */
    private void updateAddWindowState() {
        int count = BookShelfCache.getInstance().getBookCount();

        addWindowView.setEnabled(count == 1);
        addWindowImage.setAlpha(addWindowView.isEnabled() ? 1f : 0.35f);
        addWindowText.setAlpha(addWindowView.isEnabled() ? 1f : 0.35f);
    }

    /**
     * Add to book list is disabled only when everything counted is folder-like, so a mix that
     * includes a book keeps it enabled.
     */
    private void updateAddBookListState() {
        boolean isAllFolder = BookShelfCache.getInstance().isAllFolderLike();
        addBookListView.setEnabled(!isAllFolder);
        addBookImage.setAlpha(addBookListView.isEnabled() ? 1f : 0.35f);
        addBookText.setAlpha(addBookListView.isEnabled() ? 1f : 0.35f);
    }

    private void createDialog() {
        if (dialog == null) {
            dialog = ZYDialog.newDialog(context)
                    .setContent(contentView)
                    .setGravity(Gravity.BOTTOM)
                    .create();
        }
    }

    /**
     * Maps the stored sort mode to its label. Mode 1 is name, 2 is folder, 4 is local, and 3 or
     * any unknown value falls back to time.
     */
    private void updateSortText(){
        if (sortTypeText != null) {
            int curSortType = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            switch (curSortType) {
                case 1:
                    sortTypeText.setText(R.string.bookshelf_sort_by_name);
                    break;
                case 4:
                    sortTypeText.setText(R.string.bookshelf_sort_by_local);
                    break;
                case 2:
                    sortTypeText.setText(R.string.bookshelf_sort_by_folder);
                    break;
                case 3:
                    sortTypeText.setText(R.string.bookshelf_sort_by_time);
                    break;
                default:
                    sortTypeText.setText(R.string.bookshelf_sort_by_time);
                    break;
            }
        }
    }


    /**
     * The states are refreshed on every call because the bookshelf can change between showings.
     * Calling it again while the sheet is open updates the labels without opening a second dialog.
     */
    public void show() {
        updateShareState();
        updateAddWindowState();
        updateAddBookListState();
        // This always overwrites the sort label, so text set through `setCurSort` before `show` is
        // replaced. Call `setCurSort` after `show` for it to stay.
        updateSortText();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * A null or empty description is ignored and the current label is kept.
     */
    public void setCurSort(String desc){
        if (!TextUtils.isEmpty(desc) && sortTypeText != null) {
            sortTypeText.setText(desc);
        }
    }

    /**
     * Shared by all four items. The listener reads each view's tag to tell them apart.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that `PluginRely.inQuickClick` flags as too quick are dropped without notifying
            // the listener or dismissing.
            if (PluginRely.inQuickClick()) {
                return;
            }
            if (listener != null) {
                listener.onBottomClick(v);
            }
            // The sheet closes after every accepted tap, even when no listener is set.
            dismiss();
        }
    };
}
