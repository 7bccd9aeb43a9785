/*
 * Listens for a cover-update broadcast and applies the image path it carries to one book or to the
 * reading background. When a book path was given at construction, the image path is saved as that
 * book's cover in the database. Without one, the image is scaled to the display size and written
 * into the skin folder. It then becomes the background of a user theme, which is switched to. An
 * optional listener hears of the path after it is applied.
 */
package com.torbedor.iReader.bookshelf.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.DayThemeSettings;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;

public class UpdateCoverReceiver extends BroadcastReceiver {

	private Context context;
	private String bookPath;
	
	private CoverListener listener;

	/**
	 * 
	 * @param bookPath if book cover,the book path;otherwise null.
	 */
	public UpdateCoverReceiver(Context context, String bookPath) {
		this.context = context;
		this.bookPath = bookPath;		
	}
	
	public interface CoverListener {
		public void onCoverChanged(String path);
	}

	public static final String ACTION_UPDATE_COVER = "action_bookshelf_update_cover";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with another action, or with a missing or empty key_cover_path, are ignored.
		// The listener is called only after applyCover returns.
		if(intent != null && ACTION_UPDATE_COVER.equals(intent.getAction())) {
			String cover_path = intent.getStringExtra("key_cover_path");
			if (!TextUtils.isEmpty(cover_path)) {
				applyCover(cover_path);
				if (listener != null) {
					listener.onCoverChanged(cover_path);
				}
			}
		}
	}

	protected void applyCover(String mCoverPath) {
		if (bookPath != null && !bookPath.equals("")) {
			BookItem bookItem = DBAdapter.getInstance().queryBook(bookPath);
			// onReceive never passes an empty path here. A direct call with one resets the cover
			// to the default path derived from the book file.
			if (mCoverPath != null && !mCoverPath.equals("")) {
				bookItem.mCoverPath = mCoverPath;
			} else {
				bookItem.mCoverPath = PATH.getCoverPathName(bookItem.mFile);
			}
			DBAdapter.getInstance().updateBook(bookItem);
		} else {
			ConfigChanger config = new ConfigChanger();
			if (mCoverPath != null && !mCoverPath.equals("")) {
				int w = PluginRely.getDisplayWidth();
				int h = PluginRely.getDisplayHeight();
				String destPath = PATH.getSkinDir() + "user_Reader_theme_bg";
				String resultPath = "";
				try {
					resultPath = BitmapUtil2.scaleImageToFile(context.getApplicationContext(), mCoverPath, destPath, h, w);
				} catch (IOException e) {
					LOG.e(e);
				}
				// If scaling throws, resultPath stays empty and the theme is left unchanged.
				if (!TextUtils.isEmpty(resultPath)) {
					// destPath is the same on every call, so a bitmap cached under the result path
					// may hold an earlier image. It is recycled before the theme is switched.
					Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(resultPath);
					if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
						cachedBitmap.recycle();
					}
					DayThemeSettings dayM = DayThemeSettings.loadDayTheme("theme_user");
					dayM.setDayBgImagePath(resultPath);
					dayM.setDayUseBgImage(true);
					config.themeTo("theme_user");
				}
			} else {				
				// An empty image path passes null to bgImgTo instead of changing a theme.
				config.bgImgTo(null);
			}
		}
	}
	
	public void setCoverListener(CoverListener listener) {
		this.listener = listener;
	}
}
