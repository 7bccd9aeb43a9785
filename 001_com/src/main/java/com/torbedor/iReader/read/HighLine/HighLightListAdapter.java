/*
 * Adapts a list of highlights to list rows that show the highlighted text and its note, under a
 * fixed label. A null list counts as empty, so after clear the list shows no rows. removeItem
 * edits the same list object that was passed to the constructor, because the adapter keeps that
 * reference.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;

import java.util.ArrayList;

public class HighLightListAdapter extends HighLightBaseAdapter {
    private ArrayList<BookHighLight> highLights;

    public HighLightListAdapter(Context context, ArrayList<BookHighLight> hls) {
        type = 3;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        highLights = hls;
    }

    @Override
    public int getCount() {
        return highLights == null ? 0 : highLights.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null, and getView then leaves the row's previous
        // text in place.
        if (highLights != null && highLights.size() > position) {
            return highLights.get(position);
        }
        return null;
    }

    @Override
    public void removeItem(Object hl) {
        highLights.remove(hl);
    }

    @Override
    public void clear() {
        highLights = null;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HighLightHolder holder;
        // A row is inflated and its views are looked up only when it is not recycled. A recycled
        // row gets its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_read_high_lighter_item, null);
            TextView contentView = (TextView) convertView.findViewById(R.id.item_content_id);
            TextView noteView = (TextView) convertView.findViewById(R.id.read_note);
            TextView bzView = (TextView) convertView.findViewById(R.id.item_content_p_id);
            // The label is the same on every row, so it is set once at inflation and its view is
            // not kept in the holder.
            bzView.setText(convertView.getResources().getString(R.string.read_bz) + " :");
            holder = new HighLightHolder();
            holder.contentView = contentView;
            holder.noteView = noteView;
        } else {
            holder = (HighLightHolder) convertView.getTag();
        }
        BookHighLight item = (BookHighLight) getItem(position);
        if (item != null) {
            // Both text views are set on every bind, so a recycled row does not keep another
            // highlight's summary or remark.
            holder.contentView.setText(item.summary);
            holder.noteView.setText(item.remark);
        }
        // The holder is stored on every call so that the next recycle of this row finds it.
        convertView.setTag(holder);
        return convertView;
    }

    class HighLightHolder {
        TextView contentView;
        TextView noteView;
    }
}
