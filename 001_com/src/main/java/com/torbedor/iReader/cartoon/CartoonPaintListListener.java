package com.torbedor.iReader.cartoon;

/**
 * 漫画章节列表的加载结果
 */
public interface CartoonPaintListListener {
    /**
     * @param msgId   1 开始请求网络列表 (paints 为本地已有列表或空), 2 网络请求失败 (paints 为本地列表),
     *                3 本地列表已读出, 4 网络列表已下载并合并
     * @param paints  章节列表
     * @param message 附带信息
     */
    void onPaintListResult(int msgId, ParserPaints paints, String message);
}
