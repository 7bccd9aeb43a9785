package com.torbedor.iReader.read.ui;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.read.Book.BookCore;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.voice.entity.Relation;
import cloud.dalvetec.CloudBookUtil;
import cloud.dalvetec.CloudSyncManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
	class ExitCancelListener implements APP.OnDialogCancelListener {
		ExitCancelListener() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		@Override
		public void onCancel(Object o) {
			// Exit handling runs before finish, while the activity is still alive.
			BookBrowserFragment.this.handleExit(2);
			BookBrowserFragment.this.getActivity().finish();
		}
	}

	static class ButtonBrightnessHelper {
		private static Field buttonBrightnessField;

		ButtonBrightnessHelper() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		// buttonBrightness is a hidden field, looked up by reflection
		static boolean initButtonBrightnessField() {
			// The field is looked up once and cached. On failure it stays null and the next call
			// retries.
			if (null != buttonBrightnessField) {
				return true;
			}

			try {
				Class<?> lpClazz = Class.forName("android.view.WindowManager$LayoutParams");
				buttonBrightnessField = lpClazz.getField("buttonBrightness");
				return true;

			} catch (ClassNotFoundException e) {
				LOG.e(e);
			} catch (NoSuchFieldException e) {
				LOG.e(e);
			}

			return false;
		}

		/**
		 * Does nothing unless initButtonBrightnessField has succeeded. Reflection errors are
		 * logged, not thrown.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
			if (null == buttonBrightnessField) {
				return;
			}

			try {
				buttonBrightnessField.setFloat(lp, value);

			} catch (IllegalArgumentException e) {
				LOG.e(e);
			} catch (IllegalAccessException e) {
				LOG.e(e);
			}
		}
	}

	class CallbackKeys {
		final static String CALLBACK_KEY = "callback";
		final static String DATA_KEY = "data";
		final static String BEFORE_CLOSE_KEY = "before_close";
		final static String LOCATION_KEY = "location";

		CallbackKeys() {
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	public interface IdeaListCallback {
		/**
		 * Calls when the data has been loaded.
		 *
		 * @param listView
		 *            The list view.
		 * @param data
		 *            The data.
		 */
		public void onDataLoaded(ListView listView, ArrayList<BaseIdea> data);

		public void onRetry();
	}

    private void bindFooterRetry(ListView listView, final View footer, final IdeaListCallback callback) {

        // Acts only when the list has a footer. The loading image is hidden and the retry text
        // shown in its place.
        if (listView.getFooterViewsCount() > 0) {
            footer.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
            TextView retry = (TextView) footer.findViewById(R.id.idea_list_view_foot_fail_txt);
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(new View.OnClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onClick(View view) {
                    if (null != callback) {
                        callback.onRetry();

                    } else {
                        footer.setVisibility(View.GONE);
                    }
                }

            });
        }
    }

    private void clearSelection() {
        // highLight is dropped first, so later actions treat the next selection as new.
        highLight = null;
        dismissHighlightMenu(true);
    }

    private void dismissHighlightMenu(boolean refresh) {
        // The menu is closed, the highlight picture cleared and the layout core leaves highlight
        // mode before any refresh, so the redraw shows no selection.
        mControl.dissmiss(900000003);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (refresh)
            scheduleRefreshPage();
    }

	private void sendFeedback(final int type, String selection) {
		String bookName = book.getBookItem().mName;
		final StringBuffer sb = new StringBuffer();
		// The body is form style with chap always 0. type is the list position chosen in
		// showErrorReportDialog.
		sb.append("time=" + System.currentTimeMillis()).append("&user=" + Account.getInstance().getUserName()).append("&book=" + bookName).append("&bookid=" + book.getBookItem().mBookID).append("&chap=" + 0).append("&type=" + type).append("&message=" + selection);

		HttpChannel ch = new HttpChannel();
		ch.setListener(new HttpChannelListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onHttpEvent(HttpRequestTask httpRequestTask, int what, Object obj) {
				switch (what) {
				case 0:
					APP.showToast(R.string.feedback_false);
					break;
				case 5:
					String result = (String) obj;
					// Any reply containing "ok" in any case counts as success. Event 0 shows the
					// failure toast.
					if (result.toLowerCase().indexOf("ok") >= 0) {
						APP.showToast(R.string.feedback_ok);
					} else {
						APP.showToast(R.string.feedback_false);
					}
					break;
				}
			}
		});
		try {
			// Java always supports UTF-8, so the catch is not expected to run in practice.
			ch.postBytes(URL.appendURLParam(URL.URL_FIND_ERROR), sb.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.E("ireader2", "findErrHttpChannel getBytes error");
		}
		// The selection is cleared right after posting, without waiting for the reply.
		clearSelection();
	}

    /**
     * 複製劃線內容
     */
    private void copyHighlightText() {
        String copyText;
		// A stored highlight copies its saved summary. Otherwise the live selection is read from
		// the layout core.
		if (highLight != null) {
            copyText = highLight.summary;
        } else {
            copyText = layoutCore.getHighlightContent(-1, 0);
        }
        
        if(ConfigMgr.getInstance().getReadConfig().mLanguage)
        {
        	copyText = core.convertStrFanJian(copyText, 1);  //简转繁   
        }
        
		// Clipboard failures are only logged, and the selection is cleared in every case.
		try {
			ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(copyText);
			APP.showToast(getResources().getString(R.string.content_copy));
		} catch (Throwable e) {
			LOG.e(e);
		}
		clearSelection();
	}

    private void showIdeaEditor() {
        long key;
        if (highLight == null) {
            int mDefaultHighlightColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
            // With no stored highlight, one is created at the selection in the saved default
            // color, and its key is kept in highlightKeyId for saveIdeaNote.
            highlightKeyId = book.getChapterOffset(null, mDefaultHighlightColor);
            key = highlightKeyId;
        }  else { 
        	key = highLight.id;
        } 
        TaskMgr.getInstance().addFeatureTask(16);
        // Reloaded from the database so the editor sees the stored remark and privacy.
        highLight = DBAdapter.getInstance().queryHighLightByKeyID(key);
        // This dismisses the menu without clearing highLight, which the save listener still needs.
        dismissHighlightMenu(true);
        if (highLight == null && highlightKeyId <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);
        } else { 
        	final String summary = highLight.remark; 
        	String selectText = highLight.summary;
        	if(ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(selectText))
        	{
        		selectText = core.convertStrFanJian(selectText, 1);  //简转繁  
        	}
            final boolean isOldNoteEmpty = TextUtils.isEmpty(summary);
            // A new note, or one with no remark yet, uses the configured default privacy.
            // Otherwise the note keeps its own.
            boolean isPrivate = isOldNoteEmpty || highLight == null ? ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself
                    : highLight.isPrivate();

            final boolean hasBookId = !(book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0);
            Bundle data = IdeaEditDialog.createArguments(selectText, summary, isPrivate, hasBookId);
            applyArguments(data);
            // The privacy shown when the editor opens, compared on save to tell whether it
            // changed.
            final boolean wasPrivate = isPrivate;
            ideaDialog = new IdeaEditDialog(getActivity(), new IdeaEditDialog.OnSaveListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onSave(String remark, String text, boolean isPrivateIdea) {

                    // The note is saved before saveIdeaText, because saveIdeaText sets
                    // isAuthorNote, which picks the event type just below. An empty remark logs
                    // "shuzhai".
                    saveIdeaNote(remark, isPrivateIdea, summary, wasPrivate, isOldNoteEmpty);
                    saveIdeaText(remark, text, isPrivateIdea);

                    ArrayMap<String, String> argsMap = new ArrayMap<>();
                    argsMap.put("bid", getBookIdString());
                    argsMap.put("cid", String.valueOf(getCurrentChapterId()));
                    argsMap.put("type", isAuthorNote ? "shuzhai" : "xiangfa");
                    argsMap.put("scope", isPrivateIdea ? "private" : "all");
                    BEvent.event("cpl_xiangfa", argsMap);
                }
            }, data);
            ideaDialog.show();
        }
    }

	private void saveIdeaText(String summary, String selectText, boolean isPrivateIdea) {
		bookFormatName = selectText;
		ideaSummary = summary;
		isAuthorNote = TextUtils.isEmpty(ideaSummary);
	}

    private void saveIdeaNote(String newRemark, boolean isPrivateIdea, String oldRemark, boolean wasPrivate, boolean isOldNoteEmpty) {
        // Nothing is saved when both remarks are empty, or when a non-empty remark is unchanged
        // and its privacy is unchanged too.
        if (TextUtils.isEmpty(newRemark) && TextUtils.isEmpty(oldRemark)) {
            return ;
        } else if (!TextUtils.isEmpty(newRemark) && newRemark.equals(oldRemark)) {
            if (wasPrivate == isPrivateIdea) {
                return ;
            }
        }
        boolean isNewNoteEmpty = TextUtils.isEmpty(newRemark);
        if (!TextUtils.isEmpty(newRemark)) {
            BEvent.event("ps_note01");
        }
        // When the editor created the highlight, it is reloaded by the key showIdeaEditor stored
        // in highlightKeyId.
        if (highLight == null) {
            highLight = DBAdapter.getInstance().queryHighLightByKeyID(highlightKeyId);
        }

        if (highLight != null && highLight.mIdea != null) {
            highLight.mIdea.noteType = isPrivateIdea ? 1 : 2;
            // The unique key joins the book key with the start and end positions, the same form
            // removeHighlight queues for cloud deletion, so both must stay in step.
            highLight.unique = CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(book.getBookItem()), highLight.positionS, highLight.positionE);
            // A chapterId of 0 marks an idea without a location yet. Chapter ids are 1-based, so
            // index 4 is stored as 5, and the fallback chapter name uses the same number.
            if (highLight.mIdea.chapterId == 0) {
                highLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                highLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                highLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                highLight.mIdea.notesId = highLight.id;
                highLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter),
                        (book.getCurrentChapterIndex() + 1)) : layoutCore.getChapterNameCur();
                ideaManager.addHighlight(highLight);
            }
        }

		book.saveHighlightRemark(highLight, newRemark);
        // a new public remark on a note that had none is only added as a highlight
        if ((!wasPrivate && !TextUtils.isEmpty(newRemark) && !isOldNoteEmpty) || !isPrivateIdea) {
            // Clearing the remark restores the plain highlight only when a remark existed, and
            // resets privacy only if the note was public.
            if (TextUtils.isEmpty(newRemark)) {
                if (!isOldNoteEmpty) {
                    ideaManager.restoreHighlight(highLight);
                    if (!wasPrivate) {
                        ideaManager.updateIdeaPrivacy(highLight, false);
                    }
                }
            } else if (!isPrivateIdea) {
                // keepPrivate is true when the note gains its first remark or was private before.
                // Old "", new "x", public before gives syncIdea(h, false); old "a", new "b",
                // public before gives syncIdea(h, true).
                boolean keepPrivate = isOldNoteEmpty && !isNewNoteEmpty || wasPrivate;
                ideaManager.syncIdea(highLight, !keepPrivate, null);
            } else {
                ideaManager.syncIdea(highLight, isNewNoteEmpty == isOldNoteEmpty, null);
                if (!isNewNoteEmpty) {
                    ideaManager.updateIdeaPrivacy(highLight, false);
                }
            }
        } else {
            // Reached only for a private idea, unless the note was public before and both the old
            // and new remarks are non-empty.
            ideaManager.addHighlight(highLight);
        }
        clearSelection();
        scheduleRefreshPage();
        mControl.dissmiss(900000002);
        showCircleGuide(isPrivateIdea);
    }

    /**
     *  显示圈子社交guide
     * @param isPrivateIdea 是否是私密想法
     */
    private void showCircleGuide(boolean isPrivateIdea) {
        //指定的想法才能触发 不然可以不操作
        if (!isPrivateIdea) {
            //指定想法满足次数
            int recentNum = SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
            SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, recentNum + 1);
            //是否显示了菜单
            if (mControl.hasShowMenu()) {
                if (mGuideUI == null)
                    mGuideUI = new GuideUI();
                mGuideUI.postShow(getActivity(), contentFrame, "guide_idea_circel_communication");
            } else {
                if (!GuideUtil.needShowGuide("guide_idea_circel_communication", 1001)) {
                    return;
                }
                prepareForGuide();
                getHandler().postDelayed(new Runnable() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void run() {
                        if (mGuideUI == null)
                            mGuideUI = new GuideUI();
                        mGuideUI.postShow(getActivity(), contentFrame, "guide_idea_circel_communication");
                    }
                }, 300L);
            }
        }
    }
    /**
     * 分享
     */
    private void shareNote(String summary, String selectText, int shareType) {
        clearSelection();
        // A net type of -1 is treated as no network, and sharing stops after the toast.
        int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());
        if(netType == -1){
            APP.showToast(R.string.share_note_network_disconnect_tips);
            return;
        }
        final BookItem bookItem = book.getBookItem();
        MessageReqNote message = new MessageReqNote(getString(R.string.share_note_remark), summary, selectText, ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        message.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
        message.mBookName = bookItem.mName;
        message.mAuthor = StringUtil.isEmpty(bookItem.mAuthor) ? "" : bookItem.mAuthor;
        message.isHideEdit = false;
        message.mIconPath = PATH.getBookCoverPath(bookItem.mFile);
        message.mBookId = getBookIdString();
        message.mChapterId = String.valueOf(getCurrentChapterId());
        message.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.getBookItem().mBookID);
        message.mNoteType = shareType;
        // Analytics failures are ignored, so sharing goes on even if the JSON cannot be built.
        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("pos",ShareUtil.getPosReading());
            BEvent.event("share",mJsonObject.toString());
        }catch (Exception e){

        }

        try {
            JSONObject mJsonObject = new JSONObject();
            mJsonObject.put("id",String.valueOf(bookItem.mBookID));
            // remark is true when the selected text is non-empty.
            mJsonObject.put("remark",!StringUtil.isEmpty(selectText));
            message.add(mJsonObject.toString());
        }catch (Exception e){

        }

        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = getBookName();
        mapData.page_key = pageKey;
        mapData.cli_res_type = "line_share";
        Util.clickEvent(mapData);

        EventMapData mapData2 = new EventMapData();
        mapData2.page_type = "reading";
        mapData2.page_name = getBookName();
        mapData2.page_key = pageKey;
        mapData2.cli_res_type = "line_theme";
        mapData2.cli_res_id = String.valueOf(0);
        mapData2.cli_res_name = "style-0";
        Util.clickEvent(mapData2);

        Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, message, new ShareStatus());
    }

    private void addHighlightColor() {
        if (highLight == null) {
            int mDefaultHighlightColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
            // This local shadows the field, so highlightKeyId is left as it was. A negative id
            // means the highlight already exists.
            long highlightKeyId = book.getChapterOffset(null, mDefaultHighlightColor);
            TaskMgr.getInstance().addFeatureTask(16);
            if (highlightKeyId < 0) {
                APP.showToast(R.string.add_bookNote_isExist);
            }else{
                ArrayMap<String,String> argsMap = new ArrayMap<>();
                argsMap.put("color", String.valueOf(mDefaultHighlightColor));
                argsMap.put("tg", "pan");
                BEvent.event("ps_color", argsMap);
            }
            clearSelection();
        }
    }

    private void removeHighlight() {
        if (highLight != null) {
			book.deleteHighlight(highLight);
            if (highLight != null) {
                // Cloud deletion is queued only when the book has a non-blank key. The local
                // delete has already happened either way.
                String key = CloudBookUtil.getBookKey(book.getBookItem());
                if (!StringUtil.isBlank(key)) {
                    String unique = CloudBookUtil.joinKey3(key, highLight.positionS, highLight.positionE);
                    ArrayList<String> uniqs = new ArrayList<String>();
                    uniqs.add(unique);
                    CloudSyncManager.getInstance().queueDeletion(2,key,uniqs);
                }
                highLight = null;
            }
        } else {
            book.release();
        }
        clearSelection();
    }

    public String getBookIdString() {
        // A missing book or book item gives "0", "" or 0 instead of throwing.
        if (book == null || book.getBookItem() == null)
            return "0";
        return String.valueOf(book.getBookItem().mBookID);
    }
    public String getBookName() {
        if (book == null || book.getBookItem() == null)
            return "";
        return book.getBookItem().mName;
    }

    public int getBookIdInt() {
        if (book == null || book.getBookItem() == null)
            return 0;
        return book.getBookItem().mBookID;
    }

    private void setDefaultHighlightColor(int newColor) {
        setHighlightColorAndSave(newColor, true);
    }

    private void applyHighlightColor(int newColor, boolean syncFlag) {
        setHighlightColorAndSave(newColor, syncFlag);
    }

    private void setHighlightColorAndSave(int newColor, boolean syncFlag) {
        // The color is stored as the new default before use, so later highlights get it even when
        // syncFlag is false.
        SPHelper.getInstance().setInt("HighlightColor", newColor);

        if (highLighter != null) {
            highLighter.setSelectColor(newColor);
        }
        // An existing highlight is recolored in place. Without one, a new highlight is made at the
        // selection, and a negative id means it already exists.
        if (highLight != null) {
            book.addHighlight(highLight, newColor);
            layoutCore.editHighlightItem(highLight.id, highLight.getType(), highLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.removeHighlight(highLight);
            clearSelection();
        } else {
            long id = book.getChapterOffset(null, newColor);
            if (id < 0)
                APP.showToast(R.string.add_bookNote_isExist);
            clearSelection();
        }

        // syncFlag only controls the analytics event and the feature task, not saving the color.
        if (syncFlag) {
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("color", String.valueOf(newColor));
            BEvent.event("ps_color", data);
            TaskMgr.getInstance().addFeatureTask(16);
        }

	}

    private void showErrorReportDialog() {
        Map<Integer, String> map = new ArrayMap<Integer, String>();
        map.put(0, APP.getString(R.string.book_error_font));
        map.put(1, APP.getString(R.string.book_error_content));
        map.put(2, APP.getString(R.string.book_error_chapSort));
        map.put(3, APP.getString(R.string.book_error_ad));
        map.put(4, APP.getString(R.string.book_error_contentTitle));
        map.put(5, APP.getString(R.string.book_error_other));
        mListDialogHelper = new ListDialogHelper(getActivity(), map);
        OnZYItemClickListener itemLis = new OnZYItemClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                // The list position 0 to 5 matches the map keys and is sent as the feedback type.
                mListDialogHelper.updateView(position);
                if (highLight != null) {
                    sendFeedback(position, highLight.summary);
                } else {
                    sendFeedback(position, layoutCore.getHighlightContent(-1, 0));
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), itemLis, new DialogInterface.OnDismissListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing also clears the selection, so closing without a choice leaves no
                // selection behind.
                clearSelection();
                hideNavigationBar();
            }
        }).show();
    }
   
    private boolean checkSdcardAndExit() {
		// A missing book always goes through the storage check. Internal books skip it.
		if ((book != null ? !PATH.isInternalBook(book.getBookItem().mFile) : true)  && Util.toastSdcard()) {
			finish();
			// true tells the caller the screen is finishing and it should stop.
			return true;
		}

		return false;
	}
	
    public static boolean sEnabled;
    public static boolean sChecked;
    private String pageKey;
    private boolean mToggled;
    private TtsController ttsController;
    private CountDownTimer countDownTimer;
    private IdeaManager ideaManager;
    private IdeaEditDialog ideaDialog;
    private Relation relation;
    private IdeaEventHandler ideaEventHandler;
    private boolean mPending;
    private int mCount;
    private boolean mReady;
    private FrameLayout contentFrame;
    private GuideUI mGuideUI;
    public boolean visible;
    public LayoutCore layoutCore;
    public BookCore book;
    public String extraInfo;
    public BookRecCard bookRecCard;
    private boolean mLoaded;
    private boolean mStarted;
    private boolean mResumed;

    private BookHighLight highLight;
    /**
     * Set by showIdeaEditor when it creates a highlight, and read by saveIdeaNote to reload it.
     */
    private long highlightKeyId;
    
    public MotionEvent lastMotionEvent = null;

    private String bookFormatName;
    private String ideaSummary;
    private boolean isAuthorNote = true;

	public String bookId = "";
    private boolean isColorPanelOpen = false;
    private boolean isSearchActive = false;
    private int mPendingChapter = -1;
    private ImageViewer adController;
    boolean mChanged = false;

	private HighLighter highLighter;

    private boolean isPageAdShowing() {
        // With no ad controller, no page ad counts as showing.
        return adController != null ? adController.isShowing() : false;
    }
}
