/*
 * Feeds a RecyclerView of notebook pages from a list the caller supplies with setNotes.
 * onCreateViewHolder inflates notebook_item into a NotePageViewHolder that also receives the
 * presenter. onBindViewHolder hands the page and its position to that holder. The list is held by
 * reference, and nothing here notifies the view when it changes.
 */
package notebook;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.ui.presenter.NotebookPresenter;
import app.note.adapter2.NotePageViewHolder;

import java.util.List;

public class NotebookAdapter extends RecyclerView.Adapter {
	private Context context;
	private NotebookPresenter presenter;
	private List<NotePage> notes;

	public NotebookAdapter(Context context, NotebookPresenter presenter) {
		this.context = context;
		this.presenter = presenter;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public void setNotes(List<NotePage> notes) {
		this.notes = notes;
	}

	/**
	 * Inflates against the parent with attachToRoot false, so the layout params come from the
	 * RecyclerView while the RecyclerView attaches the view itself. viewType is ignored because
	 * every row uses one layout.
	 */
	public NotePageViewHolder createHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.notebook_item, parent, false);
		return new NotePageViewHolder(view, presenter);
	}

	public void bindItem(NotePageViewHolder holder, int position) {
		if (holder != null && notes != null) {
			if (position < notes.size()) {
				holder.bind(notes.get(position), position);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only creates NotePageViewHolder instances.
		// bindItem then skips positions past the end of the list.
		bindItem((NotePageViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return (notes == null) ? 0 : notes.size();
	}

}
