/*
 * Binds BookListComment rows for a list of comments. getView fills each row from its comment and
 * loads the avatar asynchronously. It also wires click handlers that open the reply screen or send
 * a like, and on long press offer deletion to the signed-in author. The rows live in the inherited
 * items field, and addItems appends to it without duplicates. Like and delete results arrive
 * through ZyeidCallback, and the like count and list removal are applied in posted Runnables. A
 * successful delete also notifies the owning ActivityComment through onCommentDeleted.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.CommentNavigator;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.booklist.detail.BaseListAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BookListApi;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.net.ZyeidCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseListAdapter {
	private String bookId;
	private String bookTitle;
	/**
	 * Pixel size of 17dp for the app context's display density.
	 */
	private int avatarSize = Util.dipToPixel2(APP.getAppContext(), 17);
	/**
	 * Owning screen: it hosts the delete dialog and is told when a delete succeeds.
	 */
	private ActivityComment activity;

	public CommentAdapter(ActivityComment activity, ArrayList items, String cate, String bookId,
			String bookTitle) {
		super(activity, items, cate);

		this.bookId = bookId;
		this.bookTitle = bookTitle;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int i) {
		return super.getItem(i);
	}

	@Override
	public long getItemId(int i) {
		return super.getItemId(i);
	}

	/**
	 * Returns the inherited list itself rather than a copy, so callers see later additions and
	 * removals.
	 */
	public ArrayList<BookListComment> getComments() {
		return items;
	}

	/**
	 * Appends in order, skipping nulls and any comment whose commentId is already present
	 * (BaseComment equality). For example, adding [A, B] to [B] gives [B, A]. A null or empty
	 * argument is ignored, and a missing list is created first.
	 */
	@Override
	public void addItems(ArrayList list) {
		if (list == null || list.isEmpty()) {
			return;
		}

		if (items == null) {
			items = new ArrayList<BookListComment>();
		}

		for (int i = 0; i < list.size(); i++) {
			BookListComment comment = (BookListComment) list.get(i);
			if (comment == null) {
				continue;
			}

			if (!items.contains(comment)) {
				items.add(comment);
			}
		}
	}

	@SuppressLint({ "InflateParams", "SetTextI18n" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// View-holder reuse: a new row is inflated once, its child views are looked up once and
		// the holder is stored as the tag. A recycled convertView gives back its holder from that
		// tag.
		final CommentViewHolder holder;
		if (convertView == null) {
			holder = new CommentViewHolder();
			convertView = inflater.inflate(R.layout.booklist_comment_item, null);
			holder.avatarView = (AvatartFrameView) convertView.findViewById(R.id.comment_avatar_iv);
			holder.nameView = (TextView) convertView.findViewById(R.id.comment_name_tv);
			holder.timeView = (TextView) convertView.findViewById(R.id.comment_time_tv);
			holder.contentView = (TextView) convertView.findViewById(R.id.comment_content_tv);
			holder.replyCountView = (TextView) convertView.findViewById(R.id.comment_num_tv);
			holder.likeCountView = (TextView) convertView.findViewById(R.id.comment_like_num_tv);
			holder.headLayout = (LinearLayout) convertView.findViewById(R.id.comment_detail_head_ll);
			holder.headTopLayout = (LinearLayout) convertView.findViewById(R.id.comment_detail_head_top_ll);
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}

		final BookListComment comment = (BookListComment) items.get(position);
		if (comment == null) {
			return convertView;
		}

		holder.nameView.setText(comment.userName);
		holder.timeView.setText(BookListUtils.formatDate(comment.time));
		holder.contentView.setText(comment.getDisplayText());
		// Counts are turned into strings by concatenation, because setText(int) would treat the
		// number as a resource id.
		holder.replyCountView.setText("" + comment.replyCount);
		holder.likeCountView.setText("" + comment.likeCount);
		// The default avatar is set first, so a recycled row does not keep showing another user's
		// picture while the new one loads.
		holder.avatarView.setImageResource(R.drawable.profile_default_avatar);
		final String destPath = PATH.getUsrHeadPicPath(comment.avatarUserId);

		// Tags the view with the path it now expects. The callback applies a bitmap only when the
		// container's cache key equals this tag, so an image arriving for a row that has since
		// been rebound is ignored.
		holder.avatarView.setTag(R.id.bitmap_str_key, destPath);
		VolleyLoader.getInstance().get(comment.avatarUserId, destPath, new ImageListener() {
			@Override
			public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
				// Empty bitmaps are skipped and errors are ignored, leaving the default avatar in
				// place.
				if (BitmapUtil2.isBitmapEmpty(imageContainer.mBitmap)) {
					return;
				}

				Object cacheObject = holder.avatarView.getTag(R.id.bitmap_str_key);
				if (imageContainer.mCacheKey.equals(cacheObject)) {
					holder.avatarView.setImageBitmap(imageContainer.mBitmap);
				}
			}

			@Override
			public void onErrorResponse(ErrorVolley errorVolley) {

			}
		});

		holder.avatarView.setFrame(comment.avatarFrame);

		// Listeners are rebound on every call so they capture this row's current comment and
		// position.
		bindClickListeners(holder, comment, position);
		return convertView;
	}

	/**
	 * Opens the comment detail screen for a result with request code 4356. It passes the list
	 * label, the comment id and the book.
	 */
	private void openReply(BookListComment comment) {
		CommentNavigator.startCommentDetailForResult(APP.getCurrActivity(), label, comment.commentId, bookId,
				bookTitle, 4356);
	}

	private void bindClickListeners(final CommentViewHolder holder, final BookListComment comment,
			final int position) {
		holder.headTopLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReply(comment);
			}
		});

		holder.replyCountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openReply(comment);
			}
		});

		holder.likeCountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeComment(holder, comment);
			}
		});

		holder.headTopLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The delete dialog is offered only when BookListUtils.isEqualNonEmpty matches the
				// comment's userId with the account user name. The long press is consumed either
				// way.
				if (BookListUtils.isEqualNonEmpty(comment.userId, Account.getInstance().getUserName())) {
					showOperationDialog(comment, position);
				}

				return true;
			}
		});
	}

	private void likeComment(final CommentViewHolder holder, final BookListComment comment) {
		BookListApi api = new BookListApi();
		api.likeComment(label, comment.commentId, new ZyeidCallback() {
			@Override
			public void onResult(int errCode, Object data) {
				// Only errCode 5 with non-null data reaches the parsing below. Every other result,
				// including 0, ends here with no message.
				if (errCode == 0) {
					return;
				}

				if (errCode != 5 || data == null) {
					return;
				}

				String iData = (String) data;
				try {
					JSONObject json = new JSONObject(iData);
					// A msg of OK shows the success toast, then increments and redraws the count
					// in a Runnable posted to the like view. Otherwise a code of 31201 shows the
					// already-liked toast. A missing key or unparsable text throws and shows the
					// failure toast.
					if ("OK".equalsIgnoreCase(json.getString("msg"))) {
						APP.showToast(APP.getString(R.string.booklist_detail_do_like_sucess));
						holder.likeCountView.post(new Runnable() {
							@SuppressLint("SetTextI18n")
							@Override
							public void run() {
								comment.likeCount++;
								holder.likeCountView.setText("" + comment.likeCount);
							}
						});
					} else if (json.getString("code").equalsIgnoreCase("31201")) {
						APP.showToast(APP.getString(R.string.booklist_detail_has_do_like));
					}
				} catch (Exception e) {
					APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
					return;
				}
			}
		});
	}

	protected void showOperationDialog(final BookListComment comment, final int position) {
		// A single item keyed 1, the delete label. Choosing the item whose id is 1 starts
		// deleteComment.
		Map<Integer, String> map = new ArrayMap<Integer, String>();
		map.put(1, APP.getString(R.string.local_item_delete));
		dialogHelper = new ListDialogHelper(context, map);

		OnZYItemClickListener listener = new OnZYItemClickListener() {
			@Override
			public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int type, long id) {
				dialogHelper.updateView(type);
				if ((int) id == 1) {
					deleteComment(comment, position);
				}
			}
		};

		android.support.v7.app.AlertDialog zDialog = dialogHelper.buildDialogSys(activity, listener);
		zDialog.show();
	}

	protected void deleteComment(final BookListComment comment, final int position) {
		BookListApi api = new BookListApi();
		api.deleteComment(label, comment.commentId, new ZyeidCallback() {
			@Override
			public void onResult(int errCode, Object data) {
				// errCode 0 and a null payload show the failure toast. Any other code besides 5 is
				// ignored.
				if (errCode == 0) {
					APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
					return;
				}
				if (errCode != 5) {
					return;
				}

				if (data == null) {
					APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
					return;
				}

				String iData = (String) data;
				try {
					JSONObject json = new JSONObject(iData);
					// A numeric code of 0 means the delete worked. Any other code shows the
					// server's msg text.
					if (json.getInt("code") == 0) {
						APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
						APP.getCurrHandler().post(new Runnable() {
							@Override
							public void run() {
								// The activity is told first, then the row is removed by the
								// position captured when it was bound, and the list is redrawn.
								activity.onCommentDeleted();
								items.remove(position);
								notifyDataSetChanged();
							}
						});
					} else {
						APP.showToast(json.getString("msg"));
					}

				} catch (JSONException e) {
					LOG.e(e);
					APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
				}
			}
		});
	}

	/**
	 * Child views of one row, cached on the row's tag.
	 */
	static class CommentViewHolder {
		private AvatartFrameView avatarView;
		private TextView nameView;
		private TextView timeView;
		private TextView contentView;
		private TextView replyCountView;
		private TextView likeCountView;
		private LinearLayout headLayout;
		private LinearLayout headTopLayout;
	}

}
