/*
 * Feeds a list of Album entries to a list or grid view. Each cell shows the album name, an image
 * count and a cover fetched asynchronously through VolleyLoader. Cell sizes come from the static
 * getItemWidth and getItemHeight, which switch on the shared AlbumClickListener.mode. This adapter
 * sets that mode to 0 and GridAlbumAdapter sets it to 1, so whichever wrote it last decides sizes
 * for both. Each cell's layout carries its Album as a tag and an AlbumClickListener that acts on
 * the album when tapped.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

    private ArrayList<Album> albums;
    private LayoutInflater inflater;
    private Bitmap defaultBitmap;
    private Context context;
    /**
     * Static, so every construction overwrites it for all adapters; bindText compares album names
     * against it.
     */
    private static String rootFolderName;

    public AlbumAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = albums;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
        // Sets the shared sizing mode to the two-column layout before any getView runs, since
        // getItemWidth reads it.
        AlbumClickListener.mode = 0;
        // The label is the text after the last '/': a path ending in "DCIM/Camera" gives "Camera".
        // A path with no slash gives the whole string, as lastIndexOf returns -1 and -1 + 1 is 0.
        String cameraPath = StorageUtil.getCameraPath();
        // last path segment, shown as the root directory label
        rootFolderName = cameraPath.substring(cameraPath.lastIndexOf('/') + 1, cameraPath.length());
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no views are requested.
        return this.albums != null ? this.albums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is inflated only when no recycled view is offered; its child views are cached
        // in a ViewHolder stored as the view's tag so later binds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item, parent, false);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.image = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);
            holder.title = (TextView) convertView.findViewById(R.id.upload_icon_item_text);
            holder.subtitle = (TextView) convertView.findViewById(R.id.upload_icon_item_text2);
            // Cells are square, getItemWidth on each side, and the size is fixed at inflation, so
            // a recycled view keeps the size from the mode in force when it was created.
            convertView.setLayoutParams(new AbsListView.LayoutParams(getItemWidth(), getItemWidth()));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindItem(holder, albums.get(position), position);
        return convertView;
    }

    private void bindItem(ViewHolder holder, Album album, int position) {
        // Storing the adapter position on the album lets AlbumClickListener copy it into
        // UploadIconHelper.uploadStatus.
        album.mPosition = position;
        holder.layout.setTag(album);
        // The listener reads the album back from the layout's tag, so the tag set above must be in
        // place before a click arrives.
        holder.layout.setOnClickListener(new AlbumClickListener());
        bindText(holder, album);
        loadCover(holder, album);
    }

    @SuppressLint("SetTextI18n")
    private void bindText(ViewHolder holder, Album album) {
        // An album whose name equals the camera folder's last segment is shown with the localized
        // root-directory label instead of its own name.
        holder.title.setText(album.mAlbumName.equals(rootFolderName) ? APP.getString(R.string.upload_icon_album_rootdirectory) : album.mAlbumName);
        // The count is joined with a localized suffix, so an album of 12 shows as 12 followed by
        // that suffix.
        holder.subtitle.setText(album.mNum + APP.getString(R.string.upload_icon_album_sheet));
    }

    private void loadCover(final ViewHolder holder, Album album) {
        // The cover URL is stored on the image view before the request so the callback can tell
        // whether this recycled view has since been bound to another album; clearing the bitmap
        // hides the previous album's cover while loading.
        holder.image.setTag(R.id.bitmap_str_key, album.mCoverUrl);
        holder.image.setImageBitmap(null);
        VolleyLoader.getInstance().get(album.mCoverUrl, null, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // only apply the bitmap if the view still shows the requested cover
                if (response != null && holder.image != null && !BitmapUtil2.isInvalid(response.mBitmap) && response.getRequestUrl() != null && response.getRequestUrl().equals(holder.image.getTag(R.id.bitmap_str_key))) {
                    holder.image.setImageBitmap(response.mBitmap);
                }
            }

            // Failures are ignored, leaving the image empty as cleared above.
            @Override
            public void onErrorResponse(ErrorVolley error) {

            }
        }, 160, 120);
    }

    /**
     * In mode 0, two cells share the display width less 20dp: at 1080px wide and density 3 that is
     * (1080 - 60) / 2 = 510. In mode 1 it is 6/26 of the width with integer division: 1080 * 6 /
     * 26 = 249.
     */
    public static int getItemWidth() {
        return AlbumClickListener.mode == 0 ? (DeviceInfor.DisplayWidth() - Util.dipToPixel(APP.getAppContext(), 20)) / 2 : DeviceInfor.DisplayWidth() * 6 / 26;
    }

    /**
     * Mode 0 gives a quarter of the width plus 5, so 1080 / 4 + 5 = 275; mode 1 matches the width,
     * making a 249 by 249 square.
     */
    public static int getItemHeight() {
        return AlbumClickListener.mode == 0 ? DeviceInfor.DisplayWidth() / 4 + 5 : DeviceInfor.DisplayWidth() * 6 / 26;
    }

    /**
     * Builds params for an image sized by the current mode; -1 is RelativeLayout.TRUE, so the
     * image is centered horizontally in its parent.
     */
    public static RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(getItemWidth(), getItemHeight());
        lay.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        return lay;
    }

    /**
     * Caches a cell's child views; instances live in the cell view's tag.
     */
    static class ViewHolder {
        RelativeLayout layout;
        ImageView image;
        TextView title;
        TextView subtitle;
    }
}
