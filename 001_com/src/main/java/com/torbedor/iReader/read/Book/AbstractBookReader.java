/*
 * Runs reading for books laid out by mLayoutCore. It saves the read position and time in the book
 * row and keeps bookmarks and highlights in DBAdapter. It also keeps the layout's highlight items,
 * the percent and paragraph idea DAOs and, while one is held, the idea callback in step.
 * isBookLoading is the open sequence: it copies the book property into the book row, applies the
 * read config, inserts covers, recommendations and stored highlights, then opens the last
 * position. A new highlight is inserted first, then merged by the layout, which removes the rows
 * it absorbs and folds their remarks in.
 */
package com.torbedor.iReader.read.Book;

import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import app.idea.cache.ParagraphIdeaDao;
import app.idea.cache.PercentIdeaDao;
import server.LayoutConfig;
import book.recommend.BookRecommendLoader;
import cloud.dalvetec.CloudBookUtil;
import cloud.dalvetec.CloudSyncManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 文本阅读的业务逻辑
 *
 */
public abstract class AbstractBookReader extends BaseBook {

    /**
     * Built on the first insertRecommend call and reused after that, so its position callback is
     * registered once per reader.
     */
    protected BookRecommendLoader recommender;

    protected AbstractBookReader(String filePath) {
        super(filePath);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Both arguments are ignored. With an opened book, the position and percent come from the
     * layout, and a null position returns before anything is saved. Otherwise the read time is
     * stamped. mID -1 means the book has no row yet, so it is inserted; if not, it is updated and,
     * when the shelf sorts by time, moved to the front.
     */
    @Override
    public void setReadOffset(float offset, float xOffset) {
        if (mLayoutCore != null && mLayoutCore.isBookOpened()) {
            String pos = mLayoutCore.getPosition();
            if (pos == null)
                return;

            mBookItem.mReadPosition = pos;
            mBookItem.mReadPercent = mLayoutCore.getPositionPercent();
        }
        mBookItem.mReadTime = System.currentTimeMillis();
        if (mBookItem.mID == -1) {
            DBAdapter.getInstance().insertBook(mBookItem);
        } else {
            DBAdapter.getInstance().updateBook(mBookItem);
            if(BookSHUtil.isTimeSort()) {
                DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);
            }
        }
    }

    @Override
    public boolean hasSelection() {
        return true;
    }

    @Override
    public void setSelectionRange(Object obj, float start, float end) {}

    /**
     * Saves a bookmark at the layout's current position, not at the position argument, with the
     * content there cut by Util.getMaxLenStr to 50 as its summary. It returns true only when the
     * insert does not return -1.
     */
    @Override
    public boolean addBookmarkAt(String position, float offset, float xOffset) {
        if (mLayoutCore == null)
            return false;
        String pos = mLayoutCore.getPosition();
        if (pos == null)
            return false;
        BookMark mk = new BookMark();
        mk.mPositon = pos;
        mk.mPercent = mLayoutCore.getPositionPercent();
        mk.mBookID = mBookItem.mID;
        mk.mSummary = Util.getMaxLenStr(mLayoutCore.getPositionContent(), 50);
        mk.mDate = System.currentTimeMillis();
        return DBAdapter.getInstance().insertBookMark(mk) != -1;
    }

    /**
     * Deletes nothing. It asks DBAdapter whether this book has a bookmark at the layout's current
     * position and returns that answer; a null current position gives true.
     */
    @Override
    public boolean removeBookmarkAt(String pos, float xOffset, float yOffset) {
        if (mLayoutCore == null)
            return false;
        String p = mLayoutCore.getPosition();
        if (p == null)
            return true;
        BookMark mk = new BookMark();
        mk.mPositon = p;
        mk.mBookID = mBookItem.mID;
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(mk.mBookID, mk.mPositon);
    }

    /**
     * Deletes the stored bookmark with mark's ID and returns DBAdapter's result.
     */
    @Override
    public boolean addBookmark(BookMark mark) {
        return DBAdapter.getInstance().deleteBookMark(mark.mID);
    }

    @Override
    public boolean addBookmarks(ArrayList<BookMark> books) {
        return DBAdapter.getInstance().deleteBookMarks(books);
    }

    /**
     * Reads the catalogue once and caches it in mChapters; rebuild is ignored. If mLayoutCore is
     * null on the first call, an empty list is cached and returned from then on.
     */
    @Override
    public ArrayList<ChapterItem> getChapters(boolean rebuild) {
        if (mChapters == null) {
            mChapters = new ArrayList<ChapterItem>();
            if (mLayoutCore != null) {
                int count = mLayoutCore.getCatalogCount();
                for (int i = 0; i < count; i++) {
                    mChapters.add(mLayoutCore.getCatalogItemByPositon(i));
                }
            }
        }
        return (ArrayList<ChapterItem>) mChapters;
    }

    @Override
    public ArrayList<BookMark> getBookmarks() {
        return DBAdapter.getInstance().queryBookMarksA(mBookItem.mID);
    }

    @Override
    public ArrayList<BookHighLight> getHighlights() {
        return DBAdapter.getInstance().queryHighLightsList(mBookItem.mID);
    }

    @Override
    public int getCurrentPageIndex() {
        return 0;
    }

    /**
     * One page per catalogue entry, so 12 entries report 12 pages; 0 without a layout.
     */
    @Override
    public int getTotalPages() {
        if (mLayoutCore == null) {
            return 0;
        }
        return mLayoutCore.getCatalogCount();
    }

    @Override
    public boolean isLayoutReady() {
        return false;
    }

    @Override
    public boolean canZoom() {
        return true;
    }

    @Override
    public void release() {
        if (mLayoutCore == null) {
            return;
        }

        mLayoutCore.clearHighlightItems();
    }

    /** The catalogue's version; only books with a served catalogue have one. */
    @Override
    public int getPageCount() {
        return 0;
    }

    /** Only books kept in the app's cache say they are. */
    @Override
    public boolean isCached() {
        return false;
    }

    /** Hands the layout the stored highlights again, e.g. after they were deleted, and redraws. */
    @Override
    public void reload() {
        if (mLayoutCore == null) {
            return;
        }
        mLayoutCore.clearHighlightItems();
        loadHighlights();
        mLayoutCore.onRefreshPage(false);
    }
    
    /**
     * Deletes the given idea. A BookHighLight loses its row and its layout item; any other bean is
     * cast to PercentIdeaBean, so it must be one, and is deleted by unique check. The remaining
     * steps run only while the callback reference holds an object. A highlight gets its cloud key
     * rebuilt from the book key and its start and end positions before removeHighlight. A public
     * idea is also passed to deleteIdea, and a percent idea redraws the info bar.
     */
    @Override
    public void addIdea(LocalIdeaBean bean) {
    	if (bean == null || mLayoutCore == null) {
			return;
		}
		if (bean instanceof BookHighLight) {
			DBAdapter.getInstance().deleteHighLight(bean.id);
			mLayoutCore.deleteHighlightItem(bean.id, ((BookHighLight)bean).getType());
		}else{
			PercentIdeaDao.getInstance().deleteByUniqueCheck((PercentIdeaBean)bean);
		}
		if (mIdeaCallbackRef == null || mIdeaCallbackRef.get() == null) {
			return;
		}
		if (bean instanceof BookHighLight) {
			((BookHighLight)bean).unique = CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(getBookItem()), ((BookHighLight)bean).positionS, ((BookHighLight)bean).positionE);
			mIdeaCallbackRef.get().removeHighlight((BookHighLight)bean);
		}else if(bean instanceof PercentIdeaBean){
			mIdeaCallbackRef.get().deletePercentIdea((PercentIdeaBean) bean);
		}
		if (!bean.isPrivate()) {
			mIdeaCallbackRef.get().deleteIdea(bean, false, null);
		}
		if (bean instanceof PercentIdeaBean) {
			mLayoutCore.onRefreshInfobar();
		}
    }
    


	/**
	 * Has the layout drop overlapping highlights on layer 0, then on layer 1, and deletes the row
	 * of each returned ID. For layer 0, cloud deletions of kind 2 are queued with one key per row
	 * the query finds. For layer 1, each ID whose highlight the callback still knows has its key
	 * rebuilt, is deleted as an idea (second argument true for an empty remark) and is removed.
	 * Needs a non-null mLayoutCore.
	 */
	public void release2() {
		// Layer 0 overlaps: their positions are read before the rows are deleted, so the cloud
		// keys can still be built. When the book has no key, only the rows are deleted.
		long[] ids = mLayoutCore.deleteHighlightOverlap(0);
		if (ids != null && ids.length > 0) {
			String bookKey = CloudBookUtil.getBookKey(getBookItem());
			if (!StringUtil.isNullOrEmpty(bookKey)) {
				ArrayList<String> keys = new ArrayList<String>();
				Cursor cursor = DBAdapter.getInstance().queryHighLightByKeyIds(ids);
				while (cursor.moveToNext()) {
					keys.add(CloudBookUtil.joinKey3(bookKey, cursor.getString(cursor.getColumnIndex("positionstart")),cursor.getString(cursor.getColumnIndex("positionend"))));
				}
				cursor.close();
				CloudSyncManager.getInstance().queueDeletion(2, bookKey, keys);
			}
			for (int i = 0; i < ids.length; i++) {
				DBAdapter.getInstance().deleteHighLight(ids[i]);
			}
		}
		ids = mLayoutCore.deleteHighlightOverlap(1);
		if (ids != null && ids.length > 0) {
			for (int i = 0; i < ids.length; i++) {
				DBAdapter.getInstance().deleteHighLight(ids[i]);
				if (mIdeaCallbackRef != null && mIdeaCallbackRef.get() != null) {
					final BookHighLight highLight = mIdeaCallbackRef.get().findHighlight(ids[i]);
					if (highLight != null) {
						highLight.unique =  CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(getBookItem()), highLight.positionS, highLight.positionE); 
						mIdeaCallbackRef.get().deleteIdea(highLight, TextUtils.isEmpty(highLight.remark), null);
						mIdeaCallbackRef.get().removeHighlight(highLight);
					}
				}
			}
		}
	}

	/**
	 * Creates a highlight for the current selection, folding in remarks of merged marks, and
	 * returns its row ID, or -1 when there is no layout.
	 */
	@Override
	public long getChapterOffset(String remark, int color) {
		BookHighLight highLight = createHighLight(remark, color, true);
		return highLight == null ? -1 : highLight.id;
	}

	/**
	 * Inserts a highlight row for the layout's current selection and tells the callback. Then, for
	 * a positive ID, it asks the layout to mark it on layers 0 and 1. When the layout merges it
	 * with existing marks, every absorbed row is deleted and dropped from the callback, and the
	 * new row is updated with the merged range, summary and remark. Given a layout, insert2 writes
	 * the paragraph idea even when the insert failed.
	 */
	public BookHighLight createHighLight(String remark, int color, boolean handleExistRemark) {
		if (mLayoutCore == null) {
			return null;
		}
		BookHighLight highLight = new BookHighLight();
		highLight.bookId = mBookItem.mID;

		// Gen Highlight
		highLight.positionS = mLayoutCore.getHighlightPosition(true);
		highLight.positionE = mLayoutCore.getHighlightPosition(false);
		highLight.summary = mLayoutCore.getHighlightContent(-1, 0);

		// Save
		highLight.remark = remark;
		highLight.color = color;
		// The cloud key is built here from the positions before merging and is built again from
		// the merged range further down.
		highLight.id = DBAdapter.getInstance().insertHighLight(highLight);
		highLight.unique = CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(mBookItem), highLight.positionS, highLight.positionE);
		// 段落评论
		highLight.mIdea = new ParagraphIdeaBean();
		// Stored as the layout's index plus one, so index 0 becomes 1; a paragraph idea taken from
		// a merge gets the same value.
		highLight.mIdea.chapterId = mLayoutCore.getHighlightParagraphChapterIndex() + 1;
		highLight.mIdea.paragraphId = mLayoutCore.getHighlightParagraphID();
		highLight.mIdea.paragraphOffset = mLayoutCore.getHighlightParagraphSrcOff();
		highLight.mIdea.notesId = highLight.id;
		highLight.mIdea.chapterName = TextUtils.isEmpty(mLayoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), getCurrentChapterIndex() + 1) : mLayoutCore
				.getChapterNameCur();
		highLight.mIdea.noteType = 2;
		
		if (mIdeaCallbackRef != null && mIdeaCallbackRef.get() != null && highLight.id != -1) {
			mIdeaCallbackRef.get().addHighlight(highLight);
		}
		long[] delIds = null;
		int[] layerRefArr = new int[] { 0, 1 };
		// A 0 or -1 ID skips the layout and merging and goes straight to insert2.
		if (highLight.id > 0) {
			MarkResult result = new MarkResult();
			mLayoutCore.createHighlight(highLight.id, highLight.getType(), 1, layerRefArr, result);
			if (result.isMerged()) {
				boolean shouldDeleteSelf = true;
				delIds = result.getDelItems();

				StringBuilder remarkBuilder = new StringBuilder();

				Cursor cursor = DBAdapter.getInstance().queryHighLightByKeyIds(delIds);

				// shouldDeleteSelf starts true and is overwritten on each row, so only the last
				// row's remark type decides it, and an empty cursor leaves it true. Any row of
				// type 1 sets hasRemark and, with handleExistRemark, adds its remark and a
				// newline. For example, types 1 then 0 give hasRemark true and shouldDeleteSelf
				// true.
				while (cursor.moveToNext()) {
					String remarkDb = cursor.getString(cursor.getColumnIndex("remark"));

					int type = BookHighLight.getType(remarkDb);

					shouldDeleteSelf = (type != 1);

					if (!shouldDeleteSelf) {
						highLight.hasRemark = true;

						if (handleExistRemark) {
							remarkBuilder.append(remarkDb);
							remarkBuilder.append("\n");
						}

					}
				}
				cursor.close();

				// Drops the last newline, so collected remarks "a" and "b" become "a\nb".
				if (remarkBuilder.length() > 0) {
					remarkBuilder.deleteCharAt(remarkBuilder.length() - 1);
				}

				// When the merge reports a paragraph mark, its stored paragraph idea replaces the
				// new one, with a refreshed chapter ID; if the DAO finds none, the new idea stays.
				if (result.getParagraphMarkType() != -1) {
					ParagraphIdeaBean tmp = ParagraphIdeaDao.getInstance().findByNoteId(result.getParagraphMarkID());
					if (tmp != null) {
						tmp.chapterId = mLayoutCore.getHighlightParagraphChapterIndex() + 1;
						highLight.mIdea = tmp;
					}
				}
				highLight.mIdea.noteType = 1;
				boolean containsNote = false;
				// Each absorbed row is deleted. If the callback knows that highlight, its key is
				// rebuilt and it is deleted as an idea and removed; a private one makes the merged
				// idea a note (noteType 1, else 2).
				for (int i = 0; i < delIds.length; i++) {
					DBAdapter.getInstance().deleteHighLight(delIds[i]);
					if (mIdeaCallbackRef != null && mIdeaCallbackRef.get() != null) {
						final BookHighLight highLight2 = mIdeaCallbackRef.get().findHighlight(delIds[i]);
						if (highLight2 != null) {
							highLight2.unique =  CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(getBookItem()), highLight2.positionS, highLight2.positionE); 
							boolean isPrivate = highLight2.isPrivate();
							if (isPrivate) {
								containsNote = true;
							}
							mIdeaCallbackRef.get().deleteIdea(highLight2, TextUtils.isEmpty(highLight2.remark), null);
							mIdeaCallbackRef.get().removeHighlight(highLight2);
						}
					}
				}
				highLight.mIdea.noteType = containsNote ? 1 : 2;
				if (remark != null) {
					remarkBuilder.append(remark);
				}

				// Used only when no remark text was collected: null if the last merged row was not
				// type 1, else an empty string.
				String finalRemark = shouldDeleteSelf ? null : "";
				// The row takes the merged start and end from the result. Its summary is read
				// again for this ID, with 1 when the last merged row was type 1, else 0.
				highLight.positionS = result.getMarkPosS();
				highLight.positionE = result.getMarkPosE();
				highLight.summary = mLayoutCore.getHighlightContent((int) highLight.id, shouldDeleteSelf ? 0 : 1);
				highLight.remark = remarkBuilder.length() > 0 ? remarkBuilder.toString() : finalRemark;
				highLight.style = System.currentTimeMillis();
				DBAdapter.getInstance().updateHighLight(highLight);
				// Only a public merged highlight is saved through the callback, with its key
				// rebuilt from the merged range; the second argument is true for an empty remark.
				if (mIdeaCallbackRef != null && mIdeaCallbackRef.get() != null && !highLight.isPrivate()) {
					highLight.unique =  CloudBookUtil.joinKey3(CloudBookUtil.getBookKey(getBookItem()), highLight.positionS, highLight.positionE); 
					mIdeaCallbackRef.get().saveIdea(highLight, TextUtils.isEmpty(highLight.remark), null);
				}
			}
		}
		ParagraphIdeaDao.getInstance().insert2(highLight.mIdea);
		return highLight;
	}
	
    /**
     * 更新或添加备注时调用<br/>
     * 
     */
    @Override
    public void updateIdea(LocalIdeaBean bean, String remark){
        // Null beans are ignored. A highlight with a layout takes the first branch; every other
        // bean is cast to PercentIdeaBean and updated by unique check.
        if (bean != null) {
            if ((bean instanceof BookHighLight) && mLayoutCore != null) {
				BookHighLight tmp = (BookHighLight) bean;
				// Read before the remark changes so editHighlightItem gets both the old and the
				// new type.
				int oType = tmp.getType();
				bean.remark = remark;
				bean.remarkSimpleFormat = StringUtil.isEmpty(bean.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(bean.remark);
				DBAdapter.getInstance().updateHighLight((BookHighLight) bean);
				mLayoutCore.editHighlightItem(bean.id, oType, tmp.getType());
            }else{
            	bean.style = System.currentTimeMillis();
            	bean.remark = remark;
            	bean.remarkSimpleFormat = StringUtil.isEmpty(bean.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(bean.remark);
            	PercentIdeaDao.getInstance().updateByUniqueCheck((PercentIdeaBean)bean);
            }
        }
    }


	/**
	 * Only stores offset as the highlight's color and updates its row; the layout item is left as
	 * it is.
	 */
	@Override
	public void addHighlight(BookHighLight highLight, int offset) {
		highLight.color = offset;
		DBAdapter.getInstance().updateHighLight(highLight);
	}
	
	/**
	 * mLanguage survives only when isEncrypted() is true, and the result is written into the
	 * config object before it goes to the layout as 1 or 0. Vertical layout is pushed and the turn
	 * effect reloaded only when the book's orientation differs from the config's.
	 */
	protected void applyReadConfig() {
		Config_Read config_Read = ConfigMgr.getInstance().getReadConfig();
		config_Read.mLanguage = isEncrypted() && config_Read.mLanguage;
		mLayoutCore.setConfigLanguage(config_Read.mLanguage ? 1 : 0);
		if (isVerticalLayout() != ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
			mLayoutCore.setConfigIsVerticalLayout(isVerticalLayout());
			mLayoutCore.reloadTurnEffect();
		}
		mLayoutCore.applyConfigChange();
	}
	
	/**
	 * This and the two checks below answer from mBookProperty (here canTextToSpeach, then
	 * canFanjianConversion and canCopy) and give true while it is null; isBookLoading sets it.
	 */
	@Override
	public boolean isTrial() {
		return mBookProperty == null ? true : mBookProperty.canTextToSpeach();
	}

	@Override
	public boolean isEncrypted() {
		return mBookProperty == null ? true : mBookProperty.canFanjianConversion();
	}

	@Override
	public boolean hasOutline() {
		return mBookProperty == null ? true : mBookProperty.canCopy();
	}

	@Override
	public boolean isBookLoading() {
		if (mLayoutCore == null)
			return false;
		mBookProperty = mLayoutCore.getBookProperty();
		if (mBookProperty != null) {
			mBookItem.mAuthor = mBookProperty.getBookAuthor();
			mBookItem.mName = mBookProperty.getBookName();
			mBookItem.mBookID = mBookProperty.getBookId();
			mBookItem.mType = mBookProperty.getBookType();
			DBAdapter.getInstance().updateBook(mBookItem);
		}

		applyReadConfig();
		mLayoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
		mLayoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");

		insertRecommend();
		loadHighlights();
		return mLayoutCore.openPosition(mLastReadPosition, mIsDirty);
	}

	/**
	 * Runs only when canZoom() is true, as it is in this class. Each call refreshes the loader
	 * with the book, keywords and getTotalPages(). Its callback puts each recommended file into
	 * the layout unless the layout is gone. Any exception is printed and swallowed, so the open
	 * sequence goes on.
	 */
	protected void insertRecommend() {
		if (!canZoom())
			return;

		try {
			if (recommender == null) {
				recommender = new BookRecommendLoader();
				recommender.setPositionCallback(new BookRecommendLoader.RecommendCallback() {
					{
						if (Boolean.FALSE) {
							System.out.println(Predicate.class);
						}
					}

					@Override
					public void onRecommendFile(String filePath, int srcChapterIndex, int originChapterIndex) {
						if (mLayoutCore != null)
							mLayoutCore.insertRecomend(filePath, srcChapterIndex, originChapterIndex);
					}
				});
			}

			recommender.refresh(mBookItem, getRecommendKeywords(), getTotalPages());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No keywords by default; FeatureBook supplies feature strings instead.
	 */
	protected ArrayList<String> getRecommendKeywords() {
		return null;
	}
    
    /**
     * Joins the book's highlights and percent ideas into one list sorted by
     * localIdeaStyleComparator, then fills each item's remarkSimpleFormat. Null results from
     * either query are skipped, so the list can be empty but is never null.
     */
    @Override
    public ArrayList<LocalIdeaBean> getIdeas() {
		ArrayList<LocalIdeaBean> items = new ArrayList<LocalIdeaBean>();
		ArrayList<BookHighLight> bookHighLights = DBAdapter.getInstance().queryHighLightsList(mBookItem.mID);
		if (bookHighLights != null) {
			items.addAll(bookHighLights);
		}
		ArrayList<PercentIdeaBean> beans = PercentIdeaDao.getInstance().findByBookId(mBookItem.mID);
		if (beans != null) {
			items.addAll(beans);
		}
		Collections.sort(items, CloudBookUtil.localIdeaStyleComparator());
		
		if (items.size() > 0) {
			for (LocalIdeaBean localIdeaBean : items) {
				localIdeaBean.remarkSimpleFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(localIdeaBean.remark);
			}
		}
		return items;
	}

	@Override
	public String getPageText(String pageIndex) {
		return null;
	}

	@Override
	public Positon parsePosition(String mReadPosition) {
		return null;
	}

	@Override
	public LayoutConfig getLayoutConfig() {
		return null;
	}

	@Override
	public String getFilePath() {
		return null;
	}

	public boolean isSpecialFormat() {
		return false;
	}

	@Override
	public boolean isPaginated() {
		return false;
	}

	@Override
	public boolean isSelectionMode() {
		return false;
	}
}
