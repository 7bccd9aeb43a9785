/*
 * Supplies the list row that separates groups of messages. The row is a plain full-width View, 8dp
 * tall, with a fixed background color. It is built once in the constructor. The class does not
 * override bind, so binding uses the base class's empty bind and never changes this row.
 */
package message.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

public class DividerHolder extends MsgItemHolder<View, MessagePresenter, MsgItemData> {
	
	public DividerHolder(Context context, BasePresenter p) {
		super(createDividerView(context), (MessagePresenter) p);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	/**
	 * Builds the row with RecyclerView.LayoutParams so the list can size it directly. The height
	 * is converted from dp to pixels, so the gap keeps the same physical size across screen
	 * densities.
	 */
	private static View createDividerView(Context context) {
		View view = new View(context);
		view.setBackgroundColor(0xfff5f5f5);
		view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Util.dipToPixel2(8)));
		return view;
	}

}
