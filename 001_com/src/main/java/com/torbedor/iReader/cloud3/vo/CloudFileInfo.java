/*
 * Plain holder for a cloud file's id, name, type and MD5, with no behavior beyond its fields.
 */
package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;

public class CloudFileInfo {
    /** 云端文件id */
    public String fileId;
    /** 云端文件名 */
    public String fileName;
    /** 云端文件类型 */
    public int fileType;
    /** 云端文件md5 */
    public String fileMd5;

    public CloudFileInfo() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
