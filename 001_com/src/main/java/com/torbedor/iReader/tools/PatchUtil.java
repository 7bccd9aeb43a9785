/*
 * Reports every delta merge as failed: patch logs the delta path under the PatchUtil tag and
 * returns -1 on each call.
 */
package com.torbedor.iReader.tools;

/**
 * 差量包合并 (bsdiff). 合并引擎是本地库, 不在工程里: 这里不产生新文件, 调用方见新文件不存在即按失败处理 (重新整包下载).
 */
public class PatchUtil {

    /** 用 oldPath 与差量包 patchPath 合成 newPath; 返回 0 成功, -1 失败 */
    public static int patch(String oldPath, String newPath, String patchPath) {
        LOG.E("PatchUtil", "patch engine not available: " + patchPath);
        return -1;
    }
}
