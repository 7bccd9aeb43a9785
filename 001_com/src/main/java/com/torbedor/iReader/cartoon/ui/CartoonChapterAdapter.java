/*
 * Lists a cartoon's chapters (paints) and styles each row by whether it is selected and by its
 * download state. getView inflates or reuses a row, tags it with its paint and passes it to
 * bindView. Outside code can call bindView again with a DOWNLOAD_INFO to refresh one row without
 * rebuilding the list. bindView first derives a state code, then picks the text color and the
 * label icon from it.
 */
package com.torbedor.iReader.cartoon.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.util.ArrayList;
import java.util.List;

public class CartoonChapterAdapter extends BaseAdapter {

    /**
     * Starts as an empty list, so getCount and getView work before setPaints is first called.
     */
    private List<CartoonPaint> paints = new ArrayList<>();
    private Context context;
    /**
     * Compared with each paint's mPaintId; setSelectedPaintId does not notify, so the caller must
     * refresh the list before the accent color moves.
     */
    private int selectedPaintId;

    @Override
    public Object getItem(int position) {
        return getPaint(position);
    }

    public CartoonChapterAdapter(Context context, int selectedPaintId) {
        this.context = context;
        this.selectedPaintId = selectedPaintId;
    }

    public void setSelectedPaintId(int selectedPaintId) {
        this.selectedPaintId = selectedPaintId;
    }

    public void setPaints(List<CartoonPaint> paints) {
        this.paints = paints;
        notifyDataSetChanged();
    }

    public List<CartoonPaint> getPaints() {
        return paints;
    }

    @Override
    public int getCount() {
        return paints.size();
    }

    /**
     * No range check here, so an out of range position throws, and getItem goes through this
     * method too.
     */
    public CartoonPaint getPaint(int position) {
        return paints.get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        CartoonPaint cartoonPaint = getPaint(position);
        View view;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.cartoon_chapter_item, null);
        } else {
            view = convertView;
        }

        // Tagging the row with its paint lets outside code find the row that shows a given paint
        // and rebind it through bindView.
        view.setTag(R.id.tag_key, cartoonPaint);
        bindView(view, cartoonPaint, null);
        return view;
    }


    /**
     * 增加download_info信息. 如果为null,接口自动进行处理;
     *
     * @param downloadInfo 尽量避免该参数为null, 如果传递, 由外部保证正确;
     */
    public void bindView(View view, CartoonPaint paint, DOWNLOAD_INFO downloadInfo) {
        // When the paint is ready, the state is 4 whatever download info was passed.
        boolean paintReady = paint.initPaintStatus();

        // 4: 已就绪; 无下载信息时按是否可下载取2或0; 否则取下载状态
        int downloadState;
        if (paintReady) {
            downloadState = 4;
        } else {
            if (downloadInfo == null) {
                // Example: a paint that is not ready, with no info, gives 2 if it can be
                // downloaded (tertiary text, downloading icon) and 0 otherwise (free icon if free,
                // else blank).
                downloadState = paint.isCanDownload() ? 2 : 0;
            } else {
                downloadState = downloadInfo.downloadStatus;
            }
        }

        ViewGroup viewGroup = (ViewGroup) view;
        TextView chapterText = (TextView) viewGroup.findViewById(R.id.cartoon_chapter_id_txt);
        ImageView cartoonChapterLable = (ImageView) viewGroup.findViewById(R.id.cartoon_chapter_id_image);

        // Selection wins over state: a selected row keeps the accent color even when its state is
        // 4.
        if (paint.mPaintId == selectedPaintId) {
            chapterText.setTextColor(context.getResources().getColor(R.color.color_common_text_accent));
        } else if (downloadState == 4) {
            chapterText.setTextColor(context.getResources().getColor(R.color.color_common_text_secondary));
        } else {
            chapterText.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));
        }

        if (downloadState == 4 || downloadState == 0) {
            if (paint.isFree) {//是否是免费
                cartoonChapterLable.setImageResource(R.drawable.chapter_free_onitem);
            } else {
                // A transparent image is set for non-free rows because a reused row may still show
                // an icon from its earlier paint.
                cartoonChapterLable.setImageResource(R.color.transparent);

            }
        } else {
            cartoonChapterLable.setImageResource(R.drawable.cartoon_chapter_downloading);
        }

        chapterText.setText(paint.mPaintName);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
