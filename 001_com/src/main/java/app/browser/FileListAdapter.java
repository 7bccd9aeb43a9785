/*
 * Backs a list view with a flat list of FileItem, where label items act as section headers placed
 * before the files of their group. Non-label rows get a layout here only when viewMode is 1; in
 * other modes getView returns the recycled view, and subclasses supply their own layout. Selection
 * lives in each item's mSelected flag, while selectedCount is a separate running tally kept by
 * clicks, removals and clears. Each change to the tally posts message 808 to the handler, with
 * viewMode in obj and the count in arg1. The list is held by reference, so removeItem, addItem and
 * removeLabels change the caller's list itself.
 */
package app.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
    protected Context                 context   = null;
    protected LayoutInflater          inflater  = null;
    protected ArrayList<FileItem>     items;
    /**
     * The default of 2 is always replaced by the constructor argument.
     */
    private   int                     viewMode  = 2;
    protected Handler                 handler;
    /**
     * Kept up to date step by step and never recomputed from the items, so it is only as right as
     * the calls that adjust it.
     */
    private   int                     selectedCount;

    public FileListAdapter(Context cxt, Handler handler, ArrayList<FileItem> itemArray, int viewMode) {
        items = itemArray;
        this.viewMode = viewMode;
        context = cxt;
        this.handler = handler;
        // The inflater is fetched here, so cxt must not be null.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<FileItem> itemArray) {
        items = itemArray;
        notifyDataSetChanged();
    }

    public ArrayList<FileItem> getItems() {
        return items;
    }

    public void subtractSelected(int value) {
        // Clamped at zero: a count of 3 minus 5 gives -2, which is stored as 0.
        selectedCount = selectedCount - value;
        selectedCount = selectedCount <= 0 ? 0 : selectedCount;
        notifySelectionChanged();
    }

    /**
     * The item must be in the list; otherwise indexOf returns -1 and removing index -1 throws.
     */
    public void removeItem(FileItem item) {
        if (items == null || items.size() <= 0) {
            return;
        }
        removeItemAndLabel(item);
        if (item.mSelected) {
            // Unlike subtractSelected, this decrement is not clamped at zero.
            selectedCount--;
            notifySelectionChanged();
        }
        notifyDataSetChanged();
    }

    /**
     *
     * @return 未导入的文件数，标签和文件夹不计算
     */
    public int countFiles() {
        if (items == null) {
            return 0;
        }
        int ret = 0;
        for (int i = 0, count = items.size(); i < count; i++) {
            FileItem item = items.get(i);
            if (item.isLabel() || item.isDirectory() || item.mImport) {
                continue;
            }
            ret++;
        }
        return ret;
    }

    // 删除条目，避免留下空的label
    private void removeItemAndLabel(FileItem item) {
        // Example with [L1, a, L2, b]: removing b, which is last and follows label L2, leaves [L1,
        // a], and removing a, which sits between two labels, leaves [L2, b].
        int targetPos = items.indexOf(item);
        int count = items.size();
        // item是数组的最后一条，前面为label，删除label
        if (targetPos == count - 1) {
            int index = targetPos - 1;
            if (index >= 0) {
                if (items.get(index).isLabel()) {
                    // The higher index is removed first so the label's lower index still points at
                    // the label.
                    items.remove(targetPos);
                    items.remove(index);
                } else {
                    items.remove(targetPos);
                }
            } else {
                items.remove(targetPos);
            }
        } else {
            int index = targetPos - 1;
            int next = targetPos + 1;
            if (index >= 0 && next <= items.size() - 1) {
                FileItem beforeItem = items.get(index);
                FileItem nextItem = items.get(next);
                // Only when both neighbours are labels is the item the sole member of its group,
                // so its label goes with it; a following file keeps the label in use.
                if (beforeItem.isLabel() && nextItem.isLabel()) {
                    items.remove(targetPos);
                    items.remove(index);
                } else {
                    items.remove(targetPos);
                }
            } else {
                items.remove(targetPos);
            }
        }
    }

    public void updateFilePath(FileItem item, String path) {
        if (items == null || items.size() <= 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            // Items are matched by full path, and the path is then set on the argument item, not
            // on the matched list element. The loop only decides whether that update happens.
            if (item.getFullPath().equals(items.get(i).getFullPath())) {
                File f = new File(path);
                item.setFile(f, null);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the view after adding.
     */
    public void addItem(FileItem item) {
        if (items == null) {
            items = new ArrayList<FileItem>();
        }
        items.add(item);
    }

    @Override
    public int getCount() {
        if (items != null && items.size() > 0) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items == null) {
            return null;
        }
        // A negative position is not caught here and makes get throw.
        if (position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever items are removed or labels are stripped.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (items == null || items.size() <= 0 || position >= items.size()) {
            return convertView;
        }
        FileItem item_p = items.get(position);
        if (item_p.isLabel()) {
            return createLabelView(position, convertView, parent);
        }
        if (viewMode == 1) {
            return createFileView(position, convertView, parent);
        }
        return convertView;
    }

    /**
     * Walks backward from the item's own position, so a label passed in returns itself. An item
     * that is not in the list, or that has no label before it, returns null.
     */
    public FileItem findLabelOf(FileItem item) {
        if (items == null) {
            return null;
        }
        int position = items.indexOf(item);
        while (position >= 0) {
            FileItem label = items.get(position);
            if (label.isLabel()) {
                return label;
            }
            position--;
        }
        return null;
    }

    private void notifySelectionChanged() {
        if (handler == null) return;

        Message msg = new Message();
        msg.what = 808;
        msg.obj = viewMode;
        msg.arg1 = selectedCount;
        handler.sendMessage(msg);
    }

    public void clearSelection() {
        // Every item is unchecked and the tally reset; notifyDataSetInvalidated is used here where
        // other methods use notifyDataSetChanged.
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            for (int i = 0, count = items.size(); i < count; i++) {
                FileItem item_p = items.get(i);
                if (item_p.mSelected) {
                    item_p.mSelected = false;
                }
            }
        }

        notifySelectionChanged();
        notifyDataSetInvalidated();
    }

    // 取消第一个路径不同的已选条目
    public void clearSelectionExcept(String fullPath) {
        // The tally is set to 0 without posting a message, even though the item at fullPath may
        // stay selected.
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            for (int i = 0, count = items.size(); i < count; i++) {
                FileItem item_p = items.get(i);
                if (!item_p.getFullPath().equals(fullPath) && item_p.mSelected) {
                    item_p.mSelected = false;
                    break;
                }
            }
        }
    }

    public void removeLabels() {
        if (items == null) {
            return;
        }
        // The index advances only when nothing is removed, so runs of consecutive labels are all
        // stripped.
        for (int i = 0; items != null && i < items.size(); ) {
            FileItem item_p = items.get(i);
            if (item_p.isLabel()) {
                items.remove(i);
                continue;
            }
            i++;
            continue;
        }
    }

    @SuppressLint("InflateParams")
    protected View createFileView(int position, View convertView, ViewGroup parent) {
        FileItem item = (FileItem) getItem(position);
        // Any exception while inflating or binding is logged, and the view is returned as it
        // stands, possibly null.
        try {
            // A recycled label view lacks the selectBox id, so it is replaced by a freshly
            // inflated file row.
            if (convertView == null || (convertView.findViewById(R.id.selectBox) == null)) {
                convertView = inflater.inflate(R.layout.file_browser_edititem, null);
            }
            bindFileView(position, convertView, item);
            convertView.setTag(item);
        } catch (Exception e) {
            LOG.e(e);
        }

        return convertView;
    }

    private void bindFileView(int position, View container, final FileItem item) {
        ImageView imageView = (ImageView) container.findViewById(com.torbedor.ad.R.id.icon);
        TextView info = (TextView) container.findViewById(R.id.item_size);
        CheckBox checkbox = (CheckBox) container.findViewById(R.id.selectBox);
        TextView text = (TextView) container.findViewById(com.torbedor.ad.R.id.text);
        TextView tvType = (TextView) container.findViewById(R.id.item_type);
        View tvInclude = container.findViewById(R.id.tvinclude);
        // Files already imported show the include marker in place of the checkbox; items that
        // cannot be imported hide the checkbox, the type and the marker.
        if (viewMode == 1) {
            if (item.canImport()) {
                tvType.setVisibility(View.VISIBLE);
                checkbox.setChecked(item.mSelected);
                tvType.setText(item.mStrType.toLowerCase());

                if (item.mImport) {
                    tvInclude.setVisibility(View.VISIBLE);
                    checkbox.setVisibility(View.INVISIBLE);
                } else {
                    tvInclude.setVisibility(View.INVISIBLE);
                    checkbox.setVisibility(View.VISIBLE);
                }
            } else {
                tvInclude.setVisibility(View.INVISIBLE);
                tvType.setVisibility(View.GONE);
                checkbox.setVisibility(View.INVISIBLE);
            }
        }
        // id stays 0 for book types 4 and 6; any type not listed falls back to the txt icon.
        int id = 0;
        switch (item.mBookType) {
            case 5:
                id = R.drawable.file_type_epub;
                break;
            case 8:
            case 9:
                id = R.drawable.file_type_ebk;
                break;
            case 2:
                id = R.drawable.file_type_umd;
                break;
            case 3:
                id = R.drawable.file_type_chm;
                break;
            case 12:
                id = R.drawable.file_type_pdf;
                break;
            case 16:
                id = R.drawable.file_type_wps;
                break;
            case 14:
                id = R.drawable.file_type_doc;
                break;
            case 15:
                id = R.drawable.file_type_docx;
                break;
            case 17:
                id = R.drawable.file_type_xls;
                break;
            case 18:
                id = R.drawable.file_type_xlsx;
                break;
            case 19:
                id = R.drawable.file_type_et;
                break;
            case 20:
                id = R.drawable.file_type_ppt;
                break;
            case 21:
                id = R.drawable.file_type_pptx;
                break;
            case 22:
                id = R.drawable.file_type_dps;
                break;
            case 4:
            case 6:
                break;
            default:
                id = R.drawable.file_type_txt;
                break;
        }
        imageView.setImageResource(id);
        text.setText(item.mFileName);
        if (checkbox != null) {
            // Only mSelected and the tally are changed here; the checkbox shows its own checked
            // state.
            checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    item.mSelected = !item.mSelected;
                    if (item.mSelected) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    notifySelectionChanged();
                }
            });
        }
    }

    /**
     * 分组标签视图
     */
    @SuppressLint("InflateParams")
    protected View createLabelView(int position, View convertView, ViewGroup parent) {
        // Returns null for an out-of-range position instead of a view.
        if (position >= getCount() || position < 0) {
            return null;
        }
        FileItem item = (FileItem) getItem(position);

        if (convertView == null || (convertView.findViewById(R.id.file_list_label_text) == null)) {
            convertView = inflater.inflate(R.layout.file_browser_label_layout, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.file_list_label_text);
        textView.setText(item.mFileName);

        convertView.setTag(item);
        return convertView;
    }
}
