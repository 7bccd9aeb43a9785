/*
 * Opens the decoder on its own thread so that reading the source's header does not block the
 * caller, and reports success or failure once. cancel only silences the callback; the open itself
 * still runs to its end.
 */
package com.torbedor.aac.player;

import com.torbedor.aac.datasource.IAacDecodeDataSource;

import debug.VLogger;

/**
 * 在后台打开解码器, 完成或出错时回调
 */
public class AacPrepareThread extends Thread {
    private final AacDecoder mDecoder;
    private final IAacDecodeDataSource mDataSource;
    private IPrepareListener mListener;
    private volatile boolean mCanceled;

    public AacPrepareThread(AacDecoder decoder, IAacDecodeDataSource dataSource, String url) {
        super("AacPrepare");
        mDecoder = decoder;
        mDataSource = dataSource;
        VLogger.logInfo("Chw", "prepare " + url);
    }

    public void setPrepareLisetener(IPrepareListener listener) {
        mListener = listener;
    }

    public void cancel() {
        mCanceled = true;
    }

    @Override
    public void run() {
        try {
            mDecoder.open(mDataSource);
            if (!mCanceled && mListener != null) {
                mListener.onPrepareComplete(this);
            }
        } catch (AacError error) {
            // On failure the decoder is released here even if the task was canceled, so the caller
            // gets the decoder back closed.
            mDecoder.release();
            if (!mCanceled && mListener != null) {
                mListener.onPrepareError(this, error);
            }
        }
    }

    public interface IPrepareListener {
        void onPrepareComplete(AacPrepareThread prepareThread);

        void onPrepareError(AacPrepareThread prepareThread, AacError error);
    }
}
