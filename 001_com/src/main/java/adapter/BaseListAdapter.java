/*
 * Backs an Android list view with an internal list that callers fill through the constructor or
 * setItems. It answers the view's count and item requests from that list and uses each position as
 * the row id. Subclasses supply getView, building and tinting rows with the shared inflater and
 * the color field. getItems returns the adapter's own live list, not a copy.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {
    protected List               items    = new ArrayList();
    protected LayoutInflater     inflater;
    protected int                color;

    /**
     * A null list leaves items empty. Otherwise the elements are copied into the adapter's own
     * list, so later adds or removes on items2 do not reach the adapter.
     */
    public BaseListAdapter(List items2, int color) {
        if (items2 != null) {
            items.clear();
            items.addAll(items2);
        }
        inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.color = color;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public List getItems() {
        return items;
    }

    /**
     * Null is ignored, so passing null keeps the current rows instead of clearing them; clearItems
     * empties the list. None of these mutators call notifyDataSetChanged, so the caller must
     * refresh the view.
     */
    public void setItems(List items2) {
        if (items2 != null) {
            items.clear();
            items.addAll(items2);
        }
    }

    public boolean removeItem(Object target) {
        return items.remove(target);
    }

    public void clearItems() {
        if (items != null)
            items.clear();
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return (items == null) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever items are added or removed.
        return position;
    }

}
