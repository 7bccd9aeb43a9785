/*
 * A dated record that holds a fixed number of 64-bit masks, one per slot; the slot count is set at
 * construction and never changes.
 */
package com.torbedor.iReader.task;

import java.util.Date;

/**
 * The features used on one day. Each slot is a bit mask: feature id n sets bit n - 1 (so id 4
 * gives 8), as TaskHelper builds its masks.
 */
public class FeatureRecord extends TaskRecord {
    private final long[] features;

    public FeatureRecord(Date date, int featureCount) {
        super(date);
        features = new long[featureCount];
    }

    public void setFeatureValue(int index, int featureId) {
        // OR keeps the bits already set, so recording the same id twice changes nothing; ids 1 to
        // 64 map to bits 0 to 63.
        features[index] |= 1L << (featureId - 1);
    }

    public long getFeature(int index) {
        return features[index];
    }

    public int getFeatureCount() {
        return features.length;
    }
}
