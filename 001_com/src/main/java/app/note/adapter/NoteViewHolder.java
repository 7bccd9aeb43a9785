/*
 * Base for the note list's holders: the constructor stores the context and the row view and then
 * calls the initViews hook, so subclasses find their views before their own constructor bodies and
 * field initializers run. bind records the position that click handlers later report to the
 * PageListener set through setListener.
 */
package app.note.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.util.Predicate;

import app.listener.PageListener;

/**
 * Base view holder for the note list.
 */

public class NoteViewHolder<T> extends RecyclerView.ViewHolder {

    protected View rootView;
    protected int position;
    protected PageListener listener;
    protected Context context;

    public NoteViewHolder(Context context, View inflaterView) {
        super(inflaterView);
        this.context = context;
        this.rootView = inflaterView;
        initViews(inflaterView);
        if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
            System.out.println(Predicate.class);
        }
    }

    public void bind(T data, int position) {
        this.position = position;
    }

    protected void initViews(View inflaterView) {
    }

    public void setListener(PageListener l) {
        this.listener = l;
    }

    public void release() {
    }

    protected void applyTheme() {
    }
}
