/*
 * Shows one entry of the active downloads list: its title, book name, a status text and a tail
 * icon, all taken from downloadStatus. bind fills the text, sets the tail state, then wires the
 * row, tail and clear buttons to the download listener. For running comic downloads the status
 * text counts up from the last shown size to the current one over two seconds, using a
 * ValueAnimator held by the holder. The animator and lastProgress belong to this holder and carry
 * over between binds of different data.
 */
package com.torbedor.iReader.batch.adapter;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DownloadingStatusView;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import app.download.listener.DownloadListener;

public class DownloadViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG                = "i";
    /**
     * Length of one progress animation in milliseconds (2000).
     */
    private static final int    ANIMATION_DURATION = 2 * 1000;
    private View rootView;
    private TextView titleView;
    private TextView bookNameView;
    private TextView statusView;
    private TextView pauseHintView;
    private ImageView clearView;
    private DownloadingStatusView tailView;
    private View dividerView;

    /**
     * The running progress animation, or null when none has been started or the last one was
     * stopped.
     */
    private ValueAnimator animator;
    /**
     * Size reached by the last animation started, used as the start point of the next one; it is
     * never reset when the holder is bound to other data.
     */
    private long lastProgress;

    /**
     * The item last given to bind, kept so callers can find which download this row shows.
     */
    public DownloadData downloadData;

    private DownloadListener listener;

    public DownloadViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        titleView = (TextView) itemView.findViewById(R.id.tv_download_title);
        bookNameView = (TextView) itemView.findViewById(R.id.tv_download_book_name);
        statusView = (TextView) itemView.findViewById(R.id.tv_download_status);
        pauseHintView = (TextView) itemView.findViewById(R.id.tv_download_status_pause_hint);
        clearView = (ImageView) itemView.findViewById(R.id.iv_download_clear);

        tailView = (DownloadingStatusView) itemView.findViewById(R.id.iv_tail);

        dividerView = itemView.findViewById(R.id.download_divider);
    }


    /**
     * Order: status text first, then tail icon state, then click listeners; each call replaces the
     * listeners from an earlier bind.
     */
    public void bind(final DownloadData data, DownloadViewHolder holder) {
        downloadData = data;
        bindText(data);
        updateStatusView(data);
        bindClickListeners(data, holder);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * A tap on the row and a tap on the tail icon both send onDownloadAdded; only the clear icon
     * sends onDownloadDeleted.
     */
    private void bindClickListeners(final DownloadData data, final DownloadViewHolder holder) {
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDownloadAdded(data);

            }
        });

        tailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDownloadAdded(data);
            }
        });

        clearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDownloadDeleted(data);
            }
        });
    }

    private void bindText(DownloadData data) {
        if (data == null)
            return;

        titleView.setText(data.getChapterName());
        boolean isChapter = data instanceof ChapterBean;

        // Chapters may wrap to two lines of title; other items are cut to one line, both ending
        // with an ellipsis.
        if (isChapter) {
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (!TextUtils.isEmpty(data.getBookName())) {
            bookNameView.setVisibility(View.VISIBLE);
            bookNameView.setText(data.getBookName());
        } else {
            bookNameView.setVisibility(View.GONE);
        }

        // The grey status color is set before the switch so that only status 8 shows the red
        // color, even on a recycled row.
        statusView.setTextColor(0x59222222);
        pauseHintView.setVisibility(View.GONE);
        // Status 4 and any status not listed leave the status text as the previous bind of this
        // holder set it.
        switch (data.downloadStatus) {
            case 8:// 需要购买
                String needsByContent = PluginRely.getAppContext().getResources().getString(R.string.download_state_needs_buy);
                statusView.setTextColor(0xffe8554d);
                statusView.setText(needsByContent);
                break;
            // Status 0 and 2 both show the pause text and stop any progress animation.
            case 0:
            case 2:// 暂停
                stopAnimation();

                String pasueContent = PluginRely.getAppContext().getResources().getString(R.string.download_state_pause);
                statusView.setText(pasueContent);
                break;
            // Status -2 and 1 are both treated as downloading. The running animation is not
            // stopped here, so a comic item keeps counting up.
            case -2:
            case 1:// 下载中
                if (isChapter) {
                    // For chapters the progress comes as ready text from the batch manager; the
                    // pause hint appears only when that text is not empty.
                    String progress = BatchDownloaderManager.instance().getDownloadProgress(((ChapterBean) data).mBookId, data.getChapterId());
                    statusView.setText(progress);
                    pauseHintView.setVisibility(StringUtil.isEmpty(progress) ? View.GONE : View.VISIBLE);
                } else {
                    DOWNLOAD_INFO paintInfo = CartoonDownloadManager.getInstance().getDownloadInfo(data.getBookId(), data.getChapterId());
                    // The progress animation runs only when the comic info exists, its total is
                    // above 0 and the current size does not exceed the total; otherwise the status
                    // text is left unchanged.
                    if (paintInfo != null && paintInfo.fileTotalSize > 0 && paintInfo.fileTotalSize >= paintInfo.fileCurrSize) {
                        pauseHintView.setVisibility(View.GONE);
                        // isForce is true while the comic's own info reports status 1, which keeps
                        // a running animation going instead of restarting it.
                        startProgressAnimation(statusView, paintInfo.fileCurrSize, paintInfo.fileTotalSize, paintInfo.downloadStatus == 1);
                    } else {
                        pauseHintView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:// 等待
                stopAnimation();
                String waitContent = PluginRely.getAppContext().getResources().getString(R.string.download_state_quenueing);
                statusView.setText(waitContent);
                break;
            case -1:// 错误
                stopAnimation();
                String error = PluginRely.getAppContext().getResources().getString(R.string.download_state_error);
                statusView.setText(error);
                break;
            case 4:
                stopAnimation();
                break;
        }
    }

    /**
     * Cancels a running animation and drops the reference, so the next progress animation is built
     * from lastProgress.
     */
    private void stopAnimation() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator = null;
        }
    }

    /**
     * 下载进度动画，从上次的进度过渡到当前进度
     */
    private void startProgressAnimation(final TextView progressView, final long curDownloadSize, final long totalSize, boolean isForce) {
        // With isForce set, a running animation keeps going and the new size is ignored,
        // lastProgress included.
        if (animator != null && animator.isRunning() && isForce) {
            return;// 动画执行中 不再重复启动
        }

        // Without isForce, a running animation is cancelled and replaced by a new one that starts
        // from lastProgress.
        if (animator != null && animator.isRunning()) {
            animator.cancel();// 取消正在执行的动画
            animator = null;
        }

        // Example: lastProgress 0 and current 500 count up 0 to 500 over two seconds; a later call
        // with 800 starts at 500.
        animator = ValueAnimator.ofObject(new LongEvaluator(), lastProgress, curDownloadSize);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long animated = (Long) animation.getAnimatedValue();
                progressView.setText(Util.fastFileSizeToM(animated) + "/" + Util.fastFileSizeToM(totalSize) + "  点击暂停");
            }
        });
        animator.start();
        // lastProgress is set to the target at once, so a later call starts from the target even
        // if this animation was cancelled midway.
        this.lastProgress = curDownloadSize;
    }

    /**
     * Interpolates between two Long values and truncates the result to a whole number of bytes.
     */
    private static class LongEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (Long) startValue, (Long) endValue);
        }

        public Long interpolate(float fraction, Long startValue, Long endValue) {
            long startLong = (startValue);
            long endLong = (endValue);
            // Example: fraction 0.5 from 100 to 300 gives 100 + 0.5 * 200 = 200; fraction 0.333
            // from 0 to 10 gives 3.
            long resultLong = (long) (startLong + fraction * (endLong - startLong));
            return (resultLong);
        }
    }

    /**
     * Maps downloadStatus to the tail icon state: -2, 1 and 4 give 1; 0, 2 and 8 give 2; 3 gives
     * 3; -1 gives 4; any other value gives 0.
     */
    private void updateStatusView(DownloadData data) {
        if (data == null)
            return;
        int tailState = 0;
        int status = data.downloadStatus;
        switch (status) {
            case -2:
            case 1:
            case 4:
                tailState = 1;
                break;
            case 0:
            case 2:
            case 8:
                tailState = 2;
                break;
            case -1:
                tailState = 4;
                break;
            case 3:
                tailState = 3;
                break;
            default:
                break;
        }

        tailView.setState(tailState);
    }
}
