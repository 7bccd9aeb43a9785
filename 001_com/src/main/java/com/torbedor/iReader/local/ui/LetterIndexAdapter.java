/*
 * Supplies the cells of a section index grid: a folder entry, the letters A to Z and #. Each cell
 * asks the linked FileListAdapter whether a label row with that title exists and styles itself to
 * match. setFileAdapter must be called first; without it every lookup returns -1.
 */
package com.torbedor.iReader.local.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.Util;

import app.browser.FileListAdapter;

import java.util.ArrayList;

public class LetterIndexAdapter extends BaseAdapter {
    private static final String[] sectionLabels = {"文件夹", "A", "B",
            "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private Context context;
    private FileListAdapter fileAdapter;

    public LetterIndexAdapter(Context context) {
        this.context = context;
    }


    public int getCount() {
        return sectionLabels.length;
    }

    public Object getItem(int idx) {
        return sectionLabels[idx];
    }


    public long getItemId(int id) {
        return id;
    }

    public View getView(int position, View viewTo, ViewGroup viewParent) {
        TextView text;
        View view;
        // A new cell is a bare TextView; a recycled one finds its TextView in the tag set at the
        // end of this method.
        if (viewTo == null) {
            text = new TextView(context);
            view = text;
        } else {
            text = (TextView) viewTo.getTag();
            view = viewTo;
        }

        String label = sectionLabels[position];
        // The folder entry is longer than a single letter, so it gets a smaller text size.
        if (label.equals(sectionLabels[0])) {
            text.setTextSize(15);
        } else {
            text.setTextSize(25);
        }
        text.setText(label);
        text.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.local_fast_item_s);
        text.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));

        int ret = findLabelPosition(label);
        // Sections present in the file list get white text; missing ones get the disabled
        // background.
        if (ret >= 0) {
            text.setClickable(false);
            text.setTextColor(APP.getResources().getColor(R.color.white));
        } else {
            view.setClickable(true);
            view.setBackgroundResource(R.color.color_dialog_fast_enabled_no);
        }
        text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        text.setHeight(Util.dipToPixel(context, 60));
        text.setWidth(Util.dipToPixel(context, 50));
        view.setTag(text);
        return view;
    }


    /**
     * Returns the index of the first label row whose title matches ignoring case, or -1 when no
     * adapter is set, it is empty or nothing matches; e.g. "a" finds a label titled "A".
     */
    public int findLabelPosition(String label) {/*查找此label下第一个位置*/
        int finded = -1;
        if (fileAdapter == null || fileAdapter.getCount() <= 0) return finded;

        ArrayList<FileItem> list = fileAdapter.getItems();
        for (int i = 0; i < list.size(); i++) {
            FileItem item = list.get(i);
            if (item != null && item.mTitle != null) {
                if (item.mTitle.equalsIgnoreCase(label) && item.isLabel()) {
                    finded = i;
                    break;
                }
            }
        }
        return finded;
    }

    public void setFileAdapter(FileListAdapter fileAdapter) {
        this.fileAdapter = fileAdapter;
    }


}
