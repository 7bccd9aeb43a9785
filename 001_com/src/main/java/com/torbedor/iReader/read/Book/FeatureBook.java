/*
 * Opens a book much like the reader sequence it overrides, but keeps the book property in a local,
 * inserts recommendations before the covers and reopens at the book row's saved position. Its
 * recommendation keywords are feature strings that one DocFeature service, shared by all
 * instances, extracts from text read at up to five catalogue entries.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.Plug.Service.DocFeature;
import com.torbedor.iReader.Plug.Service.IPlugDFService;
import com.torbedor.iReader.app.PATH;

import java.util.ArrayList;

/**
 * 全文分析书
 * 
 */
public class FeatureBook extends ChapterPatchBook {

	private static IPlugDFService docFeatureService;
	
	protected FeatureBook(String filePath) {
		super(filePath);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public int getBookType() {
		return 1;
	}

	@Override
	public boolean isBookLoading() {
		if (mLayoutCore == null)
			return false;
		
		Book_Property p = mLayoutCore.getBookProperty();
		if(p != null) {
			mBookItem.mAuthor = p.getBookAuthor();
			mBookItem.mName = p.getBookName();
			mBookItem.mBookID = p.getBookId();
			mBookItem.mType = p.getBookType();
			DBAdapter.getInstance().updateBook(mBookItem);
		}

		applyReadConfig();
		insertRecommend();
		mLayoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
		mLayoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");

		loadHighlights();
		return mLayoutCore.openPosition(mBookItem.mReadPosition, mIsDirty);
	}

	@Override
	final protected ArrayList<String> getRecommendKeywords() {
		if (docFeatureService == null) {
			docFeatureService = new DocFeature();
		}
		
		if (docFeatureService == null) {
			return null;
		}
		
		return buildChapEndItem();
	}
	
	/**
	 * With more than 5 entries, it samples entries 1, 2 and 3 and the last two, skipping entry 0;
	 * for example, 8 entries give 1, 2, 3, 6 and 7. With 1 to 5 entries, all are taken from 0, and
	 * none gives an empty list. Entries with missing text add null.
	 */
	private final ArrayList<String> buildChapEndItem() {
		ArrayList<String> texts = new ArrayList<String>();
		
		// Get positions of doc
		int count = mLayoutCore.getCatalogCount();
		if (count > 5) {
			int idx = 1;
			
			texts.add(getFeatureAt(idx++));
			texts.add(getFeatureAt(idx++));
			texts.add(getFeatureAt(idx++));
			
			idx = mLayoutCore.getCatalogCount() - 1;
			texts.add(getFeatureAt(idx-1));
			texts.add(getFeatureAt(idx));
		} else if (count > 0) {
			int end = mLayoutCore.getCatalogCount() - 1;
			for (int idx = 0; idx <= end; ++idx) {
				texts.add(getFeatureAt(idx));
			}
		}
		
		return texts;
	}
	
	/**
	 * Reads getDocStrLen() of text at the entry, with the service's direction flag negated, and
	 * returns the service's feature string; null when the service or the text is missing.
	 */
	private final String getFeatureAt(int idx) {
		if (docFeatureService == null) {
			return null;
		}
		
		String str = mLayoutCore.readStringFromTxt(idx, docFeatureService.getDocStrLen(), !docFeatureService.getDocDirction());
		if (str == null) {
			return null;
		}

		return docFeatureService.getFeatureStr(str);
	}
}
