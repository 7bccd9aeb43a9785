package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.cartoon.CartoonHeadManager.HeadTask;

/**
 * 章节头文件下载的结果
 */
interface DownloadListener {
    /**
     * @param resultId 1 头文件已就绪, 2 失败, 3 已取消
     */
    void onTaskResult(int resultId, HeadTask headInfo);
}
