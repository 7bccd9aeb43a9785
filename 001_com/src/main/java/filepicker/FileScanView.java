/*
 * Builds a list of file-type filters and reports the extensions of a tapped row to a
 * PathsListener. The constructor inflates the layout and finds the list, then builds the filter
 * rows, which also registers the click handler. FilterAdapter renders each row's label. The first
 * row covers a whole group of types; each later row covers one type, except that EBK variants
 * share a row.
 */
package filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

import app.browser.ExtensionFilter;
import app.browser.PathsListener;

import java.util.ArrayList;

public class FileScanView {
    private boolean ebookMode;
    private Context context;
    private ListView listView;
    private LayoutInflater inflater;
    private FilterAdapter adapter;
    private View rootView;
    private PathsListener listener;

    /**
     * One filter row: label is what the row shows, and extensions is what a tap sends to the
     * listener.
     */
    class FileFilter2 {
        String label;
        String[] extensions;
    }

    class FilterAdapter extends BaseAdapter {

        private ArrayList<FileFilter2> items;

        public FilterAdapter(ArrayList<FileFilter2> list) {
            this.items = list;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup holder;
            // A new view is tagged with itself at the end of this method, so a recycled view's tag
            // gives back the same group.
            if (convertView == null) {
                holder = (ViewGroup) inflater.inflate(R.layout.pop_check_item, null);
                convertView = holder;
            } else {
                holder = (ViewGroup) convertView.getTag();
            }
            TextView tv = (TextView) convertView.findViewById(R.id.item_name);
            FileFilter2 ff = (FileFilter2) getItem(position);
            if (ff != null) {
                tv.setText(ff.label);
            }
            convertView.setTag(holder);
            return convertView;
        }

    }

    @SuppressLint("InflateParams")
    public FileScanView(Context context, boolean ebookMode) {
        this.ebookMode = ebookMode;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.file_scan, null);

        listView = (ListView) rootView.findViewById(R.id.file_checked_list);

        // buildFilterList sets the click listener on listView, so listView must already be found
        // before this call.
        adapter = new FilterAdapter(buildFilterList());
        listView.setAdapter(adapter);
    }

    public View getRootView() {
        return rootView;
    }

    private ArrayList<FileFilter2> buildFilterList() {
        ArrayList<FileFilter2> list = new ArrayList<FileFilter2>();
        FileFilter2 all = new FileFilter2();
        all.label = APP.getString(R.string.all);
        String[] types = null;
        // With ebookMode set, both the per-type rows and the all row take imageTypes. Otherwise
        // the per-type rows come from bookTypes while the all row sends documentTypes.
        if (this.ebookMode) {
            types = ExtensionFilter.imageTypes;
            all.extensions = ExtensionFilter.imageTypes;
        } else {
            types = ExtensionFilter.bookTypes;
            all.extensions = ExtensionFilter.documentTypes;
        }
        list.add(all);
        // A null type array leaves only the all row.
        int size = types == null ? 0 : types.length;
        for (int i = 0; i < size; i++) {
            String type = types[i];
            FileFilter2 ft = new FileFilter2();
            // The match ignores case: 'ebk3' gives a row labelled EBK that sends {EBK2, EBK3},
            // while 'txt' gives a row labelled txt that sends {txt}. Each matching entry adds its
            // own EBK row.
            if (type.toUpperCase().indexOf("EBK") >= 0) {
                ft.label = "EBK";
                ft.extensions = new String[]{"EBK2", "EBK3"};
            } else {
                ft.extensions = new String[]{type};
                ft.label = type;
            }
            list.add(ft);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the all row, so tapping it sends the whole group array; taps
                // before setCallback are dropped.
                FileFilter2 ft = (FileFilter2) adapter.getItem(position);
                if (listener != null && ft != null) {
                    listener.onPathsSelected(ft.extensions);
                }
            }
        });
        return list;
    }

    /**
     * The click handler reads this field at tap time, so it may be set or replaced after
     * construction.
     */
    public void setCallback(PathsListener listener) {
        this.listener = listener;
    }
}
