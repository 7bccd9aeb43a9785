/*
 * Shows the replies to one comment, each row with its own nested sub-replies. It loads more
 * sub-replies a page at a time and lets the signed-in author delete a reply or a sub-reply.
 * getView binds the row text, then bindReplies rebuilds the nested views and adds a load-more
 * footer while likeCount exceeds the loaded sub-replies. replyPageMap keeps the last loaded page
 * for each row position. Server results arrive in ZyeidCallback and list changes run in posted
 * Runnables. Deleting a top-level row renumbers replyPageMap to match the shifted positions.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.online.ui.booklist.detail.BaseListAdapter;
import com.torbedor.iReader.online.ui.booklist.detail.BooklistParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListApi;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.net.ZyeidCallback;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论的 回复adapter;
 * comment detail comment;
 */
public class ThreadCommentAdapter extends BaseListAdapter {
	/**
	 * 8dp in pixels, used as the top margin and padding of nested views. The footer height is four
	 * of these, 32dp.
	 */
	private static final int childMargin = Util.dipToPixel2(APP.getAppContext(), 8);
	private static final int childHeight = childMargin * 4;
	private static final int replyPadding = Util.dipToPixel2(APP.getAppContext(), 6);
	private ActivityCommentDetail activity;
	/**
	 * Set through setParentComment. Its subReplies supply the replied-to names in nested lines,
	 * and while it is null those names are blank.
	 */
	private ReplyBean parentComment;
	// list position -> last loaded page of replies
	private ArrayMap<Integer, Integer> replyPageMap = new ArrayMap<Integer, Integer>();

	public ThreadCommentAdapter(ActivityCommentDetail activity, ArrayList items, String commentId, String cate) {
		super(activity, items, cate);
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

	public void setParentComment(ReplyBean parent) {
		this.parentComment = parent;
	}

	/**
	 * Same merge as the comment list: nulls and entries already present by equals are skipped, and
	 * the incoming order is kept.
	 */
	@Override
	public void addItems(ArrayList list) {
		if (list == null || list.isEmpty()) {
			return;
		}

		if (items == null) {
			items = new ArrayList<ReplyBean>();
		}

		for (int i = 0; i < list.size(); i++) {
			ReplyBean reply = (ReplyBean) list.get(i);
			if (reply == null) {
				continue;
			}

			if (!items.contains(reply)) {
				items.add(reply);
			}
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ReplyViewHolder holder;
		if (convertView == null) {
			holder = new ReplyViewHolder();
			convertView = inflater.inflate(R.layout.booklist_comment_detail_item, null);
			holder.timeView = (TextView) convertView.findViewById(R.id.comment_time_tv);
			holder.iconView = (ImageView) convertView.findViewById(R.id.comment_iv);
			holder.contentView = (TextView) convertView.findViewById(R.id.comment_content_tv);
			holder.childContainer = (LinearLayout) convertView.findViewById(R.id.child_coment_container_ll);
			convertView.setTag(holder);
		} else {
			holder = (ReplyViewHolder) convertView.getTag();
		}

		final ReplyBean comment = (ReplyBean) items.get(position);
		if (comment == null) {
			return convertView;
		}

		holder.timeView.setText(BookListUtils.formatDate(comment.time));
		holder.contentView.setText(comment.userName + " : " + comment.getDisplayText());
		bindReplies(holder, comment, position);

		bindActions(holder, comment, position);
		return convertView;
	}

	private void bindReplies(final ReplyViewHolder holder, final ReplyBean comment, final int position) {
		// Nested views are rebuilt on every bind, because a recycled row still holds the previous
		// row's children.
		holder.childContainer.removeAllViews();

		int replyCount = comment.replies.size();
		if (replyCount > 0) {
			for (ReplyBean reply : comment.replies) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = childMargin;
				holder.childContainer.addView(createReplyView(comment, reply, position), params);
			}
		}

		// likeCount is the total number of sub-replies here. While it exceeds the loaded count, a
		// footer offers more; for example, likeCount 12 with 5 loaded shows it. The first time a
		// row shows the footer its page is recorded as 1, so the first click asks for page 2.
		if (comment.likeCount > replyCount) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = childMargin;
			params.height = childHeight;
			holder.childContainer.addView(createLoadMoreView(comment, position, holder), params);
			if (replyPageMap.get(position) == null) {
				replyPageMap.put(position, 1);
			}
		}
	}

	/**
	 * Puts a new sub-reply at the top of row pos and raises that row's likeCount by one, so the
	 * footer check still compares against the real total.
	 */
	public void addReply(int pos, ReplyBean reply) {
		ReplyBean comment = (ReplyBean) items.get(pos);
		comment.likeCount++;
		comment.replies.add(0, reply);
	}

	private LinearLayout createLoadMoreView(final ReplyBean reply, final int position, final ReplyViewHolder holder) {
		LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
		final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.booklist_channel_footerview, null);
		ImageView iv = (ImageView) ll.findViewById(R.id.load_more_progress);
		iv.setVisibility(View.GONE);
		ll.setTag(Integer.valueOf(position));
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for one page past the last recorded page. The entry exists because
				// bindReplies records it when it adds this footer.
				final int page = replyPageMap.get(position) + 1;
				BookListApi api = new BookListApi();
				api.loadCommentReplies(reply.commentId, page, new ZyeidCallback() {
					@Override
					public void onResult(int errCode, Object data) {
						// Only errCode 5 with non-null data is parsed. Any other result ends the
						// request with no message.
						if (errCode == 0) {
							return;
						}
						if (errCode != 5) {
							return;
						}

						if (data == null) {
							return;
						}

						String iData = (String) data;
						try {
							JSONObject json = new JSONObject(iData);

							String msg = json.getString("msg");
							// Only a msg of OK is handled, and its body.reply_list holds the page.
							if ("OK".equalsIgnoreCase(msg)) {
								JSONObject body = json.optJSONObject("body");
								JSONArray array = body.optJSONArray("reply_list");
								if (array == null) {
									return;
								}

								// An empty page means there is nothing more: likeCount drops to
								// the loaded count, for example 12 down to 5, so the next bind
								// leaves out the footer.
								if (array.length() == 0) {
									int realCount = reply.replies.size();
									reply.likeCount = realCount > 0 ? realCount : 0;
									IreaderApplication.getInstance().getHandler().post(new Runnable() {
										@Override
										public void run() {
											notifyDataSetChanged();
										}
									});
									return;
								}

								final ArrayList<ReplyBean> list = BooklistParser.parseReplyList(array);

								// The page number and new sub-replies are applied on the
								// application handler. The page is recorded only when parsing gave
								// a list. Items already present by equals are skipped, and new
								// ones are appended after the loaded ones.
								IreaderApplication.getInstance().getHandler().post(new Runnable() {
									@Override
									public void run() {
										if (list == null) {
											return;
										}

										replyPageMap.put(position, page);
										for (int i = 0; i < list.size(); i++) {
											ReplyBean item = list.get(i);
											if (item == null) {
												continue;
											}

											if (!reply.replies.contains(item)) {
												reply.replies.add(item);
											}
										}

										notifyDataSetChanged();
									}
								});
							}
						} catch (Exception e) {
							return;
						}
					}
				});
			}
		});
		ll.setBackgroundResource(R.drawable.booklist_comment_more_selector);
		final TextView tv = (TextView) ll.findViewById(R.id.load_more_text);
		tv.setText(APP.getString(R.string.booklist_detail_load_more));
		tv.setTextSize(13);
		tv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
		tv.setGravity(Gravity.CENTER);
		return ll;
	}

	private TextView createReplyView(final ReplyBean comment, final ReplyBean reply, final int position) {

		TextView view = new TextView(APP.getAppContext());

		// When content2 equals this row's commentId, the line reads "name : text". Otherwise
		// content2 is matched against the commentId of each of parentComment's subReplies to find
		// a target name, giving "name <reply label> target : text". The target stays blank if
		// nothing matches.
		if (comment.commentId.equals(reply.content2)) {
			view.setText(reply.userName + " : " + reply.getDisplayText());
		} else {
			String youName = "";
			if (parentComment != null && parentComment.subReplies != null) {
				for (ReplyBean item : parentComment.subReplies) {
					if (reply.content2.equals(item.commentId)) {
						youName = item.userName;
						break;
					}
				}
			}

			String tip = APP.getString(R.string.booklist_detail_comment_reply);
			view.setText(reply.userName + " " + tip + " " + youName + " : " + reply.getDisplayText());
		}

		view.setTextSize(13);
		view.setPadding(childMargin, childMargin, childMargin, childMargin);
		view.setBackgroundColor(Color.parseColor("#f5f5f5"));
		view.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping a sub-reply starts a reply to it, passing the row position.
				activity.replyToReply(reply, position);
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press by the author offers deletion as a child, carrying the row so the
				// sub-reply can be taken out of it.
				if (BookListUtils.isEqualNonEmpty(reply.userId, Account.getInstance().getUserName())) {
					showReplyDialog(reply, position, true, comment);
				}

				return true;
			}
		});

		return view;
	}

	/**
	 * The icon starts a reply to the row itself. A long press on the text lets the author delete
	 * the whole row, with isChildCmt false.
	 */
	private void bindActions(final ReplyViewHolder holder, final ReplyBean comment, final int position) {
		holder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.replyToReply(comment, position);
			}
		});

		holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (BookListUtils.isEqualNonEmpty(comment.userId, Account.getInstance().getUserName())) {
					showReplyDialog(comment, position, false, null);
				}

				return true;
			}
		});

	}

	/**
	 * Deletes through the same API call as top-level comments. Result handling matches
	 * CommentAdapter.deleteComment and differs only in what is removed from the list.
	 */
	protected void deleteReply(final ReplyBean reply, final int position, final boolean isChildCmt,
			final ReplyBean comm) {
		BookListApi api = new BookListApi();
		api.deleteComment(label, reply.commentId, new ZyeidCallback() {
			@Override
			public void onResult(int errCode, Object data) {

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
					if (json.getInt("code") == 0) {
						APP.showToast(APP.getString(R.string.booklist_detail_delete_sucess));
						APP.getCurrHandler().post(new Runnable() {
							@Override
							public void run() {
								// Removing a row shifts every later position down by one, so
								// replyPageMap is renumbered. The deleted key goes, then each
								// higher key moves down by one and keeps its page. All higher keys
								// are removed before any is put back, reading from a snapshot, so
								// no moved entry can overwrite or delete another, whatever the
								// iteration order. For example, {0:2, 2:3, 3:1} minus position 2
								// becomes {0:2, 2:1}.
								if (!isChildCmt) {
									replyPageMap.remove(Integer.valueOf(position));
									ArrayMap<Integer, Integer> snapshot = new ArrayMap<Integer, Integer>(replyPageMap);
									for (Map.Entry<Integer, Integer> entry : snapshot.entrySet()) {
										int key = entry.getKey();
										if (key > position && key > 0) {
											replyPageMap.remove(Integer.valueOf(key));
										}
									}
									for (Map.Entry<Integer, Integer> entry : snapshot.entrySet()) {
										int key = entry.getKey();
										if (key > position && key > 0) {
											int value = entry.getValue();
											replyPageMap.put(key - 1, value);
										}
									}

									// The activity's reply count is lowered before the row is
									// removed by index.
									activity.decreaseReplyCount();
									items.remove(position);
									notifyDataSetChanged();
								} else {
									// A sub-reply is removed from its row, and the row's likeCount
									// is lowered by one so the footer check matches the remaining
									// total.
									comm.likeCount = comm.likeCount - 1;
									comm.replies.remove(reply);
									notifyDataSetChanged();
								}
							}
						});
					} else {
						APP.showToast(json.getString("msg"));
					}

				} catch (JSONException e) {
					LOG.E("log", e.getMessage());
					APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
				}
			}
		});
	}

	protected void showReplyDialog(final ReplyBean reply, final int position, final boolean isChildCmt,
			final ReplyBean comm) {
		// A single delete item keyed 1. Choosing it calls deleteReply with the same child flag and
		// parent row.
		Map<Integer, String> map = new ArrayMap<Integer, String>();
		map.put(1, APP.getString(R.string.local_item_delete));

		dialogHelper = new ListDialogHelper(context, map);

		OnZYItemClickListener listener = new OnZYItemClickListener() {
			@Override
			public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int type, long id) {
				dialogHelper.updateView(position);
				if ((int) id == 1) {
					deleteReply(reply, position, isChildCmt, comm);
				}
			}
		};

		android.support.v7.app.AlertDialog zDialog = dialogHelper.buildDialogSys(activity, listener);
		zDialog.show();
	}

	/**
	 * Child views of one reply row, cached on the row's tag.
	 */
	static class ReplyViewHolder {
		private TextView timeView;
		private TextView contentView;
		private ImageView iconView;
		private LinearLayout childContainer;
	}

}
