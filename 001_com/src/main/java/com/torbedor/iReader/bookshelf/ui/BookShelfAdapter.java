/*
 * Binds the main bookshelf list, where each row is either a single book with title and author or a
 * folder previewing up to four book covers. Row contents come from the CloudBookshelfSync
 * singleton by position, while the current shelf mode and the set of chosen books come from the
 * BookShelfCache singleton. Selection works on books only: checking a folder adds or removes each
 * of its books in the cache, and a folder counts as checked only when every book in it is in the
 * cache. Two positions stored in the adapter, one set through toggleItem and one through setCount,
 * hide a whole row or just its cover while it is being dragged or moved. Any change to the
 * selection ends in notifyDataSetChanged so the rows are bound again with the new state.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.CountProvider;
import app.callback.TextCallback;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync.ShelfEntry;
import com.torbedor.iReader.bookshelf.ui.BookImageView.ImageStatus;
import com.torbedor.iReader.bookshelf.ui.BookImageView.OnSelectListener;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfAdapter extends ShelfBaseAdapter implements ShelfSelectionCallback, TextCallback,
    CountProvider {

	private Context context;
	/**
	 * The starting value of -100 can never equal a list position, so no cover is hidden until
	 * setCount is called.
	 */
	private int hiddenPosition = -100;
	private int unusedPosition = -1;
	/**
	 * Set by toggleItem; the row at this position is made invisible on bind, and -1 matches no
	 * row.
	 */
	private int draggedPosition = -1;
	
	public BookShelfAdapter(Context context) {
		this.context = context;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookImageView itemView = null;
		TextView bookName = null;
		ImageView selectIcon = null;
		TextView authorName = null;
		RelativeLayout layout = null;
		// Stays 1 unless a folder's preview books include the book that this recycled view showed
		// first before, in which case the cover interpolation is not reset.
		int reSetAnim = 1;

		// A fresh row is built in code: a 102dp-high RelativeLayout with the cover at left, name
		// and author to its right, and the select icon at right; the ids set here are what
		// findViewById uses on recycled rows.
		if (convertView == null) {
			layout = new RelativeLayout(context);
			layout.setPadding(0, Util.dipToPixel2(12), 0, Util.dipToPixel2(12));
			layout.setId(R.id.id_book_shelf_list_item);
			android.widget.AbsListView.LayoutParams lffp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					Util.dipToPixel2(102));
			layout.setLayoutParams(lffp);

			itemView = new BookImageView(context);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(Util.dipToPixel2(60), ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.leftMargin = Util.dipToPixel2(12);
			itemView.setId(R.id.iv_item_view);
			itemView.setLayoutParams(rl);
			layout.addView(itemView);

			bookName = new TextView(context);
			bookName.setMaxLines(1);
			bookName.setTextColor(0xe6000000);
			bookName.setText("");
			bookName.setTextSize(16);
			bookName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			bookName.setId(R.id.id_tv_book_name); 
			RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rl2.addRule(RelativeLayout.RIGHT_OF, R.id.iv_item_view);
			rl2.addRule(RelativeLayout.LEFT_OF, R.id.id_iv_book_select);
			rl2.leftMargin = Util.dipToPixel2(16);
			rl2.topMargin = Util.dipToPixel2(12);
			layout.addView(bookName, rl2);

			authorName = new TextView(context);
			authorName.setMaxLines(1);
			authorName.setTextColor(0xff616161);
			authorName.setText("");
			authorName.setTextSize(12);
			authorName.setId(R.id.id_tv_author_name);
			RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rl3.addRule(RelativeLayout.RIGHT_OF, R.id.iv_item_view);
			rl3.addRule(RelativeLayout.LEFT_OF, R.id.id_iv_book_select);
			rl3.addRule(RelativeLayout.BELOW, R.id.id_tv_book_name);
			rl3.leftMargin = Util.dipToPixel2(16);
			rl3.topMargin = Util.dipToPixel2(12);
			layout.addView(authorName, rl3);

			selectIcon = new ImageView(context);
			selectIcon.setId(R.id.id_iv_book_select);
			RelativeLayout.LayoutParams rl5 = new RelativeLayout.LayoutParams(Util.dipToPixel2(21), Util.dipToPixel2(21));
			rl5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl5.addRule(RelativeLayout.CENTER_VERTICAL);
			rl5.rightMargin = Util.dipToPixel2(19);
			layout.addView(selectIcon, rl5);
		} else {
			layout = (RelativeLayout) convertView;
			itemView = (BookImageView) convertView.findViewById(R.id.iv_item_view);
			bookName = (TextView) layout.findViewById(R.id.id_tv_book_name);
			selectIcon = (ImageView) layout.findViewById(R.id.id_iv_book_select);
			authorName = (TextView) layout.findViewById(R.id.id_tv_author_name);
			itemView.pauseCovers();
		}
		final ImageView imageView = selectIcon;
		CloudBookshelfSync instance = CloudBookshelfSync.getInstance();
		// getCount reports 1 even for an empty shelf, so a missing entry is expected here and is
		// shown as an invisible placeholder row.
		ShelfEntry entry = instance.getShelfItem(position);
		ShelfItemBean category = entry == null ? null : entry.itemInfo;
		final BookItem2 bookItem2 = entry == null ? null : entry.book;
		if (category == null) {
			layout.setVisibility(View.INVISIBLE);
			return layout;
		}

		itemView.setVisibility(View.INVISIBLE);
		selectIcon.setVisibility(View.INVISIBLE);
		// The listener is replaced on every bind so the select icon of this row follows the
		// cover's status: hidden for Normal, switch-off for Edit, switch-on for Selected.
		itemView.setOnSelectListener(new OnSelectListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onImageStatusChanged(ImageStatus status) {
				if (status == ImageStatus.Normal) {
					if (imageView != null)
						imageView.setVisibility(View.INVISIBLE);
				} else if (status == ImageStatus.Edit) {
					if (imageView != null) {
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageResource(R.drawable.check_switch_off);
					}
				} else if (status == ImageStatus.Selected) {
					if (imageView != null) {
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageResource(R.drawable.check_switch_on);
					}
				}
			}
		});

		if (itemView.getVisibility() == View.INVISIBLE) {
			itemView.setVisibility(View.VISIBLE);
		}

		// Only the row at draggedPosition is hidden; every other row is made visible again, as
		// recycled views may still carry the hidden state.
		if (draggedPosition == position) {
			if (layout.getVisibility() == View.VISIBLE) {
				layout.setVisibility(View.INVISIBLE);
			}
		} else {
			if (layout.getVisibility() == View.INVISIBLE) {
				layout.setVisibility(View.VISIBLE);
			}
		}
		String descStr = "";
		BookItem2 bookItem = null;
		// Type 2 draws a folder, types 5 and 1 draw a single book, and any other type is left with
		// only the status set above.
		switch (category.type) {
		case 2: {
			// The id of the book this recycled view showed first is saved before reset() clears
			// it, so it can be compared with the new books.
			int lastBookId = -1;
			if (itemView.getBookItem(0) != null) {
				lastBookId = itemView.getBookItem(0).bookId;
			}
			itemView.reset();
			itemView.setFolder(true);
			bookName.setText("");
			authorName.setText("");
			itemView.setFolderName(category.title);
			itemView.setOnFolderSelectAllListener(BookShelfAdapter.this);
			FolderIconDrawable mClassfyNameDrawable = new FolderIconDrawable();
			mClassfyNameDrawable.setText(category.title);
			itemView.setmClassfyNameDrawable(mClassfyNameDrawable);
			// In both edit modes, folders show the Edit status; the folder's own selected state
			// comes from the count passed to setFolderSelectedBookCounts.
			if (BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
					|| BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
				itemView.setmImageStatus(ImageStatus.Edit);
			} else {
				itemView.setmImageStatus(ImageStatus.Normal);
			}
			CopyOnWriteArrayList<BookItem2> folderBooks = instance.getFolderBooks(category.title);
			int childCount = folderBooks == null ? 0 : folderBooks.size();
			int bookCount = 0;
			for (int i = 0; i < childCount; i++) {
				bookItem = folderBooks.get(i);
				if (bookItem == null) {
					continue;
				}
				Long fileSize = Long.valueOf(bookItem.fileSize);
				// Books already in the selection cache are counted and have their cached copy
				// refreshed; example: four books with two in the cache give a count of 2.
				if (BookShelfCache.getInstance().containsBook(fileSize)) {
					if (bookItem != null) {
						BookShelfCache.getInstance().updateBook(bookItem);
					}
					bookCount++;
				}
				// Only indexes 0 to 3 get a cover slot, yet the loop runs over all books so the
				// selected count covers the whole folder.
				if (i <= 3) {

					String coverPath = PATH.getBookCoverPath(bookItem.uuid);
					// This clears localPath on the shared folder book itself, unlike the
					// single-book branch, which only builds a local coverUrl.
					if (bookItem.bookType == 12 && coverPath.equals(bookItem.localPath)) {
						bookItem.localPath = "";
					}

					if (lastBookId == bookItem.bookId) {
						reSetAnim = 0;
					}
					BookSHUtil.refreshDownloadState(bookItem);
					itemView.addBookItem(bookItem);
					switch (i) {
					case 0:
						itemView.setCover(context, 0, BitmapUtil2.getCoverForType(bookItem.bookType), bookItem.localPath, bookItem.isSelected, false,
								bookItem.isHidden, bookItem.isLocalBook);
						break;
					case 1:
						itemView.setCover(context, 1, BitmapUtil2.getCoverForType(bookItem.bookType), bookItem.localPath, bookItem.isSelected, false,
								bookItem.isHidden, bookItem.isLocalBook);
						break;
					case 2:
						itemView.setCover(context, 2, BitmapUtil2.getCoverForType(bookItem.bookType), bookItem.localPath, bookItem.isSelected, false,
								bookItem.isHidden, bookItem.isLocalBook);
						break;
					case 3:
						itemView.setCover(context, 3, BitmapUtil2.getCoverForType(bookItem.bookType), bookItem.localPath, bookItem.isSelected, false,
								bookItem.isHidden, bookItem.isLocalBook);
						break;
					}
				}
			}
			if (reSetAnim != 0) {
				// 设置补间动画
				itemView.resetInterpolation();
			}

			itemView.setFolderSelectedBookCounts(bookCount);
			descStr = "bookshelf_folder_cover";
			break;
		}
		// This case falls through into the book case with its own description already set, which
		// the empty check there keeps.
		case 5:
			descStr = "bookshelf_plus_cover";
			itemView.resetInterpolation();
			// 继续按书籍处理
		case 1: {
			if ("".equals(descStr))
				descStr = "bookshelf_ebook_cover";
			int lastBookId = -1;
			if (itemView.getBookItem(0) != null)
				lastBookId = itemView.getBookItem(0).bookId;
			itemView.reset();
			itemView.setFolder(false);
			bookItem = bookItem2;
			if (bookItem2 != null) {
				String name = bookItem2.bookName;
				// The content description becomes the cover prefix, a slash and the book name, for
				// example "bookshelf_ebook_cover/Name".
				descStr = descStr + "/" + name;
				// The interpolation is reset only when the recycled view showed a different book
				// before.
				if (bookItem2.bookId != lastBookId) {
					itemView.resetInterpolation();
				}
				bookName.setText(entry.book.bookName);
				String author = "作者:  ";
				if (TextUtils.isEmpty(entry.book.author)) {
					author += "未知";
				} else {
					author += entry.book.author;
				}
				authorName.setText(author);

				BookSHUtil.refreshDownloadState(bookItem2);
				itemView.addBookItem(bookItem2);
				// In edit modes a book of type 13 has its cover hidden; other books show Selected
				// when the cache holds their fileSize, else Edit.
				if (BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal
						|| BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
					if (bookItem2.bookType == 13) {
						itemView.setVisibility(View.INVISIBLE);
					} else {
						if (BookShelfCache.getInstance().containsBook(Long.valueOf(bookItem2.fileSize))) {
							BookShelfCache.getInstance().updateBook(bookItem2);
							itemView.setmImageStatus(ImageStatus.Selected);
						} else {
							itemView.setmImageStatus(ImageStatus.Edit);
						}
					}
				} else {
					itemView.setmImageStatus(ImageStatus.Normal);
					if (bookItem2.bookType == 13) {
						itemView.setVisibility(View.VISIBLE);
					}
				}
				String coverPath = PATH.getBookCoverPath(bookItem2.uuid);
				// Same rule as for folder covers: a local path equal to the derived cover path is
				// passed on as an empty string.
				String coverUrl = bookItem2.bookType == 12 && coverPath.equals(bookItem2.localPath) ? "" : bookItem2.localPath;
				itemView.setCover(context, 10, BitmapUtil2.getCoverForType(bookItem2.bookType), coverUrl, bookItem2.isSelected,
						false, bookItem2.isHidden, bookItem2.isLocalBook);
			}
			break;
		}
		default:
			break;
		}
		Util.setContentDesc(itemView, descStr);
		// For folders, bookItem is the last book read in the loop, so hiddenPosition can also hide
		// a folder cover when that book is not of type 13.
		if (bookItem != null && bookItem.bookType != 13) {
			if (hiddenPosition == position) {
				itemView.setVisibility(View.INVISIBLE);
			} else {
				itemView.setVisibility(View.VISIBLE);
			}
		}
		// The first cell is redrawn explicitly only on that one API level.
		if (position == 0 && Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
			itemView.invalidate();
		}
		return layout;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		int count = CloudBookshelfSync.getInstance().getShelfItemCount();
		// An empty shelf still reports one row so the list is not empty; getView shows that row as
		// an invisible placeholder.
		if (count == 0)
			count = 1; // 为空时仍显示一项
		return count;
	}

	@Override
	public void setCount(int position) {
		// The stored position hides the cover of that row on its next bind, and getCount2 reads it
		// back.
		hiddenPosition = position;
	}

	@Override
	public int getCount2() {
		return hiddenPosition;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public void setItemChecked(int position, boolean checked) {
		CloudBookshelfSync instance = CloudBookshelfSync.getInstance();
		ShelfEntry entry = instance.getShelfItem(position);
		if (entry != null) {
			boolean success = false;
			
			// Example: checking a folder of three books calls addBook on each non-null book, and
			// the list is refreshed if at least one call returns true.
			if (CloudBookshelfSync.isFolderEntry(entry)) {
				// folder的操作实际是对folder的book的操作
				CopyOnWriteArrayList<BookItem2> folderBooks = instance.getFolderBooks(entry.itemInfo.title);
				int childCount = folderBooks == null ? 0 : folderBooks.size();
				BookItem2 book = null;
				for (int i = 0; i < childCount; i++) {
					book = folderBooks.get(i);
					if (book == null) {
						continue;
					}
					boolean isSelect = checked ? BookShelfCache.getInstance().addBook(book) : BookShelfCache.getInstance().removeBook(book);
					if (isSelect) {
						success = true;
					}
				}
			} else {
				boolean isSelect = checked ? BookShelfCache.getInstance().addBook(entry.book) : BookShelfCache.getInstance().removeBook(entry.book);
				if (isSelect) {
					success = true;
				}
			}
			// When no add or remove call reports a change, no refresh is done.
			if (success) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean isItemChecked(int position) {
		CloudBookshelfSync instance = CloudBookshelfSync.getInstance();
		ShelfEntry entry = instance.getShelfItem(position);
		if (entry != null) {
			// A folder whose book list is empty or null has no unselected book, so it counts as
			// checked.
			if (CloudBookshelfSync.isFolderEntry(entry)) {
				// 文件夹中所有书都被选中才算选中
				CopyOnWriteArrayList<BookItem2> folderBooks = instance.getFolderBooks(entry.itemInfo.title);
				int childCount = folderBooks == null ? 0 : folderBooks.size();
				for (int i = 0; i < childCount; i++) {
					BookItem2 bookItem = folderBooks.get(i);
					if (bookItem != null) {
						Long fileSize = Long.valueOf(bookItem.fileSize);
						if (!BookShelfCache.getInstance().containsBook(fileSize)) {
							return false; // 如果其中一本没有被选中，就返回false
						}
					}
				}
				return true;
			} else {
				BookItem2 book = entry.book;
				if (book != null) {
					return BookShelfCache.getInstance().containsBook(Long.valueOf(book.fileSize));
				}
			}
		}
		return false;
	}

	@Override
	public boolean isItemSelectable(int position) {
		ShelfEntry entry = CloudBookshelfSync.getInstance().getShelfItem(position);
		ShelfItemBean category = entry == null ? null : entry.itemInfo;
		// Types 1, 2 and 3 can be selected; other types and missing entries cannot.
		return category != null && (category.type == 1 || category.type == 3 || category.type == 2);
	}

	@Override
	public int getSelectedCount() {
		return getCount();
	}

	@Override
	public void toggleItem(int position) {
		// Nothing is toggled here; the position is stored as the dragged row, which getView hides.
		draggedPosition = position;
	}

	/**
	 * 自定义文件夹的全选
	 */
	@Override
	public void onText(String text) {
		// The text is the folder title whose books are looked up; an empty title does nothing.
		if (TextUtils.isEmpty(text))
			return;
		boolean isAllSelected = false;
		boolean hasChanged = false;
		CloudBookshelfSync instance = CloudBookshelfSync.getInstance();
		CopyOnWriteArrayList<BookItem2> folderBooks = instance.getFolderBooks(text);
		int childCount = folderBooks == null ? 0 : folderBooks.size();
		BookItem2 book = null;
		for (int i = 0; i < childCount; i++) {
			book = folderBooks.get(i);
			if (book == null) {
				continue;
			}
			// Example: three books with two in the cache stop the loop at the unselected one, so
			// the second loop adds all three; if all three were in the cache, all three are
			// removed.
			if (!BookShelfCache.getInstance().containsBook(Long.valueOf(book.fileSize))) {
				// 判断子书是否全被选中，只要有一本没被选中就算全选
				isAllSelected = true;
				break;
			}
		}

		// 一定要循环处理每个子书，不管全选还是全不选
		for (int i = 0; i < childCount; i++) {
			book = folderBooks.get(i);
			if (book == null) {
				continue;
			}
			boolean isSelect = isAllSelected ? BookShelfCache.getInstance().addBook(book) : BookShelfCache.getInstance().removeBook(book);
			if (isSelect) {
				hasChanged = true;
			}
		}
		// The click event is reported only when books were added, not when they were removed, and
		// the list is refreshed only if a call reported a change.
		if (hasChanged) {
			if (isAllSelected) {
				BookEventReporter.clickBookshelfEvent("choose_file", "", "", "", "", "edit");
			}
			notifyDataSetChanged();
		}

	}

}
