/*
 * Shows one book's notes (highlight notes and percent-position ideas) in a list backed by
 * CloudNoteAdapter, with BookNotePresenter holding the note book, book data and title. Row actions
 * arrive through itemActionListener. Delete goes to the presenter and is also logged as a click
 * event. Edit opens a comment page with code 8455 and records the row in editPosition, and the
 * edited text comes back through onActivityResult or onFragmentResult into handleEditResult. The
 * public animateDeleteNote slides a row out, and the adapter item is removed and the book's
 * counters are lowered when the animation ends. The toolbar menu opens an export dialog that
 * writes the notes to a text file or sends them through the system share chooser.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.BookSyncData;
import com.torbedor.iReader.cloud3.vo.NoteActionListener;
import cloud.dalvetec.CloudBookUtil;
import cloud.dalvetec.CloudSyncManager;
import app.idea.cache.PercentIdeaDao;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookNoteListFragment extends BaseFragment<BookNotePresenter> {

    protected View rootView;
    private ListView listView;
    private CloudNoteAdapter adapter;
    /**
     * Duration in milliseconds, shared by the slide-out and slide-up animations so that the
     * deleted row and the rows below it move over the same 300 ms.
     */
    private static final int ANIM_DURATION = 300;
    /**
     * 埋点-页面类型
     */
    public static final String PAGE_TYPE = "page_type";
    /**
     * 埋点-页面名称
     */
    public static final String PAGE_NAME = "page_name";
    /**
     * 埋点-页面主键
     */
    public static final String PAGE_KEY = "page_key";
    /**
     * 笔记本列表
     */
    public static final String NOTE_LIST = "note_list";
    /**
     * 埋点-点击资源类型
     */
    public static final String CLI_RES_TYPE = "cli_res_type";
    /**
     * 埋点-点击资源Id
     */
    public static final String CLI_RES_ID = "cli_res_id";
    public static final String TYPE_OPEN = "open";
    public static final String TYPE_BK = "bk";
    /**
     * 删除
     */
    public static final String TYPE_DELETE = "delete";
    /**
     * 编辑
     */
    public static final String TYPE_EDIT = "edit";
    /**
     * 分享
     */
    public static final String TYPE_SHARE = "share";

    /**
     * The presenter is set here, at construction, so mPresenter already exists when the view
     * callbacks and toolbar setup run.
     */
    public BookNoteListFragment() {
        setPresenter(new BookNotePresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cloud_note_book_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.cloudNoteBookList);
        View shadowView = rootView.findViewById(R.id.top_shadow_view);
        // The shadow drawable and its height both come from ThemeManager, so they follow the
        // active theme rather than fixed resources.
        shadowView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        shadowView.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        // setupAdapter needs listView to be assigned first, so it must stay after the findViewById
        // above.
        setupAdapter();
        return rootView;
    }

    @Override
    public void finish() {
        // The presenter publishes its result before the base class finishes the page.
        mPresenter.finishWithResult();
        super.finish();
    }

    @Override
    public void onDestroy() {
        mPresenter.finishWithResult();
        super.onDestroy();
    }

    @Override
    public boolean onBackPress() {
        finish();
        return super.onBackPress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result callbacks feed the same handler, and requestCode is ignored; only the
        // resultCode is checked.
        handleEditResult(resultCode, data);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        handleEditResult(resultCode, data);
    }

    /**
     * Adapter index of the note being edited. It is set when an edit starts and read when the
     * result returns, so it is only correct if the list has not changed in between.
     */
    private int editPosition;

    private void handleEditResult(int resultCode, Intent data) {
        // 8455 is the same number that is passed as the request code to PageRouter.startPage in
        // the edit action.
        if (resultCode == 8455) {
            if (data != null && data.getExtras() != null) {
                String remark = data.getExtras().getString("remark");
                // The boolean becomes the numeric note type: true gives 1 and false gives 2.
                boolean noteType = data.getExtras().getBoolean("noteType");
                // An empty remark is ignored, so clearing the text in the editor leaves the stored
                // note unchanged.
                if (!TextUtils.isEmpty(remark)) {
                    LocalIdeaBean localIdeaBean = (LocalIdeaBean) adapter.getItem(editPosition);
                    // Highlights keep noteType on their mIdea object, which may be null. Percent
                    // ideas keep it on the bean itself.
                    boolean isHigh = localIdeaBean instanceof BookHighLight;
                    if (isHigh) {
                        BookHighLight bookHighLight = (BookHighLight) localIdeaBean;
                        if (bookHighLight.mIdea != null) {
                            bookHighLight.mIdea.noteType = noteType ? 1 : 2;
                        }
                    } else if (localIdeaBean instanceof PercentIdeaBean) {
                        ((PercentIdeaBean) localIdeaBean).noteType = noteType ? 1 : 2;
                    }
                    // style doubles as the edit time. buildNotesText sorts by it and prints it as
                    // the date, so an edited note moves to the newest position.
                    localIdeaBean.style = System.currentTimeMillis();
                    localIdeaBean.remark = remark;

                    adapter.updateRemark(editPosition, localIdeaBean);
                    adapter.notifyDataSetChanged();
                    // Scrolls back to the edited row after the refresh.
                    listView.setSelection(editPosition);

                    if (isHigh) {
                        BookHighLight bookHighLight = (BookHighLight) localIdeaBean;
                        if (bookHighLight.mIdea != null) {
                            // The note id is looked up again from the start and end positions
                            // before the highlight row is written back.
                            bookHighLight.mIdea.notesId = DBAdapter.getInstance().queryNoteIdByUnique(
                                    bookHighLight.positionS, bookHighLight.positionE);
                        }
                        DBAdapter.getInstance().updateHighLightByPostion((BookHighLight) localIdeaBean, false);
                    } else {
                        // Any item that is not a BookHighLight is cast to PercentIdeaBean here, so
                        // the list must hold only these two kinds.
                        PercentIdeaDao.getInstance().update6((PercentIdeaBean) localIdeaBean);
                    }
                    // The device label sent with the backup is the brand and model number joined
                    // with no separator.
                    CloudSyncManager.getInstance().backupNote(mPresenter.noteBook, localIdeaBean, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
                }
            }
        }
    }

    private void setupAdapter() {
        // The adapter starts with no data. setNotes fills it later.
        adapter = new CloudNoteAdapter(getContext(), null);
        listView.setAdapter(adapter);
        adapter.setListener(itemActionListener);
    }

    /**
     * Handles row actions: 1 deletes, 2 edits, 3 shares. Every branch that completes sends a click
     * event.
     */
    private NoteActionListener itemActionListener = new NoteActionListener() {
        @Override
        public void onAction(final LocalIdeaBean item, final int actionCode) {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("bid", mPresenter.noteBook.mUnique);
            arrayMap.put("name", mPresenter.noteBook.mBookName);//书籍名字
            String resId = "";
            boolean isHigh = item instanceof BookHighLight;
            if (isHigh) {
                // A highlight's event id joins the book id with the start and end positions. Other
                // notes use their own unique key.
                resId = CloudBookUtil.joinKey3(mPresenter.bookInfo.bookId, item.positionS, item.positionE);
            } else {
                resId = item.getUnique();
            }
            switch (actionCode) {
                case 1: // 删除
                    mPresenter.deleteNote(item);
                    sendClickEvent(NOTE_LIST, mPresenter.noteBook.mBookName,
                            mPresenter.noteBook.mUnique, TYPE_DELETE, resId);
                    break;
                case 2: // 编辑
                    // The row index is saved before leaving the page so that handleEditResult can
                    // find the same row when the result comes back.
                    editPosition = adapter.indexOfItem(item);

                    Bundle mBundIdeaComment = new Bundle();
                    mBundIdeaComment.putInt("supportEntrance", 4);
                    mBundIdeaComment.putInt("maxCount", 500);
                    mBundIdeaComment.putCharSequence("remark", item.remarkFormat);
                    mBundIdeaComment.putString("unique", item.unique);
                    // The editor gets a 500-character limit, the formatted remark and the note's
                    // unique key, and is started with request code 8455.
                    PageRouter.startPage(getActivity(), PageRouter.pluginUrl("pluginwebdiff_bookdetail") + "/BookCommentFragmentNew", mBundIdeaComment, 8455, false);
                    sendClickEvent(NOTE_LIST, mPresenter.noteBook.mBookName,
                            mPresenter.noteBook.mUnique, TYPE_EDIT, resId);
                    break;
                case 3: // 分享
                    // A network type of -1 means no connection. The method returns before sharing
                    // and before the click event.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(R.string.share_note_network_disconnect_tips);
                        return;
                    }
                    // The share icon is expected at the cover directory under "<book name>.jpg".
                    String coverPath = PATH.getCoverDir() + mPresenter.noteBook.mBookName + ".jpg";
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pos", ShareUtil.getPosCloudnote());
                        // The statistics event is best-effort. A JSON failure is swallowed so the
                        // share still goes ahead.
                        BEvent.event("share", jsonObject.toString());
                    } catch (Exception e) {
                    }
                    MessageReqNote messageReq = new MessageReqNote(
                            getString(R.string.share_note_remark),
                            item.summary,
                            item.remark,
                            ShareUtil.getPosCloudnote(),
                            ShareUtil.getTypeNote(),
                            "");
                    messageReq.mIconPath = coverPath;
                    messageReq.isHideEdit = false;
                    messageReq.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                    messageReq.mBookName = mPresenter.noteBook.mBookName;
                    messageReq.mBookId = mPresenter.bookUuid;
                    // Only a highlight with an attached idea passes a note type. Other notes keep
                    // the request's default.
                    if (isHigh) {
                        BookHighLight bookHighLight = (BookHighLight) item;
                        if (bookHighLight.mIdea != null) {
                            messageReq.mNoteType = bookHighLight.mIdea.noteType;
                        }
                    }
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", String.valueOf(mPresenter.noteBook.mUnique));
                        // The extra payload records the book key and whether the note has a
                        // non-empty remark.
                        jsonObject.put("remark", !StringUtil.isNullOrEmpty(item.remark));
                        messageReq.add(jsonObject.toString());
                    } catch (Exception e) {
                    }
                    Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, messageReq, new ShareStatus());
                    sendClickEvent(NOTE_LIST, mPresenter.noteBook.mBookName,
                            mPresenter.noteBook.mUnique, TYPE_SHARE, resId);
                    break;
            }
        }
    };

    public void animateDeleteNote(final LocalIdeaBean data) {
        // The work is posted to the handler, so the row lookup runs after the current message
        // finishes and sees the laid-out children.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                boolean isLastItem = false;

                //根据index先找到所要删除的item的view，然后按照view删除
                int len = listView.getChildCount();
                // Only visible children are searched, so index is a position among on-screen rows,
                // not an adapter position. It stays 0 when no visible row matches.
                int i = 0;
                for (i = 0; i < len; i++) {
                    Object tag = listView.getChildAt(i).getTag();
                    if (tag instanceof CloudNoteAdapter.NoteViewHolder) {
                        CloudNoteAdapter.NoteViewHolder holder = (CloudNoteAdapter.NoteViewHolder) tag;
                        // A row matches only if its item is equal to the note and has the same
                        // start and end positions.
                        if (holder.item.equals(data) && holder.item.positionS.equals(data.positionS) && holder.item.positionE.equals(data.positionE)) {
                            index = i;
                            break;
                        }
                    }
                }

                View currView = listView.getChildAt(index);
                // A null next child means the deleted row is the last visible one. Only then does
                // the slide-out animation itself remove the item.
                View nextView = listView.getChildAt(index + 1);//如果currView是最后一项，则nextView为null；
                if (nextView == null) {
                    isLastItem = true;
                }
                // When the row is not last, the slide-out is visual only. The item is removed by
                // the slide-up animation's end callback started below.
                slideOutAndRemove(currView, isLastItem, data);
                if (isLastItem) {
                    return;
                }
                View nextView1 = listView.getChildAt(index + 1);
                // If the next row is a section label, the label and the row after it slide up
                // together. If nothing follows the label, the label slides up alone.
                if (nextView1 != null && nextView1.getTag() instanceof CloudNoteAdapter.LabelViewHolder) {
                    //如果下一个子view是头部的tagView,那么删除item所上移的视图是nextview-next
                    nextView = listView.getChildAt(index + 2);
                    if (nextView == null) {
                        // The deleted row's measured height is the slide-up distance, so the rows
                        // below move up into the gap it leaves.
                        slideUpAndRemove(nextView1, null, currView.getMeasuredHeight(), data);
                    } else {
                        slideUpAndRemove(nextView, nextView1, currView.getMeasuredHeight(), data);
                    }
                } else {
                    slideUpAndRemove(nextView, null, currView.getMeasuredHeight(), data);
                }
            }
        });
    }

    /**
     * 1：被删除的Item滑出动画
     *
     * @param view         当前要删除的view
     * @param isLastItem   是否要删除最后一个item
     * @param removingNote 准备删除的item
     */
    private void slideOutAndRemove(final View view, final boolean isLastItem, final LocalIdeaBean removingNote) {
        if (view != null) {
            // Slides the row right by its full width. A listener that removes the item is attached
            // only for the last visible row.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, view.getMeasuredWidth(), 0, 0);
            translateAnimation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            translateAnimation.setDuration(ANIM_DURATION);
            view.startAnimation(translateAnimation);
            if (isLastItem) {
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Order on removal: drop the item, lower the counters, refresh the list,
                        // then close the page if no notes remain.
                        adapter.removeItem(removingNote);
                        decreaseNoteCount(removingNote);
                        adapter.notifyDataSetChanged();
                        if (adapter.getCount() == 0) {
                            finish();
                            return;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Lowers the per-kind counter (highlights or scaled/percent notes) and the total. Only the
     * total is clamped: a total of 0 would go to -1 and is reset to 0.
     */
    private void decreaseNoteCount(LocalIdeaBean removingNote) {
        if (removingNote instanceof BookHighLight) {
            mPresenter.noteBook.mNotenums--;
        } else {
            mPresenter.noteBook.mScaleNotenums--;
        }
        mPresenter.noteBook.mTotalNoteNum--;
        if (mPresenter.noteBook.mTotalNoteNum < 0) {
            mPresenter.noteBook.mTotalNoteNum = 0;
        }
    }

    /**
     * 2：视图上移动画
     *
     * @param currView        要上移的视图
     * @param nextView        与currView一起上移的标签视图，可为null
     * @param currViewHeight  被删除view的高度
     * @param currRemoveNotes 准备删除的item
     */
    private void slideUpAndRemove(final View currView, final View nextView, final int currViewHeight, final LocalIdeaBean currRemoveNotes) {
        if (currView == null) {
            return;
        }
        if (nextView != null) {
            // The label view moves by the same distance but has no listener, so the item is
            // removed once, from currView's animation.
            TranslateAnimation nextViewAnimation = new TranslateAnimation(0, 0, 0, -currViewHeight);
            nextViewAnimation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            nextViewAnimation.setDuration(ANIM_DURATION);
            nextView.startAnimation(nextViewAnimation);
        }
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -currViewHeight);
        translateAnimation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
        translateAnimation.setDuration(ANIM_DURATION);
        currView.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                adapter.removeItem(currRemoveNotes);
                decreaseNoteCount(currRemoveNotes);
                // Unlike the slide-out path, this path finishes before refreshing when the list
                // becomes empty.
                if (adapter.getCount() == 0) {
                    finish();
                    return;
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showExportDialog(final BookSyncData data) {
        // Because && binds tighter than ||, this reads as "data is null, or both lists are empty".
        // A book with only ideas still passes.
        if (data == null
                || ((data.highlights == null || data.highlights.size() == 0))
                && (data.ideas == null || data.ideas.size() == 0)) {
            APP.showToast(R.string.cloud_tip_note_none);
            return;
        }
        // LinkedHashMap keeps the local-export option first. The keys 5 and 6 are the ids the
        // click switch below expects.
        Map<Integer, String> map = new LinkedHashMap<>();
        map.put(5, APP.getResources().getString(R.string.cloud_my_notebook_daochu_local));
        map.put(6, APP.getResources().getString(R.string.cloud_my_notebook_daochu_other));
        mListDialogHelper = new ListDialogHelper(getActivity(), map);
        OnZYItemClickListener mOnZYItemClickListener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 5: //导出至本地
                        exportToLocalFile(data);
                        break;
                    case 6: //导出至其他
                        shareNotes(data);
                        break;
                }
            }
        };
        android.support.v7.app.AlertDialog zyDialog = mListDialogHelper.buildDialogSys(getActivity(), mOnZYItemClickListener);
        zyDialog.show();
    }
    private void exportToLocalFile(BookSyncData data) {
        if (data != null) {
            FileOutputStream writer = null;
            try {
                // The same empty check is repeated here, so this method also returns without a
                // file or message when there is nothing to export.
                if ((data.highlights == null || data.highlights.size() == 0)
                        && (data.ideas == null || data.ideas.size() == 0)) {
                    return;
                }
                File file;
                String localPath;
                String sdPath = PATH.getNoteBook();
                if (!FILE.isDirExist(sdPath)) {
                    FILE.createDir(sdPath);
                }
                // The file is named "<book name>-<localized suffix>.txt" in the notebook
                // directory. The stream is not opened in append mode, so an earlier export with
                // the same name is replaced.
                String txt = data.bookName + "-" + APP.getString(R.string.read_bz);
                String sdFilePath = sdPath + txt + ".txt";
                file = new File(sdFilePath);
                file.createNewFile();
                writer = new FileOutputStream(file);
                String notesText = buildNotesText(data);
                // The text is written as UTF-8 bytes.
                writer.write(notesText.getBytes("UTF-8"));

                localPath = sdFilePath;
                String msg = APP.getString(R.string.cloud_my_notebook_Export_SUC);
                msg = String.format(msg, localPath);
                // The success dialog shows the full file path. Any exception above is swallowed,
                // so a failure shows nothing.
                APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), msg, null, null);
            } catch (Exception ex) {
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ex) {
                        LOG.E("log", ex.getMessage());
                    }
                }
            }
        }
    }

    private void shareNotes(BookSyncData data) {
        // The subject uses the same "<book name>-<suffix>" form as the exported file name, without
        // the extension.
        String title = data.bookName + "-" + APP.getString(R.string.read_bz);
        String text = buildNotesText(data);
        shareText(title, text);
    }

    private String buildNotesText(BookSyncData data) {
        StringBuilder sb = new StringBuilder();
        try {
            if (data == null
                    || ((data.highlights == null || data.highlights.size() == 0))
                    && (data.ideas == null || data.ideas.size() == 0)) {
                return sb.toString();
            }
            // Highlights are added first, then ideas, and the combined list is sorted by style.
            List<LocalIdeaBean> items = new ArrayList<>();
            if (data.highlights != null)
                items.addAll(data.highlights);
            if (data.ideas != null)
                items.addAll(data.ideas);
            Collections.sort(items, new Comparator<LocalIdeaBean>() {
                @Override
                public int compare(LocalIdeaBean o, LocalIdeaBean t1) {
                    if (o.style == t1.style) {
                        return 0;
                    }
                    // Sorts newest first: the larger style comes earlier.
                    return (o.style > t1.style) ? -1 : 1;//按时间倒序
                }
            });
            // Walking the sorted list backwards prints oldest first. Example: styles 300, 100 and
            // 200 sort to 300, 200, 100 and are written as 100, 200, 300.
            for (int i = items.size() - 1; i >= 0; i--) {
                LocalIdeaBean n = items.get(i);
                // Converts the stored HTML remark to text, handling only emoticons.
                String remark = ZyEditorHelper.fromHtmlOnlyHandleEmot(n.remark);
                // 自定义每段数据
                if (!StringUtil.isEmpty(n.positionS)) {
                    sb.append((String) DateFormat.format("yyyy-MM-dd", n.style));
                    // 换行
                    sb.append("\r\n");
                    sb.append("原文：");
                    sb.append(n.summary);
                    // 换行
                    sb.append("\r\n");
                    sb.append("想法：");
                    if (StringUtil.isEmpty(remark)) {
                        remark = "";
                    }
                    sb.append(remark);
                    // 换行
                    sb.append("\r\n");
                    // 再输出一个换行
                    sb.append("\r\n");
                }
            }
        } catch (Exception ex) {
        }
        // Any exception ends the loop early, and whatever text was built so far is returned.
        return sb.toString();
    }

    private void shareText(String subject, String text) {
        // Empty text means nothing to share, so no chooser is shown.
        if (StringUtil.isEmpty(text))
            return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        try {
            // The chooser is started from the current app activity. Any Throwable, including a
            // missing target, is only logged.
            APP.getCurrActivity().startActivity(Intent.createChooser(intent, APP.getString(R.string.choose_title)));
        } catch (Throwable error) {
            LOG.E("log", error.getMessage());
        }
    }

    @Override
    public void assembleToolbar() {
        // Falls back to a generic title when the presenter has no book name.
        if (TextUtils.isEmpty(mPresenter.bookName)) {
            mToolbar.setTitle(R.string.high_line_note);
        } else {
            mToolbar.setTitle(mPresenter.bookName);
        }
        mToolbar.inflateMenu(R.menu.menu_booknote);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        // Every menu item opens the export dialog, using the presenter's book data.
        showExportDialog(mPresenter.bookInfo);
        return super.onToolMenuItemClick(menuItem);
    }

    /**
     * 笔记本点击埋点
     */
    public static void sendClickEvent(String pageType, String pageName, String pageKey,
                                      String resType, String resId) {
        // The page type is always sent. Each other field is left out of the map when it is null.
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put(PAGE_TYPE, pageType);
        if (pageName != null)
            arrayMap.put(PAGE_NAME, pageName);
        if (pageKey != null)
            arrayMap.put(PAGE_KEY, pageKey);
        if (resType != null)
            arrayMap.put(CLI_RES_TYPE, resType);
        if (resId != null)
            arrayMap.put(CLI_RES_ID, resId);
        PluginRely.clickEvent(arrayMap, true, null);
    }

    public void setNotes(BookSyncData data) {
        // Replaces the adapter's data with the given sync data and redraws the list.
        adapter.setCloudData(data);
        adapter.notifyDataSetChanged();
    }
}
