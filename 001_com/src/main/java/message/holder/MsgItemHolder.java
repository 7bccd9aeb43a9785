/*
 * Generic base for the message list holders. It keeps the item view and the presenter in protected
 * fields for subclasses and gives them empty hooks to override. The constructor stores both
 * references and then calls setupView.
 */
package message.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.message.data.BaseHolderBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.List;

public class MsgItemHolder<V extends View, P extends BasePresenter, T extends BaseHolderBean> extends
		RecyclerView.ViewHolder {

	protected V view;
	protected P presenter;

	public MsgItemHolder(V v, P p) {
		super(v);
		this.view = v;
		this.presenter = p;
		// setupView runs inside the base constructor. An override therefore runs before the
		// subclass's own field initializers and constructor body.
		setupView(v);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public void setupView(V v) {
	}

	/**
	 * Empty by default. Subclasses fill the view from t here, and they call super.bind first.
	 */
	public void bind(T t, int position) {
	}

	public void reset() {

	}
	
	/**
	 * Empty by default. It is meant for partial updates with payloads; a subclass that does not
	 * override it ignores them.
	 */
	public void bindPayloads(T t, int position, List<Object> payloads) {
		
	}

}
