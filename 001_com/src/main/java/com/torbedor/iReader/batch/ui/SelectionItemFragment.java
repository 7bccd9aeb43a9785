/*
 * Builds its ListView in code instead of from a layout and backs it with a DownloadAdapter over
 * the chapter list from the arguments. With no arguments, or no list in them, it shows an empty
 * list.
 */
package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.batch.adapter.DownloadAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the chapter selection: a list of the chapters in its "chapterList" argument. A tap
 * checks a row; the rows tell the selection screen by broadcast. On the page of all chapters
 * ("index" 0) the list starts at "selectionPosition".
 */
public class SelectionItemFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setDivider(null);
        Bundle args = getArguments();
        // A missing Bundle or key gives null here, which becomes an empty list below instead of a
        // crash.
        List<DownloadData> chapters = args == null ? null : (List<DownloadData>) args.getSerializable("chapterList");
        listView.setAdapter(new DownloadAdapter<DownloadData>(inflater.getContext(),
                chapters == null ? new ArrayList<DownloadData>() : chapters));
        // Only page 0 scrolls: setSelection jumps to the chapter the screen was opened at, so
        // selectionPosition 42 brings row 42 to the top. Other pages start at their first row.
        // Missing keys read as 0, so arguments without "index" count as page 0.
        if (args != null && args.getInt("index") == 0) {
            listView.setSelection(args.getInt("selectionPosition"));
        }
        return listView;
    }
}
