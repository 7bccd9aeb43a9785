package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * The theme's preview pictures in the gallery, each a page-shaped card 60% of the screen wide.
 */
public class ThemeDetailAdapter extends RecyclerView.Adapter<ThemeDetailAdapter.Holder> {

    private final Context context;
    private final List<Drawable> drawables;

    public ThemeDetailAdapter(Context context, List<Drawable> drawables) {
        this.context = context;
        this.drawables = drawables;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int width = context.getResources().getDisplayMetrics().widthPixels * 3 / 5;
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, width * 16 / 9);
        int margin = width / 20;
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
        return new Holder(imageView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.imageView.setImageDrawable(drawables.get(position));
    }

    @Override
    public int getItemCount() {
        return drawables == null ? 0 : drawables.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        Holder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
