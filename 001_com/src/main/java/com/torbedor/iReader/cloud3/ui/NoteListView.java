/*
 * Draws a sticky header over a list backed by a CloudNoteAdapter. After the rows are drawn,
 * dispatchDraw finds the first visible row tagged with a LabelViewHolder, takes its height and
 * top, fills the header text from the style of the adapter item at the first visible position, and
 * paints the separately inflated labelView at the top of the list. When the next label row comes
 * within one header height of the top, the header shifts up so it looks pushed out.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class NoteListView extends ListView
{

	private LayoutInflater inflater = null;

	private TextView labelText;

	private int labelTop;

	private int labelTop2;

	private int labelLeft;

	private int labelRight;

	private int labelBottom;

	private int labelOffset;

	private View labelView; // 顶部分组布局

	private CloudNoteAdapter noteAdapter;

	private LocalIdeaBean selectedNote;

	private int labelHeight = -1;

	public NoteListView(Context context)
	{
		super(context);
		initLabelView(context);
	}

	public NoteListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLabelView(context);
	}

	public NoteListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLabelView(context);
	}

	@SuppressLint("InflateParams")
	private void initLabelView(Context context)
	{
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		labelView = inflater.inflate(R.layout.cloud_note_book_list_item_label,
				null);
		labelText = (TextView) labelView.findViewById(R.id.cloudnoteDate);
		// SRC_ATOP tints the header background with the theme colour while keeping the drawable's
		// shape.
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.note_tittle);
		drawable.setColorFilter(ThemeManager.getInstance().getColor(
				R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
		labelText.setBackgroundDrawable(drawable);


	}

	// 循环查找一个分组实例
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		int childCount = this.getChildCount();

		// 没有子项不处理
		if (childCount <= 1)
		{
			return;
		}

		View labelChild = null;

		// The whole header pass runs inside try, so any failure, such as an adapter that is not a
		// CloudNoteAdapter, is only logged and that frame gets no header.
		try
		{

			noteAdapter = (CloudNoteAdapter) getAdapter();
			int firstVisibleItem = getFirstVisiblePosition();
			selectedNote = (LocalIdeaBean) noteAdapter
					.getItem(firstVisibleItem);

			// If no label row is visible, labelHeight keeps the value from the last frame that
			// found one (-1 before any), and labelTop stays 0, so no shift is applied.
			for (int i = 0; i < childCount; i++)
			{
				View child = this.getChildAt(i);
				if (child.getTag() instanceof CloudNoteAdapter.LabelViewHolder)
				{
					labelChild = child;
					labelHeight = child.getMeasuredHeight();
					break;
				}
			}

			labelLeft = this.getLeft() + this.getLeftPaddingOffset();
			labelTop2 = this.getTop() + this.getTopPaddingOffset();
			labelRight = this.getRight() - this.getRightPaddingOffset();
			labelBottom = labelTop2 + labelHeight;

			labelOffset = 0;
			labelTop = 0;
			// 得到第一个分组实例的顶部坐标
			if (labelChild != null)
			{
				labelTop = labelChild.getTop();
			}

			// 当分组实例的高度在一定范围是改变自己的位置模拟下推
			if (labelTop > 0 && labelTop < labelHeight)
			{
				// A 60 px header with the next label at top 20 gives an offset of -40, moving the
				// header up so it ends where that label begins.
				labelOffset = labelTop - labelHeight;
			}

			// 绘制顶部分组实例
			if (selectedNote != null)
			{
				labelText.setText(Util.getyyyy_MM_dd(selectedNote.style));
			}

			// At position 0 with its label still below the top edge, the real label row is on
			// screen, so no overlay is drawn.
			if (firstVisibleItem == 0 && labelTop > 0)
			{
				return;
			}
			// View.draw paints at the canvas origin, so this layout only fixes the header's size;
			// the translate supplies the vertical push.
			labelView.measure((labelRight - labelLeft), labelHeight);
			labelView.layout(labelLeft, labelTop2, labelRight, labelBottom);
			canvas.save();
			canvas.translate(0, labelOffset);
			labelView.draw(canvas);
			canvas.restore();

		} catch (Exception e)
		{
			LOG.e(e);
		}

	}
}
