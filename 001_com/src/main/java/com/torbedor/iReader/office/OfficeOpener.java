package com.torbedor.iReader.office;

/**
 * Opens an office document in an outside office app, with the options that app takes.
 */
public interface OfficeOpener {
    void setOpenMode(int openMode);

    void setSendSaveBroad(boolean sendSaveBroad);

    void setSendCloseBroad(boolean sendCloseBroad);

    void setThirdPackage(String thirdPackage);

    void setClearBuffer(boolean clearBuffer);

    void setClearTrace(boolean clearTrace);

    void setClearFile(boolean clearFile);

    void setProgress(float progress);

    void setAutoJump(boolean autoJump);

    void setSavePath(String savePath);

    void setZoomScale(int zoomScale);

    void setScrollX(int scrollX);

    void setScrollY(int scrollY);

    boolean openInWps(String filePath);
}
