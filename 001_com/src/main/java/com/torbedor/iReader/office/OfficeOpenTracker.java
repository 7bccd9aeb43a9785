package com.torbedor.iReader.office;

import com.torbedor.iReader.tools.LOG;

/**
 * Passes everything to the opener that it wraps, and logs each opening and its outcome.
 */
class OfficeOpenTracker implements OfficeOpener {
    private final OfficeOpener mOpener;

    OfficeOpenTracker(OfficeOpener opener) {
        mOpener = opener;
    }

    @Override
    public void setOpenMode(int openMode) {
        mOpener.setOpenMode(openMode);
    }

    @Override
    public void setSendSaveBroad(boolean sendSaveBroad) {
        mOpener.setSendSaveBroad(sendSaveBroad);
    }

    @Override
    public void setSendCloseBroad(boolean sendCloseBroad) {
        mOpener.setSendCloseBroad(sendCloseBroad);
    }

    @Override
    public void setThirdPackage(String thirdPackage) {
        mOpener.setThirdPackage(thirdPackage);
    }

    @Override
    public void setClearBuffer(boolean clearBuffer) {
        mOpener.setClearBuffer(clearBuffer);
    }

    @Override
    public void setClearTrace(boolean clearTrace) {
        mOpener.setClearTrace(clearTrace);
    }

    @Override
    public void setClearFile(boolean clearFile) {
        mOpener.setClearFile(clearFile);
    }

    @Override
    public void setProgress(float progress) {
        mOpener.setProgress(progress);
    }

    @Override
    public void setAutoJump(boolean autoJump) {
        mOpener.setAutoJump(autoJump);
    }

    @Override
    public void setSavePath(String savePath) {
        mOpener.setSavePath(savePath);
    }

    @Override
    public void setZoomScale(int zoomScale) {
        mOpener.setZoomScale(zoomScale);
    }

    @Override
    public void setScrollX(int scrollX) {
        mOpener.setScrollX(scrollX);
    }

    @Override
    public void setScrollY(int scrollY) {
        mOpener.setScrollY(scrollY);
    }

    @Override
    public boolean openInWps(String filePath) {
        boolean opened = mOpener.openInWps(filePath);
        LOG.I("office", "open " + filePath + (opened ? " ok" : " failed"));
        return opened;
    }
}
