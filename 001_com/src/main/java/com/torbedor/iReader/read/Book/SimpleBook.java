/*
 * A ChapterPatchBook that reports book type 2 and allows zoom; FeatureBook is the type 1 variant
 * with feature keywords.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;

/**
 * 全文无分析书
 * 
 */
public class SimpleBook extends ChapterPatchBook {

	protected SimpleBook(String filePath) {
		super(filePath);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public int getBookType() {
		return 2;
	}
	
	@Override
	public boolean canZoom() {
		return true;
	}
}
