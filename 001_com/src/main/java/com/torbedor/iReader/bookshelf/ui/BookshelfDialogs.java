/*
 * Builds and shows the bookshelf's dialogs: folder naming, delete and removal confirmations, a
 * notebook-open failure notice, exit prompts, a free-mode recommendation and a VIP prompt. The
 * AlertDialogController dialogs need an ActivityBase. They install a listener on that activity's
 * controller before showing, then turn footer event codes into calls on the caller's
 * IDefaultFooterListener, passing a folder name or the checkbox state. The ZYDialog dialogs
 * inflate a layout, wire each button to dismiss and forward the click to one View.OnClickListener,
 * and return the dialog. Several also report expose and click analytics through Util,
 * FreeModeTracker or BookEventReporter.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.free.FreeModeTracker;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapBlur;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.SelectedTextView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.EditDialogHelper;

import app.presenter.PresenterManager;
import vip.VipPopInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only static methods and no fields, so any state lives in the activity's
 * AlertDialogController and in the singletons the methods consult.
 */
public class BookshelfDialogs {
    /**
     * Returns silently when the activity is not an ActivityBase, because the controller comes from
     * there. Code 1 reaches the caller with a null name. Code 11 passes the trimmed, non-empty
     * name, and other codes pass null.
     */
    public static void showNewFolderDialog(final Activity activity, String footerShowText, final IDefaultFooterListener listener) {
        if (!(activity instanceof ActivityBase)) {
            return;
        }

        AlertDialogController controller = ((ActivityBase) activity).getAlertDialogController();
        final EditText folderNameEdit = EditDialogHelper.getView(activity, APP.getString(R.string.add_new_folder_name_hint_text), 10);
        // The listener is installed before showDialog, so it is in place for every footer event of
        // this dialog.
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                // Hides the keyboard for every code, including a close, so it does not stay up
                // once the dialog is gone.
                UiUtil.hideVirtualKeyboard(activity, folderNameEdit);

                if (what == 1) {
                    // the caller learns that the dialog closed without a folder
                    if (listener != null) listener.onEvent(what, null);
                    return;
                }

                // Stays null for any code other than 11, so for example code 12 reaches the caller
                // with a null name.
                String folderName = null;

                // For event 11 the trimmed name must be non-empty. An empty name shows a toast and
                // reaches the caller as a null name, as other codes do.
                if (what == 11) {
                    // Trimming makes a name of only spaces count as empty: "  " becomes "", which
                    // shows the toast.
                    folderName = folderNameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(folderName)) {
                        APP.showToast(APP.getString(R.string.bksh_folder_name_cant_null));
                        if (listener != null) listener.onEvent(what, null);
                        return;
                    }
                }

                if (listener != null) {
                    listener.onEvent(what, folderName);
                }
            }
        });

        controller.showDialog(activity, folderNameEdit, footerShowText);
        // Posted to the handler so that selection and the keyboard request run on a later turn of
        // its loop, after showDialog has been called.
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                folderNameEdit.setSelection(0);
                UiUtil.requestVirtualKeyboard(activity, folderNameEdit);
            }
        });
    }

    /**
     * Generic confirm dialog with a checkbox. Any code but 1 reaches the caller with the checkbox
     * state as a Boolean. Code 1 is swallowed, unlike in showNewFolderDialog. Contexts that are
     * not an ActivityBase get no dialog and no callback.
     */
    public static void showDeleteConfirmDialog(final Context context, String footerShowText, String contentText, String cancelText, String okText, final IDefaultFooterListener listener) {
        if (!(context instanceof ActivityBase)) {
            return;
        }

        AlertDialogController controller = ((ActivityBase) context).getAlertDialogController();

        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.alert_delete_base, null);
        Util.applyAlertDialogCenterMargin(layout);

        // An empty or null contentText leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(contentText)) {
            TextView contentView = (TextView) layout.findViewById(R.id.delete_source_show);
            contentView.setText(contentText);
        }

        // Kept as a final reference so the listener reads the checkbox state when an event
        // arrives, not when the dialog is built.
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.delete_source_checkbox);

        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                if (what == 1) {
                    return;
                }

                if (listener != null) {
                    listener.onEvent(what, checkBox.isChecked());
                }
            }
        });

        controller.showDialog(context, layout, footerShowText, cancelText, okText, true);
    }

    /**
     * Same behaviour as showDeleteConfirmDialog, with the localized cancel and OK labels filled
     * in.
     */
    public static void showSimpleConfirmDialog(final Context context, String footerShowText, String contentText, final IDefaultFooterListener listener) {
        showDeleteConfirmDialog(context, footerShowText, contentText, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), listener);
    }

    /**
     * Reports event 1 with true at once, without a dialog, when not all selected books are
     * recommendations added within the last day and isAllFolder() holds.
     */
    public static void showRemoveBookDialog(final Context context, final IDefaultFooterListener listener) {
        // A null or empty map leaves allRecommend true and bookIds empty, so the reason dialog is
        // shown rather than the early callback.
        ConcurrentHashMap<Long, BookItem2> books = BookShelfCache.getInstance().copyBooks();
        boolean allRecommend = true;
        StringBuilder bookIds = new StringBuilder();
        if (books != null && books.size() > 0) {
            int i = 0;
            // Holds the DBAdapter singleton's lock for the whole loop. Any other code that
            // synchronizes on that instance waits until every book has been queried.
            synchronized (DBAdapter.getInstance()) {
                for (Map.Entry<Long, BookItem2> entry : books.entrySet()) {
                    long key = entry.getKey();
                    BookItem bookItem = DBAdapter.getInstance().queryBook(key);
                    // A book missing from the database neither changes allRecommend nor appears in
                    // bookIds.
                    if (bookItem == null) {
                        continue;
                    }
                    // Only source 2 can keep allRecommend true. Any other source forces it to
                    // false for the whole set.
                    if (bookItem.mBookSrc == 2) {
                        long time = TmpBookPrefs.getInstance().getLong(FileDownloadManager.getRecommendSpKey(bookItem.mType, bookItem.mBookID), 0L);
                        // A missing timestamp reads as 0 and counts as recent. A stored time two
                        // days old gives 172800000 ms, which is not below 86400000 ms, so rec is
                        // false.
                        boolean rec = time == 0 || (System.currentTimeMillis() - time) < 86400000L;
                        // A non-short-circuit AND: once one book fails, allRecommend stays false
                        // for the rest of the loop.
                        allRecommend = allRecommend & rec;
                    } else {
                        allRecommend = false;
                    }
                    // i counts only appended books, so skipped ones leave no stray comma. IDs 5
                    // and 9 give "5,9".
                    bookIds.append(i > 0 ? "," : "").append(bookItem.mBookID);
                    i++;
                }
            }
        }
        boolean isAllFolder = BookShelfCache.getInstance().isAllFolder();
        if (!allRecommend && isAllFolder) {
            listener.onEvent(1, true);
            return;
        }

        // Reaching this call with allRecommend false means the view is not all-folder. With
        // allRecommend true in the all-folder view, contentText is empty, so the content row is
        // hidden.
        showDeleteBookDialog(context, allRecommend, APP.getString(allRecommend ? R.string.remove_book_reson : R.string.remove_book),
                isAllFolder ? "" : APP.getString(R.string.bookshelf_dialog_delete_book),
                APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), bookIds.toString(), listener);
    }

    /**
     * Uses the same layout as showDeleteConfirmDialog. When showReason is true it adds the reason
     * options and sends analytics tagged with the bookId string. The caller gets the checkbox
     * state for every code except 1.
     */
    public static void showDeleteBookDialog(final Context context, final boolean showReason, String footerShowText, String contentText,
                                            String cancelText, String okText, String bookId,
                                            final IDefaultFooterListener listener) {
        if (!(context instanceof ActivityBase)) {
            return;
        }

        AlertDialogController controller = ((ActivityBase) context).getAlertDialogController();

        final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.alert_delete_base, null);
        Util.applyAlertDialogCenterMargin(layout);
        if (showReason) {
            // The stub is inflated only in reason mode. Otherwise the reason buttons do not exist,
            // which is why case 11 looks them up only under showReason.
            ViewStub reasonViewStub = (ViewStub) layout.findViewById(R.id.shelf_delete_reason_stub);
            reasonViewStub.setLayoutResource(R.layout.shelf_delete_reason_layout);
            reasonViewStub.inflate();
            // The expose event is sent while the layout is being built, before showDialog is
            // called.
            EventMapData showStore = new EventMapData();
            showStore.page_type = "bookshelf";
            showStore.page_name = "书架页";
            showStore.cli_res_type = "expose";
            showStore.cli_res_id = bookId;
            showStore.block_type = "window";
            showStore.block_name = "推荐删除弹窗";

            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("book_type", "1");
            showStore.ext = ext;
            Util.showEvent(showStore);

            View contentView = layout.findViewById(R.id.delete_source_id);

            // In reason mode an empty contentText hides the content row. Otherwise the row is
            // placed below the reason layout, which relies on its parent being a RelativeLayout
            // for the cast to hold.
            if (StringUtil.isEmpty(contentText)) {
                contentView.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.shelf_delete_reason_layout);
            }
        }

        // Runs in both modes, so the message text is set whether or not reasons are shown.
        if (!TextUtils.isEmpty(contentText)) {
            TextView contentView = (TextView) layout.findViewById(R.id.delete_source_show);
            contentView.setText(contentText);
        }

        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.delete_source_checkbox);

        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {

                // Code 1 returns without telling the caller. Codes 11 and 12 send a click event
                // only in reason mode, then fall through to the caller like any other code.
                switch (what) {
                    case 1:
                        return;
                    case 11:
                        if (showReason) {
                            SelectedTextView btn_recommend_reason_readed = (SelectedTextView) layout
                                    .findViewById(R.id.recommend_reason_readed);
                            SelectedTextView btn_recommend_reason_no_interest = (SelectedTextView) layout
                                    .findViewById(R.id.recommend_reason_no_interest);
                            SelectedTextView btn_recommend_reason_frec_decrease = (SelectedTextView) layout
                                    .findViewById(R.id.recommend_reason_frec_decrease);
                            // Builds a comma-separated list of chosen option codes in fixed order
                            // 1 to 4. Choosing "no interest" plus the checkbox gives "2,4", and
                            // choosing nothing gives "".
                            StringBuilder reason = new StringBuilder();
                            boolean need = false;
                            reason.append(btn_recommend_reason_readed.isSelected() ? "1" : "");
                            // need records whether a code was already appended, so the next code
                            // gets a leading comma.
                            need = need | btn_recommend_reason_readed.isSelected();
                            reason.append(btn_recommend_reason_no_interest.isSelected() ? need ? ",2" : "2" : "");
                            need = need | btn_recommend_reason_no_interest.isSelected();
                            reason.append(btn_recommend_reason_frec_decrease.isSelected() ? need ? ",3" : "3" : "");
                            need = need | btn_recommend_reason_frec_decrease.isSelected();
                            // The checkbox counts as option 4 in the reason list; need is not
                            // updated afterwards because nothing follows it.
                            reason.append(checkBox.isChecked() ? need ? ",4" : "4" : "");
                            EventMapData clickStore = new EventMapData();
                            clickStore.page_type = "bookshelf";
                            clickStore.page_name = "书架页";
                            clickStore.cli_res_type = "delete";
                            clickStore.cli_res_id = bookId;
                            clickStore.block_type = "window";
                            clickStore.block_name = "推荐删除弹窗";
                            ArrayMap<String, String> ext = new ArrayMap<>();
                            ext.put("option", reason.toString());
                            ext.put("book_type", "1");
                            clickStore.ext = ext;
                            Util.clickEvent(clickStore);
                        }

                        break;
                    // The cancel event carries only the book type, with no options.
                    case 12:
                        if (showReason) {
                            EventMapData click = new EventMapData();
                            click.page_type = "bookshelf";
                            click.page_name = "书架页";
                            click.cli_res_type = "cancel";
                            click.cli_res_id = bookId;
                            click.block_type = "window";
                            click.block_name = "推荐删除弹窗";
                            ArrayMap<String, String> ext = new ArrayMap<>();
                            ext.put("book_type", "1");
                            click.ext = ext;
                            Util.clickEvent(click);
                        }
                        break;
                    default:
                        break;
                }

                if (listener != null) {
                    listener.onEvent(what, checkBox.isChecked());
                }
            }
        });

        controller.showDialog(context, layout, footerShowText, cancelText, okText, true);
    }

    /**
     * Takes an ActivityBase directly, so there is no type check. Every footer event, whatever its
     * code, logs one "know" click. page_type is reported as page_key, with page_name unchanged.
     */
    public static void showNotebookOpenFailDialog(final ActivityBase context, String bookid, final String page_type, final String page_name) {
        String title = APP.getString(R.string.title_notebook_open_fail);
        String detail = APP.getString(R.string.title_notebook_open_fail_detail);
        AlertDialogController alertController = context.getAlertDialogController();

        alertController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                EventMapData clickData = new EventMapData();
                clickData.page_type = "reading";
                clickData.page_name = page_name;
                clickData.page_key = page_type;
                clickData.cli_res_type = "know";
                Util.clickEvent(clickData);
            }
        });

        // The exposure of the "open failed" block is reported right after showDialog is called.
        // Its id and pos are empty strings.
        alertController.showDialog(context, detail, title, R.array.open_notebook_error_i_know, true);
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "书籍打开失败";
        block.type = "window";
        block.pos = "";
        List<ExposeBlock> list = new ArrayList<>();
        list.add(block);
        EventMapData showData = new EventMapData();
        showData.page_type = "reading";
        showData.page_name = page_name;
        showData.page_key = page_type;
        showData.cli_res_type = "expose";
        showData.blocks = list;
        Util.showEvent(showData);
    }

    /**
     * Shows a bottom dialog with an open-free button and an exit button, and returns it so the
     * caller can dismiss it later. Each button dismisses the dialog before forwarding the click.
     */
    public static ZYDialog showExitDialog(Context context, final View.OnClickListener listener) {

        View view = View.inflate(context, R.layout.bookshelf_exit_dialog, null);
        TextView mTxtForeverFree = (TextView) view.findViewById(R.id.forever_free);
        Button mBtnOpenFree = (Button) view.findViewById(R.id.open_free_bt);
        Button mBtnExit = (Button) view.findViewById(R.id.exit_bt);
        SpannableString spanString = new SpannableString(APP.getString(R.string.exit_dialog_recommend_freeforever));
        ForegroundColorSpan span = new ForegroundColorSpan(0xFFE8554D);
        // Colour and bold cover characters 4 to 12 of the resource string. A localized string
        // shorter than 12 characters would make setSpan throw IndexOutOfBoundsException.
        spanString.setSpan(span, 4, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        spanString.setSpan(boldSpan, 4, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtForeverFree.setText(spanString);
        ZYDialog.setTagOnZYClick(mBtnOpenFree);
        ZYDialog.setTagOnZYClick(mBtnExit);
        final ZYDialog dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.BOTTOM)
                .setContent(view).create();

        // The open-free click is tracked only when a listener exists, while the exit click below
        // is tracked in every case.
        mBtnOpenFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (null != listener) {
                    FreeModeTracker.clickExitOpen();
                    listener.onClick(v);
                }
            }
        });

        mBtnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FreeModeTracker.clickExitQuit();
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
        // The window exposure is tracked on every call, after show.
        FreeModeTracker.showExitFreeWindow();
        return dialog;
    }

    /**
     * Shows a bottom dialog that cannot be cancelled by touching outside it. Both buttons and the
     * image dismiss the dialog and forward the click to the same listener, which can tell them
     * apart by the View it receives.
     */
    public static ZYDialog showExitVideoDialog(final Context context,
                                               Bitmap bitmap,
                                               String content,
                                               final View.OnClickListener listener) {
        View view = View.inflate(context, R.layout.bookshelf_exit_video_dialog, null);
        ImageView mVideoImgLogo = (ImageView) view.findViewById(R.id.iv_video_default_bg);
        Button mBtnOpenVideo = (Button) view.findViewById(R.id.open_video_bt);
        Button mBtnExit = (Button) view.findViewById(R.id.exit_video_bt);
        // A bitmap that BitmapUtil2 reports as invalid falls back to the bundled background
        // drawable.
        if (!BitmapUtil2.isInvalid(bitmap)) {
            mVideoImgLogo.setImageBitmap(bitmap);
        } else {
            mVideoImgLogo.setImageResource(R.drawable.bookshelf_video_dialog_bg);
        }

        RelativeLayout.LayoutParams paramsVideoLogo = (RelativeLayout.LayoutParams) mVideoImgLogo.getLayoutParams();
        paramsVideoLogo.width = PluginRely.getDisplayWidth();
        // The image spans the full display width at a 360:170 ratio. A 1080-pixel width gives a
        // height of 510.
        paramsVideoLogo.height = (int) (PluginRely.getDisplayWidth() * 170f / 360f);
        mVideoImgLogo.setLayoutParams(paramsVideoLogo);

        // A null or empty content falls back to a fixed button label.
        if (!StringUtil.isEmpty(content)) {
            mBtnOpenVideo.setText(content);
        } else {
            mBtnOpenVideo.setText("立即领取");
        }

        ZYDialog.setTagOnZYClick(mBtnOpenVideo);
        ZYDialog.setTagOnZYClick(mBtnExit);
        final ZYDialog dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.BOTTOM)
                .setContent(view)
                .setCanceledOnTouchOutside(false).create();

        mBtnOpenVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        mBtnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        mVideoImgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Sets PresenterManager's forced flag to true before building the dialog; the dismiss listener
     * clears it again. Close, open-free and detail all dismiss the dialog and forward the click,
     * but only open-free and detail are tracked.
     */
    public static ZYDialog showFreeRecommendDialog(Context context, Bitmap bitmap, final View.OnClickListener listener) {
        PresenterManager.getInstance().setForced(true);
        View view = View.inflate(context, R.layout.free_recommend_dialog, null);
        ImageView mClose = (ImageView) view.findViewById(R.id.free_close);
        ImageView mIvFreeRecommend = (ImageView) view.findViewById(R.id.iv_background);
        if (!BitmapUtil2.isInvalid(bitmap)) {
            mIvFreeRecommend.setImageBitmap(bitmap);
        }else {
            mIvFreeRecommend.setImageResource(R.drawable.icon_quick_login_logo);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mIvFreeRecommend.getLayoutParams();
        // The width is the display width less 90 dp, and the height keeps the 270.67:228.67 ratio.
        // A 900-pixel width gives about 760.35, truncated to 760.
        params.width = PluginRely.getDisplayWidth() - Util.dipToPixel2(90);
        params.height = (int) (params.width * 228.67f / 270.67f);
        mIvFreeRecommend.setLayoutParams(params);
        Button btnOpenFree = (Button) view.findViewById(R.id.one_bt_open);
        Button btnDetail = (Button) view.findViewById(R.id.for_detail);
        ZYDialog.setTagOnZYClick(mClose);
        ZYDialog.setTagOnZYClick(btnOpenFree);
        ZYDialog.setTagOnZYClick(btnDetail);
        final ZYDialog dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.CENTER)
                .setContent(view).create();

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        btnOpenFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FreeModeTracker.clickOpenFreeWindow();
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FreeModeTracker.clickFreeMore();
                // The detail click also reports the free-mode switch page as shown from the
                // "window" source before the caller handles the click.
                FreeModeTracker.showFreeSwitchPage("window");
                if (null != listener) {
                    listener.onClick(v);
                }
            }
        });

        if (!dialog.isShowing()) {
            dialog.show();
        }
        // The dismiss listener is attached after show. From then on, any dismissal (button, back
        // or outside touch) resets the forced flag.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PresenterManager.getInstance().setForced(false);
            }
        });
        // The open-free window exposure is tracked on every call that reaches this point.
        FreeModeTracker.showOpenFreeWindow();
        return dialog;
    }

    /**
     * Returns null with no dialog and no events when the pop has no image URL. Otherwise it shows
     * a 310 dp wide centred dialog whose top image fills in once the image loads.
     */
    public static ZYDialog showGuideOpenVipDialog(final Context context, VipPopInfo vipPopInfo, String page_name, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(vipPopInfo.pop.imageUrl)) {
            return null;
        }
        View view = View.inflate(context, R.layout.guide_open_vip_dialog, null);
        final ImageView topImage = (ImageView) view.findViewById(R.id.dialog_top_iv);
        final ImageView closeView = (ImageView) view.findViewById(R.id.dialog_renew_close_iv);

        TextView mainTitleView = (TextView) view.findViewById(R.id.dialog_main_title_tv);
        TextView subTitleView = (TextView) view.findViewById(R.id.dialog_sub_title_tv);
        TextView submitBtnView = (TextView) view.findViewById(R.id.dialog_submit_bt);
        // The load is asynchronous, so the dialog may appear before the image arrives. On error
        // the top image keeps its layout default.
        ZyImageLoader.getInstance().get(vipPopInfo.pop.imageUrl, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isCache) {
                if (topImage != null && bitmap != null && !bitmap.isRecycled()) {
                    // The bitmap is blurred before display, with a radius of 4 sp converted to
                    // pixels for this context.
                    Bitmap blurBitmap = BitmapBlur.blur(bitmap, Util.sp2px(context.getApplicationContext(), 4.0F), 3);
                    topImage.setImageBitmap(blurBitmap);
                }
            }

            @Override
            public void onError(Exception exception, String url, Drawable cache) {

            }
        }, 0, 0);

        mainTitleView.setText(vipPopInfo.pop.title);
        subTitleView.setText(vipPopInfo.pop.description);
        submitBtnView.setText(vipPopInfo.pop.buttonText);


        int dialogWidth = Util.dipToPixel2(310);
        view.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ZYDialog dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.CENTER)
                .setContent(view)
                .setBackgroundResource(R.drawable.shape_vip_dialog_bg)
                .create();

        // The VIP window exposure is reported only when this call actually shows the dialog.
        if (!dialog.isShowing()) {
            dialog.show();
            BookEventReporter.showSuperVWindow();
        }
        // Dismissing this dialog in any way resets PresenterManager's forced flag to false.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PresenterManager.getInstance().setForced(false);
            }
        });
        // Submit calls the listener first and dismisses afterwards, unlike the other dialogs here,
        // which dismiss first.
        submitBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });

        // Close only dismisses the dialog; the caller's listener is not called.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }
}
