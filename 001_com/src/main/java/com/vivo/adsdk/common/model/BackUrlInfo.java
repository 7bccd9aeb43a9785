/*
 * Pairs a return URL with the label of the bottom button shown for it. The constructor sets both
 * and setters may replace them later, with no null or empty check on either, and toString prints
 * both in quotes.
 */
package com.vivo.adsdk.common.model;

public class BackUrlInfo {

    /**
     * 返回对应的url
     */
    private String backUrl;
    /**
     * 底部显示button名字
     */
    private String btnName;

    public BackUrlInfo(String backUrl, String btnName) {
        this.backUrl = backUrl;
        this.btnName = btnName;
    }

    public String getBackUrl() {
        return backUrl;
    }

    public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }

    public String getBtnName() {
        return btnName;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    @Override
    public String toString() {
        return "BackUrlInfo{" +
                "backUrl='" + backUrl + '\'' +
                ", btnName='" + btnName + '\'' +
                '}';
    }
}
