/*
 * Feeds Album entries to a GridView as cover-only tiles, loading each cover asynchronously through
 * VolleyLoader. The constructor sets AlbumClickListener.mode to 1, so
 * AlbumAdapter.createLayoutParams sizes every image as a square of 6/26 of the display width. That
 * mode also governs AlbumAdapter's sizing until something resets it. Each tile carries its Album
 * as a tag and an AlbumClickListener that acts on taps.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil2;

import java.util.ArrayList;

public class GridAlbumAdapter extends BaseAdapter {

    private ArrayList<Album> albums;
    private LayoutInflater inflater;
    private GridView gridView;
    private Context context;
    private Bitmap defaultBitmap;

    public GridAlbumAdapter(Context context, ArrayList<Album> albums, GridView gridView) {
        this.context = context;
        this.albums = albums;
        this.gridView = gridView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before any getView, because the image params built there read the mode.
        AlbumClickListener.mode = 1;
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
    }

    @Override
    public int getCount() {
        // A null list gives zero tiles.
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
        GridViewHolder holder;
        // A tile is inflated only when no recycled view is offered; size and scale type are set
        // once here and kept on reuse.
        if (convertView == null) {
            holder = new GridViewHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item2, parent, false);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.upload_icon_item_rl);
            holder.image = (ImageView) convertView.findViewById(R.id.upload_icon_item_image);
            // On a 1080px display this gives a 249 by 249 image (1080 * 6 / 26 with integer
            // division), centered horizontally.
            holder.image.setLayoutParams(AlbumAdapter.createLayoutParams());
            // CENTER_CROP fills the square without distortion, trimming the longer side.
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        bindItem(holder, albums.get(position));
        return convertView;
    }

    /**
     * Unlike AlbumAdapter, this does not set mPosition, so the click listener records whatever
     * position the Album already carries.
     */
    private void bindItem(GridViewHolder holder, Album album) {
        holder.layout.setTag(album);
        // The listener takes the album from the tag set just above.
        holder.layout.setOnClickListener(new AlbumClickListener());
        loadCover(holder, album);
    }

    private void loadCover(final GridViewHolder holder, Album album) {
        String filePath = album.mCoverUrl;
        // The path tag lets the callback drop a bitmap that arrives after this view was rebound to
        // another album.
        holder.image.setTag(R.id.bitmap_str_key, filePath);
        // Clears the previous tile's cover while the new one loads.
        holder.image.setImageBitmap(null);

        VolleyLoader.getInstance().get(album.mCoverUrl, null, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // only apply the bitmap if the view still shows the requested cover
                if (response != null && holder.image != null && !BitmapUtil2.isInvalid(response.mBitmap) && response.getRequestUrl() != null && response.getRequestUrl().equals(holder.image.getTag(R.id.bitmap_str_key))) {
                    holder.image.setImageBitmap(response.mBitmap);
                }
            }

            // Errors are ignored, leaving the tile empty.
            @Override
            public void onErrorResponse(ErrorVolley error) {

            }
        }, 160, 120);
    }

    /**
     * Caches a tile's views so reuse skips findViewById.
     */
    static class GridViewHolder {
        RelativeLayout layout;
        ImageView image;
        TextView title;
        TextView subtitle;
    }
}
