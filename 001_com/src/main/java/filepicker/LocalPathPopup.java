/*
 * Shows a popup list of storage locations and passes the tapped PathItem to an
 * OnPathSelectedListener. pathItems is the one list shared by PathAdapter, the add and remove
 * methods and the accessors. Changes appear only after the adapter is notified, which refresh and
 * both remove methods do. loadItems puts the SD card, the library or cover folder and, when valid,
 * a saved user path ahead of any supplied items, with imageMode choosing the cover folder and the
 * image-path setting. Root rows get an SD icon and a single indent, others a folder icon and a
 * double indent.
 */
package filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.view.widget.base.BasePopupWindow;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class LocalPathPopup extends BasePopupWindow {
    private ListView listView;
    private PathAdapter adapter;
    private LinkedList<PathItem> pathItems;
    private OnPathSelectedListener listener;
    private int selectedIndex;
    private Context context;

    private boolean imageMode;

    class PathViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * The caller's list is used directly, not copied, so additions and removals here change it
     * too.
     */
    public LocalPathPopup(View view, LinkedList<PathItem> items, Context context, boolean isLocalImage) {
        super(view);
        this.context = context;
        this.pathItems = items;
        this.imageMode = isLocalImage;
        this.bindViews(view);
    }

    /**
     * Each call prepends a fresh set of root entries, so a second call adds them again.
     */
    public void loadItems() {
        if (pathItems == null) {
            pathItems = new LinkedList<PathItem>();
        }

        String myPath;
        if (imageMode) {
            myPath = SPHelper.getInstance().getString("localSettingImagePath", "");
        } else {
            myPath = SPHelper.getInstance().getString("localSettingPath", "");
        }
        File nMyFile = new File(myPath);
        // A setting that is unset, or that names a path that no longer exists, is reset to empty
        // and gets no row.
        if (!myPath.equals("") && nMyFile.exists()) {
            PathItem myPathItem = new PathItem();
            myPathItem.isRoot = true;
            myPathItem.title = APP.getResources().getString(R.string.file_my_path);
            myPathItem.type = 0;
            myPathItem.path = myPath;
            // Although it is inserted at the head first, this entry ends up third: [SD card,
            // library or cover, my path, supplied items...].
            pathItems.add(0, myPathItem);
        } else {
            if (imageMode) {
                SPHelper.getInstance().setString("localSettingImagePath", "");
            } else {
                SPHelper.getInstance().setString("localSettingPath", "");
            }
        }
        PathItem sdCardItem = new PathItem();
        sdCardItem.isRoot = true;
        sdCardItem.title = APP.getString(R.string.storege_card_none);
        sdCardItem.type = 0;
        // The SD card row's path comes from StorageUtil and is added without an existence check.
        sdCardItem.path = StorageUtil.getSdCardPath();

        PathItem libraryItem = new PathItem();
        libraryItem.type = 0;
        libraryItem.isRoot = true;
        //区分本地图片
        if (imageMode) {
            libraryItem.title = APP.getResources().getString(R.string.file_my_cover);
            libraryItem.path = PATH.getCoverDir();
        } else {
            libraryItem.title = APP.getResources().getString(R.string.file_my_library);
            libraryItem.path = PATH.getBookDir();
        }

        // sdCardItem is inserted after libraryItem so that it ends up first.
        pathItems.add(0, libraryItem);
        pathItems.add(0, sdCardItem);

        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * These constructors only bind views; pathItems stays null until loadItems or addItem creates
     * it.
     */
    public LocalPathPopup(View view, int width, int height) {
        super(view, width, height);
        this.bindViews(view);
    }

    public LocalPathPopup(View view, int width, int height, boolean focusable) {
        super(view, width, height, focusable);
        this.bindViews(view);
    }

    /**
     * Taps are handled only once this has run, because the item-click handler is registered here
     * rather than in bindViews.
     */
    public void setListener(OnPathSelectedListener listener) {
        this.listener = listener;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PathItem item = (PathItem) adapter.getItem(position);
                LocalPathPopup.this.listener.onItemSelected(item);
            }
        });
    }

    @Override
    public void bindViews(View view) {
        this.setAnimationStyle(android.R.anim.fade_in);

        this.setBackgroundDrawable(new BitmapDrawable());

        listView = (ListView) view.findViewById(R.id.file_local_path_list_id);
        // Single choice with a transparent selector and a zero cache colour hint, so rows show no
        // highlight or tint when pressed or scrolled.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setSmoothScrollbarEnabled(true);
        listView.setFastScrollEnabled(true);

        listView.setCacheColorHint(0x00000000);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // PathAdapter reads pathItems through the outer instance, so it always shows whichever
        // list is current.
        adapter = new PathAdapter();
        listView.setAdapter(adapter);

    }

    @Override
    public void onOutsideTouch(View view, MotionEvent event) {

    }

    @Override
    public void onShown() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * A null list gives null, but an empty one makes getFirst throw NoSuchElementException.
     */
    public PathItem getFirstItem() {
        return pathItems == null ? null : pathItems.getFirst();
    }

    class PathAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pathItems == null ? 0 : pathItems.size();
        }

        @Override
        public Object getItem(int position) {
            return pathItems == null ? null : pathItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PathViewHolder holder = null;
            // Each bind sets label, icon and padding again, so a recycled row never keeps values
            // from its previous item.
            PathItem item = pathItems.get(position);
            if (convertView == null) {
                holder = new PathViewHolder();
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.file_path_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.path_item_img);
                holder.label = (TextView) convertView.findViewById(R.id.path_item_text);
            } else {
                holder = (PathViewHolder) convertView.getTag();
            }
            holder.label.setText(item.title);
            // Left padding is the icon's intrinsic width for roots and twice that for folders. A
            // 24 px icon gives 24 versus 48, which indents folders under their roots.
            if (item.isRoot) {
                holder.icon.setBackgroundResource(R.drawable.local_sd);
                convertView.setPadding(holder.icon.getBackground().getIntrinsicWidth(), 10, 10, 20);
            } else {
                holder.icon.setBackgroundResource(R.drawable.file_type_folder_little);
                convertView.setPadding(holder.icon.getBackground().getIntrinsicWidth() << 1, 10, 10, 20);
            }
            // Storing the holder lets a recycled view skip the findViewById lookups.
            convertView.setTag(holder);
            return convertView;
        }

    }

    /**
     * type is 0 for the entries loadItems builds; isRoot picks the icon and indent in PathAdapter.
     */
    public static class PathItem {
        public int type;
        public String title;
        public boolean isRoot;
        public String path;
    }


    /**
     * top true prepends and false appends; the list shows the change only after refresh.
     */
    public void addItem(PathItem item, boolean top) {
        if (pathItems == null) {
            pathItems = new LinkedList<PathItem>();
        }
        if (top) {
            pathItems.addFirst(item);
        } else {
            pathItems.addLast(item);
        }
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The scroll position is captured first and restored after the adapter is notified, so the
     * list does not jump back to the top.
     */
    public void removeItemByPath(String path) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        if (pathItems == null) {
            return;
        }
        Iterator<PathItem> it = pathItems.iterator();
        while (it.hasNext()) {
            PathItem item = it.next();
            // Only the first item with an equal path is removed. The break stops the iterator
            // before it sees the list change under it, which would throw
            // ConcurrentModificationException.
            if (item.path.equals(path)) {
                pathItems.remove(item);
                break;
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.setSelection(firstVisiblePosition);
        }
    }

    public void removeItem(PathItem item) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        if (pathItems == null) {
            return;
        }
        // PathItem does not override equals, so this matches only the same instance and removes
        // its first occurrence.
        if (pathItems.contains(item)) {
            pathItems.remove(item);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.setSelection(firstVisiblePosition);
        }
    }

    public void setSelectedIndex(int index) {
        // Negative indices are stored as their absolute value, so -3 becomes 3.
        this.selectedIndex = Math.abs(index);
    }

    public interface OnPathSelectedListener {
        void onItemSelected(PathItem item);
    }

    /**
     * Returns the last row's type, or 0 for a null list; an empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    public int getLastItemType() {
        return pathItems == null ? 0 : pathItems.get(pathItems.size() - 1).type;
    }
}
