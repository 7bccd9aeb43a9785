/*
 * Shows the index labels from a FastScrollAdapter in a grid inside a dialog that closes on an
 * outside touch, and passes each tap to the given item listener. The grid uses 7 columns in
 * landscape and 4 in portrait, and show() checks the orientation again each time the dialog is
 * shown. setItemAdapter only stores the adapter, so it must be called before the dialog is first
 * created, because onCreate is where the adapter is handed to the grid.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class LabelGridDialog extends Dialog {

    private GridView gridView;
    private Context context;
    private FastScrollAdapter itemAdapter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Holds a pixel value after the first constructor converts 5 dp. The themed constructor leaves
     * the raw value 5 and sets no item listener.
     */
    public int spacing = 5;

    public LabelGridDialog(Context context, AdapterView.OnItemClickListener itemClickListener) {
        super(context, R.style.labelDialog);
        this.context = context;
        this.itemClickListener = itemClickListener;
        spacing = Util.dipToPixel(getContext(), 5);
    }

    public LabelGridDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_grid_fast);
        gridView = (GridView) findViewById(R.id.gridview_label);
        gridView.setVerticalSpacing(spacing);
        gridView.setHorizontalSpacing(spacing);
        gridView.setGravity(Gravity.CENTER);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setAdapter(itemAdapter);
        updateColumns();
        setCanceledOnTouchOutside(true);
    }

    /**
     * Recomputing the columns before each showing picks up any rotation since the last time the
     * dialog was shown.
     */
    @Override
    public void show() {
        updateColumns();
        super.show();
    }

    public void updateColumns() {
        // Before onCreate the grid is null, so nothing happens. An orientation that is neither
        // landscape nor portrait keeps the current column count.
        if (gridView != null) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridView.setNumColumns(7);
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridView.setNumColumns(4);
            }
        }
    }

    public FastScrollAdapter getItemAdapter() {
        return itemAdapter;
    }

    public void setItemAdapter(FastScrollAdapter itemAdapter) {
        this.itemAdapter = itemAdapter;
    }
}
