/*
 * Holds download state in plain public fields; mPercentage is a double stored beside the two int
 * sizes, not computed from them here.
 */
package com.torbedor.iReader.module.idriver.main.bean;

/**
 * State of one file download as the main module reports it.
 */
public class DownloadInfo {
    public int mStatus;
    public int mCurrSize;
    public int mTotalSize;
    public double mPercentage;
}
