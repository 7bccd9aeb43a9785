/*
 * Binds EvtaRen albums into cloud list rows and runs the batch add and delete operations on the
 * selected rows. bindHolder chooses between two modes on the shared editMode flag: in edit mode
 * the row and its check box only toggle selection, otherwise the status button opens the album or
 * adds it to the shelf and the row opens its detail page, each action sending a click event
 * through BEvent. Covers come from VolleyLoader's cache or a request keyed by a hashed local path.
 * addToBookshelf and deleteSelected each show a cancelable progress dialog tied to the task they
 * start, and deletion finishes in deleteCallback.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.EvtaRen;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.ui.view.DrawableCover;

import app.voice.cache.VoiceDataLoader;

import cloud.dalvetec.AlbumAddThread;
import cloud.dalvetec.AlbumDbManager;
import cloud.dalvetec.AlbumDeleteTask;

import java.util.HashMap;

public class EvtaRenAdapter extends BaseCloudAdapter<EvtaRen> {
	private CloudPresenter presenter;
	private AlbumAddThread addTask;
	private AlbumDeleteTask deleteTask;
	/**
	 * The progress dialog is hidden first for every result; 0 shows a network-error toast, 5 shows
	 * success, calls AlbumDbManager.containsAlbum with msg and posts removeBooks(ids) to the
	 * application handler, and any other code ends with no message.
	 */
	private AlbumDeleteTask.Callback2 deleteCallback = new AlbumDeleteTask.Callback2() {

		@Override
		public void onResult(int result, String msg, final String ids) {
			APP.hideProgressDialog();
			if (result == 0) { // 网络原因删除失败
				APP.showToast(R.string.tip_net_error);
				return;
			}
			if (result == 5) {
				APP.showToast(R.string.cloud_book_delete_success);
				AlbumDbManager.getInstance().containsAlbum(msg);
				IreaderApplication.getInstance().getHandler()
						.post(new Runnable() {
							@Override
							public void run() {
								removeBooks(ids);

							}
						});

			}

		}
	};

	public EvtaRenAdapter(Context context) {
		super(context);
	}

	public void setPresenter(CloudPresenter mp) {
		presenter = mp;
	}

	/**
	 * Shelf state is cached in album.mIsInBookShelf: once true the database is not asked again for
	 * that album, while an album marked false is looked up through DBAdapter on every bind, so a
	 * book added elsewhere shows as openable the next time its row is bound.
	 */
	@Override
	protected void bindHolder(final ItemViewHolder holder,
			final EvtaRen album) {
		if (!album.mIsInBookShelf) {
			if (DBAdapter.getInstance()
					.queryBookID(album.id, album.type) != null) {
				album.mIsInBookShelf = true;
				holder.statusView.setText(APP.getString(R.string.plugin_open));
				holder.statusView
						.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
				holder.statusView.setTextColor(ThemeManager.getInstance()
						.getColor(R.color.colorOther4));
			} else {
				album.mIsInBookShelf = false;
				holder.statusView.setText(APP
						.getString(R.string.add_to_bookshelf));
				holder.statusView
						.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
				holder.statusView.setTextColor(ThemeManager.getInstance()
						.getColor(R.color.color_common_text_accent));
			}
		} else {
			holder.statusView.setText(APP.getString(R.string.plugin_open));
			holder.statusView
					.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
			holder.statusView.setTextColor(ThemeManager.getInstance()
					.getColor(R.color.colorOther4));
		}

		// BookName & cover
		holder.setNameText(PATH.getBookNameNoQuotation(album.name),
				CloudPresenter.currentKeyword);

		holder.statusView.setVisibility(View.VISIBLE);
		// coverPath is reassigned on every bind, so once a holder is reused for another album it
		// no longer matches an earlier request's cache key; the load callbacks compare keys to
		// drop such stale results.
		holder.coverPath = FileDownloadConfig
				.getDownloadFullIconPathHashCode(CloudBookshelfSync
						.getCoverUrl(album.type, album.id));

		Bitmap cacheCover = VolleyLoader.getInstance().getCachedBitmap(
				holder.coverPath);
		Drawable drawable = holder.coverView.getDrawable();
		// Covers are handled only when the image view already holds a DrawableCover; with any
		// other drawable the cover is left as it is.
		if (drawable != null && drawable instanceof DrawableCover) {
			final DrawableCover dc = (DrawableCover) drawable;
			// A missing or invalid cached bitmap restarts the cover animation and starts a load;
			// on error the bundled channel cover becomes the default, on success the loaded bitmap
			// is animated in.
			if (BitmapUtil2.isInvalid(cacheCover)) {
				dc.resetAnim(holder.coverView);

				VolleyLoader.getInstance().get(
						CloudBookshelfSync.getCoverUrl(album.type, album.id),
						holder.coverPath, new ImageListener() {

							@Override
							public void onErrorResponse(ErrorVolley error) {
								if (error != null
										&& error.mCacheKey
												.equals(holder.coverPath)) {
									Bitmap bitmap = VolleyLoader.getInstance()
											.get(context,
													R.drawable.booklist_channel_cover);
									dc.resetDefaultBitmap(bitmap);
									dc.invalidateSelf();
								}
							}

							@Override
							public void onResponse(ImageContainer response,
									boolean isImmediate) {
								if (!BitmapUtil2.isInvalid(response.mBitmap)
										&& response.mCacheKey
												.equals(holder.coverPath)) {
									dc.setCoverAnim(response.mBitmap,
											holder.coverView);
									dc.invalidateSelf();
								}
							}
						});
			} else {
				dc.setCover(cacheCover);
				dc.invalidateSelf();
			}
		}

		// date and dateFormat are shared by all rows, so each bind overwrites date before
		// formatting it.
		date.setTime(album.downloadTime);
		String time = dateFormat.format(date);
		if (editMode) {
			holder.timeView.setText(time);
			if (album.mIsInBookShelf) {
				holder.includeView.setVisibility(View.VISIBLE);
			} else {
				holder.includeView.setVisibility(View.INVISIBLE);
			}
			holder.selectBox.setChecked(album.mSelect);
			holder.selectBox.setVisibility(View.VISIBLE);
			holder.selectBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleSelection(album);
				}
			});
			holder.statusView.setVisibility(View.GONE);
			// The row click re-syncs the check box with album.mSelect after toggling, so both
			// controls flip the same flag and show the same state.
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleSelection(album);
					holder.selectBox.setChecked(album.mSelect);
				}
			});

		} else {
			// The prefixed text is used only on screens at least 720 px wide: at 1080 px the row
			// shows the prefix plus the date, at 480 px only the date.
			String timeMsg = String.format("下载时间：%s", time);
			if (metrics.widthPixels >= 720)
				time = timeMsg;

			holder.timeView.setText(time);
			holder.includeView.setVisibility(View.INVISIBLE);
			holder.selectBox.setVisibility(View.INVISIBLE);
			holder.selectBox.setChecked(false);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setTag(album);
			holder.statusView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectionListener != null) {
						selectionListener.onItemClick(v);
					}
					// An album already on the shelf opens in the player and is stored as
					// pendingBook; otherwise it is added through VoiceDataLoader with its id, name
					// and author (as player), marked as on the shelf and its button restyled to
					// open, and when bookSortOrder is 3 it is first removed from this adapter's
					// list.
					if (album.mIsInBookShelf) {
						if (presenter.getView() != null) {
							presenter.getView().pendingBook = album;
						}
						presenter.openClubPlayer(album.type, album.id);
						ArrayMap<String,String> m=new ArrayMap<String,String>();
						m.put("page_type","my_book");
						m.put("page_name","我的书籍");
						m.put("page_key","");
						m.put("cli_res_type","read");
						m.put("cli_res_name",album.getBookName());
						m.put("cli_res_id",album.getBookId());
						// If the row carries no tag under cloud_item_position, String.valueOf
						// turns the null into the text "null".
						m.put("cli_res_pos",String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
						m.put("block_type","tab");
						m.put("block_name","听书");
						m.put("block_id","");
						m.put("block_pos","2");
						BEvent.clickEvent(m,true,null);

					} else {
						if(presenter.getView().bookSortOrder == 3){
							removeBook(album);
						}
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("albumId", String.valueOf(album.id));
						map.put("albumName", album.name);
						map.put("player", album.author);
						VoiceDataLoader.addBookToShelf(album.type, map);
						album.mIsInBookShelf = true;
						APP.showToast(APP
								.getString(R.string.toast_add_bookshelf_success));
						holder.statusView.setText(APP
								.getString(R.string.plugin_open));
						holder.statusView
								.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
						holder.statusView.setTextColor(ThemeManager
								.getInstance().getColor(R.color.colorOther4));
						ArrayMap<String,String> m=new ArrayMap<String,String>();
						m.put("page_type","my_book");
						m.put("page_name","我的书籍");
						m.put("page_key","");
						m.put("cli_res_type","join_bookshelf");
						m.put("cli_res_name",album.getBookName());
						m.put("cli_res_id",album.getBookId());
						m.put("cli_res_pos",String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
						m.put("block_type","tab");
						m.put("block_name","听书");
						m.put("block_id","");
						m.put("block_pos","2");
						BEvent.clickEvent(m,true,null);
					}
				}
			});
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns early when Util.inQuickClick() reports true, before any selection
					// callback or navigation.
					if(Util.inQuickClick())
						return;
					if (selectionListener != null) {
						selectionListener.onItemClick(v);
					}
					// Without a presenter the click only notifies selectionListener; no detail
					// page opens and no event is sent.
					if (presenter != null) {
						if (presenter.getView() != null) {
							presenter.getView().pendingBook = album;
						}
						presenter.openClubDetail(album.id, album.name,
								album.type);

						ArrayMap<String,String> m=new ArrayMap<String,String>();
						m.put("page_type","my_book");
						m.put("page_name","我的书籍");
						m.put("page_key","");
						m.put("cli_res_type","bk");
						m.put("cli_res_name",album.getBookName());
						m.put("cli_res_id",album.getBookId());
						m.put("cli_res_pos",String.valueOf(holder.itemView.getTag(R.id.cloud_item_position)));
						m.put("block_type","tab");
						m.put("block_name","听书");
						m.put("block_id","");
						m.put("block_pos","2");
						BEvent.clickEvent(m,true,null);
					}

				}
			});
		}
	}

	@Override
	protected void addToBookshelf(CloudFragment.OnBookOperationListener listener) {
		APP.showProgressDialog(APP.getString(R.string.cloud_book_add_bookshelf), new APP.ProgressCancelListener() {
			@Override
			public void onCancel(Object Obj) {
				if (addTask != null) {
					addTask.cancel();
				}
			}
		}, null);
		// AlbumAddThread gets the whole books list together with the listener and runs once
		// started; cancelling the progress dialog calls cancel() on whatever addTask holds at that
		// moment.
		addTask = new AlbumAddThread(listener, books);
		addTask.start();
	}

	@Override
	protected void deleteSelected() {
		// When Device.getNetType() returns -1, a network error toast is shown and no delete request is
		// sent.
		if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
			APP.showToast(R.string.tip_net_error);
			return;
		}
		// Three parallel comma-joined lists are built from the selected albums: ids, their indexes
		// in books, and their types. For example, selected albums at index 0 (id 12, type 3) and
		// index 2 (id 40, type 3) give ids 12,40, positions 0,2 and types 3,3.
		StringBuilder ids = new StringBuilder();
		StringBuilder positions=new StringBuilder();
		StringBuilder type=new StringBuilder();
		if (books != null && books.size() > 0) {
			int len = books.size();
			for (int i = 0; i < len; i++) {
				EvtaRen album = books.get(i);
				if (album.mSelect) {
					ids.append(album.id);
					ids.append(",");
					positions.append(i);
					positions.append(",");
					type.append(album.type);
					type.append(",");
				}
			}
			// The three builders grow together, so when ids is non-empty each one ends in exactly
			// one trailing comma to drop.
			if (ids.length() > 0) {
				ids = ids.deleteCharAt(ids.length() - 1);
				positions=positions.deleteCharAt(positions.length()-1);
				type=type.deleteCharAt(type.length()-1);
			}
		}
		// With nothing selected, or a null or empty list, no dialog is shown and no task starts.
		if (ids.length() > 0) {

			APP.showProgressDialog(APP.getString(R.string.cloud_book_delete), new APP.ProgressCancelListener() {
				@Override
				public void onCancel(Object Obj) {
					if (deleteTask != null) {
						deleteTask.cancel();
					}
				}
			}, null);
			// The result arrives in deleteCallback, which hides the dialog shown above.
			deleteTask = new AlbumDeleteTask(ids.toString(),positions.toString(),type.toString());
			deleteTask.execute(deleteCallback);
		}
	}
}
