/*
 * Deletes the oldest files with a given suffix from one directory once their number reaches a
 * threshold. The constructor fixes the directory, suffix, threshold and deletion count. Each
 * trim() call lists the matching files, sorts them by last-modified time and removes the oldest
 * ones.
 */
package com.torbedor.iReader.voice.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class FileCacheTrimmer
{
    private File   directory;
    private String suffix;
    private int    minFileCount;
    private int    keepCount;
    
    public FileCacheTrimmer(File directory, String suffix, int minFileCount, int keepCount)
    {
        this.directory = directory;
        this.suffix = suffix;
        this.minFileCount = minFileCount;
        this.keepCount = keepCount;
        // Rejecting a keepCount above minFileCount keeps the deletion loop inside the array,
        // because trimming only runs when at least minFileCount files exist.
        if (keepCount > minFileCount) {
            throw new IllegalArgumentException("清理长度大于总长度");
        }
    }
    
    public void trim()
    {
        File[] files = directory.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.endsWith(suffix);
            }
        });
        // A null result means the directory could not be listed.
        if (files == null || files.length < minFileCount) {
            return;
        }
        // 按修改时间升序排列，先删除最旧的文件
        Arrays.sort(files, new Comparator()
        {
            @Override
            public int compare(Object object1, Object object2)
            {
                return compareLastModified((File)object1, (File)object2);
            }
            
            public int compareLastModified(File file1, File file2)
            {
                long modified1 = file1.lastModified();
                long modified2 = file2.lastModified();
                return modified1 < modified2 ? -1 : (modified1 > modified2 ? 1 : 0);
            }
        });
        // keepCount counts files deleted, not kept. With minFileCount 10, keepCount 3 and 12
        // matching files, indices 0 to 2 (the oldest) are deleted and 9 remain.
        for (int i = 0; i < keepCount; i++) {
            files[i].delete();
        }
    }
}
