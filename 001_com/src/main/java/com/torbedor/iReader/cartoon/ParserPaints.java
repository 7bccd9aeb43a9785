/*
 * Holds a cartoon's chapter list together with book-level metadata, and serves as one book-level
 * download item. Every list access locks mList, but getPaints returns that same list, so the lock
 * covers only the return. Download totals count the chapters whose mStatus is FINISH, and
 * compareTo puts the newest timeStamp first.
 */
package com.torbedor.iReader.cartoon;

import android.support.annotation.NonNull;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParserPaints extends DownloadData<ParserPaints> implements Serializable, Comparable<ParserPaints>{
	String mCartoonStatus;
	public String mCartoonId;
	int mCartoonTotalPaint;
	int mVersion;
	public String mCartoonAuthor;
	public String mCartoonName;
	public long storageSpace;
	public int count;
	public long timeStamp;
	private final List<CartoonPaint> mList = new ArrayList<CartoonPaint>();
	
	protected ParserPaints() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	protected void add(CartoonPaint paint){
		synchronized (mList) {
			mList.add(paint);
		}
		
	}
	
	/**
	 * Inserts the chapters at index; an index greater than the current size makes addAll throw
	 * IndexOutOfBoundsException.
	 */
	protected void add(int index,List<CartoonPaint> list) {
		synchronized (mList) {
			mList.addAll(index, list);
		}
	}
	
	public List<CartoonPaint> getPaints(){
		synchronized (mList) {
			return mList;
		}
		
	}
	
	public int getSize(){
		synchronized (mList) {
			return mList.size();
		}
		
	}
	
	/**
	 * The argument is compared with each paint's chapter id, and only the first match is marked.
	 */
	public void markAsDownloaded(int cartoonId){
		synchronized (mList) {
			for (CartoonPaint paint : mList) {
				if (paint.getChapterId() == cartoonId) {
					paint.mStatus = DownloadStatus.FINISH;
					break;
				}
			}
		}
	}
	
	public int getDownloadedSize(){
		synchronized (mList) {
			int size = 0;
			for (CartoonPaint paint : mList) {
				if (paint.mStatus != null && DownloadStatus.FINISH.equals(paint.mStatus)) {
					size += 1;
				}
			}
			return size;
		}
		
	}
	
	/**
	 * The mPaintSize values of finished chapters are summed into a long, so the total is not
	 * limited to int range.
	 */
	public long getDownloadedStorageSpace(){
		synchronized (mList) {
			long size = 0;
			for (CartoonPaint paint : mList) {
				if (paint.mStatus != null && DownloadStatus.FINISH.equals(paint.mStatus)) {
					size += paint.mPaintSize;
				}
			}
			return size;
		}
		
	}
	@Override
	public int getChapterId() {
		return 0;
	}

	@Override
	public String getChapterName() {
		return null;
	}

	public String getCartoonId() {
		return mCartoonId;
	}
	
	public void setCartoonId(String cartoonId) {
		this.mCartoonId = cartoonId;
	}
	
	/**
	 * Two items are equal only when both cartoon ids are non-empty and identical; chapter data is
	 * not compared.
	 */
	@Override
	public boolean checkEquals(ParserPaints data) {
		return !StringUtil.isEmpty(mCartoonId) && data != null && !StringUtil.isEmpty(data.mCartoonId)
				&& mCartoonId.equals(data.mCartoonId);
	}

	@Override
	public int getType(){
		return 0;
	}
	@Override
	public String getBookId() {
		return mCartoonId;
	}
	@Override
	public String getBookName() {
		return mCartoonName;
	}
	
	/**
	 * chapterId is ignored, so any chapter of the same cartoon matches.
	 */
	@Override
	public boolean checkEquals(String cartoonId, int chapterId) {
		return !StringUtil.isEmpty(cartoonId) && cartoonId.equals(mCartoonId) ;
	}
	/**
	 * Orders by descending timeStamp: with this item at 5 and the argument at 9 the result is 1,
	 * so the newer book sorts first.
	 */
	@Override
	public int compareTo(@NonNull ParserPaints parserPaints) 
	{
		if(parserPaints.timeStamp > timeStamp)
		{
			return 1;
		}else if(parserPaints.timeStamp == timeStamp){
			return 0;
		}else{
			return -1;
		}
	}
}
