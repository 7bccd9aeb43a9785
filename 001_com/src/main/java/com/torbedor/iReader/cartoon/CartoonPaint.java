/*
 * Represents one downloadable chapter of a cartoon, identified by cartoon id and chapter id.
 * initPaintStatus decides from the local file whether the chapter is already present and, if it is
 * not, takes its head link from PaintHeadCache. isCanDownload then depends on that link, while
 * mStatus carries the download state given through the DownloadData methods.
 */
package com.torbedor.iReader.cartoon;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

public class CartoonPaint extends DownloadData<CartoonPaint> implements Serializable {

	public static final int PAINT_STATUS_HAVA = 1;
	public static final int PAINT_STATUS_DOWNLOAD = 2;
	public int mPaintId; // 章节ID
	public String mPaintName; // 章节名称
	public int mPaintSize;
	public String mCartoonId;
	public String mCartoonName;
	public boolean isBuy;
	public boolean isFree;
	public boolean isSelected;
	public double mProgress; // 章节下载进度
	public DownloadStatus mStatus;
	public String mHeadURL; //章页面的首页链接

	public CartoonPaint(String cartoonId, int paintId, String paintName,
			int paintSize) {
		super();
		mPaintId = paintId;
		mCartoonId = cartoonId;
		mPaintName = paintName;
		mPaintSize = paintSize;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	// 初始化，判断是否已下载，未下载时取head链接

	/**
	 * 
	 * @return true 已下载； false 未下载
	 */
	public boolean initPaintStatus() {
		boolean isPage = false;
		// The link and progress are cleared first, so a chapter found on disk ends with an empty
		// head link and isCanDownload returns false.
		mHeadURL = "";
		mProgress = 0;
		isPage = FILE.isExist(PATH.getPaintPath(mCartoonId,
				String.valueOf(mPaintId)));

		if (!isPage)
			mHeadURL = PaintHeadCache.getInstance().getPage(mCartoonId,
					mPaintId);

		return isPage;
	}
	
	public boolean isCanDownload() {
		return !StringUtil.isEmpty(mHeadURL);
	}

	/**
	 * FINISH marks a chapter as downloaded; setNeedsDownload resets mStatus to null, which reads
	 * as not downloaded.
	 */
	public boolean isDownloaded() {
		return mStatus !=null && mStatus.equals(DownloadStatus.FINISH);
	}

	@Override
	public int getType(){
		return 0;
	}

	@Override
	public void setDownloaded() {
		mStatus = DownloadStatus.FINISH;
	}

	@Override
	public void setNeedsDownload() {
		mStatus = null;
	}

	@Override
	public int getChapterId() {
		return mPaintId;
	}

	@Override
	public String getChapterName() {
		return mPaintName;
	}

	@Override
	public String getFileSize() {
		return String.valueOf(mPaintSize);
	}

	@Override
	public String getBookId() {
		return mCartoonId;
	}
	@Override
	public String getBookName() {
		return mCartoonName;
	}

	@Override
	public boolean checkEquals(CartoonPaint data) {
		// Comparing against another paint uses the chapter id only and ignores the cartoon id.
		if(data == null) return false;
		return this.mPaintId == data.mPaintId;
	}

	/**
	 * Free chapters count as assets whatever isBuy holds. setAsset changes only isBuy, so
	 * setAsset(false) still leaves a free chapter an asset.
	 */
	@Override
	public boolean isAsset() {
		return isFree || isBuy;
	}

	@Override
	public void setAsset(boolean isAsset) {
		isBuy =isAsset;
	}

	@Override
	public boolean checkEquals(String cartoonId, int chapterId) {
		return !StringUtil.isEmpty(cartoonId) && mCartoonId.equals(cartoonId) && chapterId == mPaintId;
	}

	@Override
	public boolean checkEquals(int bookId, int chapterId) {
		// The numeric book id matches only when mCartoonId is exactly its decimal text, e.g. 12
		// matches "12" but not "012".
		return mCartoonId.equals(String.valueOf(bookId)) && chapterId == mPaintId;
	}

}
