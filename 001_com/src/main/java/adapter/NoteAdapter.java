/*
 * Feeds a RecyclerView of notes whose rows are built by different holder classes, chosen from each
 * item's UI type. getItemViewType reads the type from the item. onCreateViewHolder maps that type
 * to a holder wired to the panel host and the current page listener. onBindViewHolder then passes
 * the item and its position to that holder. The list is held by reference, so setItems shares the
 * caller's list and the mutators change it in place without notifying the RecyclerView.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.Note;
import app.listener.PageListener;
import app.note.adapter.LocalNoteHolder;
import app.note.adapter.NoteViewHolder;
import app.note.adapter.WonderfulNoteHolder;
import app.note.adapter.WonderfulSwitchHolder;

import java.util.LinkedList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * UI type codes returned by IdeaItem.getUIType and switched on in createHolder. TYPE_NONE is
	 * also returned for positions past the end of the list.
	 */
	public static final int TYPE_NONE = -1;
	public static final int TYPE_NOTE = 2;
	public static final int TYPE_DRAW = 3;
	public static final int TYPE_IMAGE = 4;
	public static final int TYPE_LINK = 5;
	public static final int TYPE_OTHER = 6;
	private Context context;
	private ChapterNotesPanel host;
	private List<IdeaItem> items;
	private PageListener listener;

	public NoteAdapter(Context context, ChapterNotesPanel host) {
		this.context = context;
		this.host = host;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(viewType);
	}

	/**
	 * NOTE and DRAW share LocalNoteHolder. Any other type, including TYPE_IMAGE and TYPE_NONE,
	 * yields an empty placeholder holder.
	 */
	private RecyclerView.ViewHolder createHolder(int uiType) {
		NoteViewHolder<IdeaItem> holder = null;
		switch (uiType) {
		case TYPE_NOTE:
		case TYPE_DRAW:
			holder = new LocalNoteHolder(context, host);
			break;
		case TYPE_LINK:
			holder = new WonderfulNoteHolder(context, host);
			break;
		case TYPE_OTHER:
			holder = new WonderfulSwitchHolder(context, host);
			break;
		default:
			// onBindViewHolder skips this holder because it is not a NoteViewHolder, so the row
			// stays blank.
			return new RecyclerView.ViewHolder(new View(context)) {};
		}
		// The listener is read when the holder is created, so a listener set later reaches only
		// holders created after that.
		if (holder != null) {
			holder.setListener(listener);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		// These checks keep binding from failing when no list is set or the list has shrunk; such
		// rows are left unchanged.
		if (holder instanceof NoteViewHolder && this.items != null) {
			if (pos < this.items.size()) {
				((NoteViewHolder) holder).bind(this.items.get(pos), pos);
			}
		}
	}

	@Override
	public int getItemCount() {
		return (this.items == null) ? 0 : this.items.size();
	}

	@Override
	public int getItemViewType(int pos) {
		if (this.items != null && pos < this.items.size()) {
			return this.items.get(pos).getUIType();
		}
		return TYPE_NONE;
	}

	public void setItems(List<IdeaItem> items) {
		this.items = items;
	}

	/**
	 * Adds Note elements to a list of IdeaItem, which compiles only if Note is an IdeaItem. Does
	 * nothing until setItems has supplied a list.
	 */
	public void addItems(LinkedList<Note> items) {
		if (this.items != null)
			this.items.addAll(items);
	}

	public void removeItem(IdeaItem item) {
		if (this.items != null)
			this.items.remove(item);
	}

	public void removeItems(List<IdeaItem> items) {
		if (this.items != null)
			this.items.removeAll(items);
	}

	public void clearItems() {
		if (this.items != null)
			this.items.clear();
	}

	/**
	 * Unlike the bounds checks above, an index out of range here throws IndexOutOfBoundsException
	 * from the list.
	 */
	public IdeaItem getItem(int index) {
		return (this.items == null) ? null : this.items.get(index);
	}

	public List<IdeaItem> getItems() {
		return this.items;
	}

	/**
	 * Takes effect only for holders created after this call.
	 */
	public void setListener(PageListener listener) {
		this.listener = listener;
	}

}
