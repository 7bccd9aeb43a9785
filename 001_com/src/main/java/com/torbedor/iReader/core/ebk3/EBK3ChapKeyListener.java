/*
 * Single callback that receives the ChapKeyInfo shared by the key download it follows.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * Told after each chapter pack of a key download; finished is true after the last one.
 */
public interface EBK3ChapKeyListener {
    void onEventProgress(ChapKeyInfo keyInfo, boolean finished);
}
