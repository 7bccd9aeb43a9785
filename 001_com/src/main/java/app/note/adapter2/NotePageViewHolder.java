/*
 * Binds one notebook page into a RecyclerView row: the zoomable image, the failure layout and the
 * progress bar are shown or hidden by page load state. bind() first releases whatever page the row
 * showed before, then sizes the row by the page-turn type and asks the presenter to load the page.
 * The presenter reports back through pageListener. The page stored as the image view's tag is the
 * row's current page, and each callback checks it so a late result for a page the row no longer
 * shows does not overwrite it.
 */
package app.note.adapter2;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;
import com.torbedor.iReader.handwrite.NotePageQueue;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.LinearLayoutGestureDetector;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.presenter.NotebookPresenter;

/**
 * 绘制页面
 */

public class NotePageViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Its tag holds the NotePage currently bound to this row; the callback reads the tag to match
	 * results.
	 */
	private ZoomImageView imageView;
	private LinearLayoutGestureDetector failLayout;
	private MaterialProgressBar progressBar;
	private NotebookPresenter presenter;

	public NotePageViewHolder(View itemView, NotebookPresenter presenter) {
		super(itemView);
		this.presenter = presenter;
		imageView = itemView.findViewById(R.id.img);
		failLayout = itemView.findViewById(R.id.fail_layout);
		progressBar = itemView.findViewById(R.id.progress);
	}

	/**
	 * Rows are reused, so a non-null tag means an earlier page still owns the image and its bitmap
	 * must be released first.
	 */
	public void bind(NotePage notePage, int position) {
		Object tag = imageView.getTag();
		if (tag != null) {
			NotePage oldPage = (NotePage) tag;
			presenter.refreshPage(oldPage);
			Bitmap bitmap = imageView.getBitmap();
			if (bitmap != null) {
				// The old bitmap is recycled and the page's background cleared, so the old page
				// keeps no pointer to the recycled pixels.
				bitmap.recycle();
			}
			oldPage.setBackground(null);
			imageView.setTag(null);
		}
		imageView.setTag(notePage);

		// 设置view的宽和高
		ViewGroup.LayoutParams lp = itemView.getLayoutParams();
		RecyclerView.LayoutParams rlp = (RecyclerView.LayoutParams)lp;
		// In the alternate turn type the row is scaled to the display width and keeps the page's
		// aspect ratio. For example, a display width of 1080 and a page width of 540 give hScale
		// 2.0, so a 700-high page becomes a 1080 x 1400 row. Any other turn type fills the parent.
		if (NotePageBitmapUtils.getPageTurnType() == NotePageBitmapUtils.TURN_TYPE_ALT) {
			//上下上划的类型
			double hScale = 1.0 * DeviceInfor.DisplayWidth(APP.getAppContext()) / notePage.getWidth();
			//设置为横向的距离
			rlp.width = (int) (notePage.getWidth() * hScale);
			rlp.height = (int) (notePage.getHeight() * hScale);
		} else {
			rlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			rlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		itemView.setLayoutParams(rlp);
		// The image is cleared and the spinner shown before the load, so a reused row never shows
		// the previous page while waiting.
		imageView.setImageBitmap(null);
		progressBar.setVisibility(View.VISIBLE);
		// The result arrives later through pageListener, which compares page numbers against the
		// tag set above.
		presenter.handlePage(notePage, pageListener);
	}
/**===============================================处理异步返回===============================================**/

	private NotePageQueue.PageCallback pageListener = new NotePageQueue.PageCallback() {
		@Override
		public void onPageResult(int type, NotePage notePage) {
			// Type 110202 is handled as a successful load and every other type as a failure.
			if (type == 110202) {
				//加载更新成功
				NotePage oldPage = (NotePage) imageView.getTag();
				// The bitmap is applied only if the result's page number matches the page now
				// bound, so stale results for a reused row are ignored.
				if (oldPage.mPageNum == notePage.mPageNum) {
					final Bitmap bitmap = notePage.getBackground().bitmap;
					imageView.setImageBitmap(bitmap);
					//隐藏进度条
					progressBar.setVisibility(View.GONE);
				}
				imageView.setVisibility(View.VISIBLE);
				failLayout.setVisibility(View.GONE);
			} else {
				NotePage oldPage = (NotePage) imageView.getTag();
				//加载更新失败
				if (notePage != null && oldPage.mPageNum == notePage.mPageNum) {
					imageView.setImageBitmap(null);
					imageView.setVisibility(View.GONE);
					failLayout.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			}
		}
	};

}
