/*
 * Stores one editor draft per flag as JSON files in the editor draft directory. saveDraft always
 * writes to an "onPause" file. The next loadDraft renames that file to the regular draft name,
 * replacing whatever regular draft the flag had, and returns it only if it belongs to the
 * requested book.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import java.io.File;
import java.io.FilenameFilter;

public class DraftStorage {

    private final static String PAUSE_TAG = "onPause";

    public static ParserResultInfo loadDraft(int flag, String bookName) {
        FILE.createDir(PATH.getEditorDraftDir());
        // A prefix such as "2_" selects every draft file of this flag, whatever the book.
        final String PREFIX = flag + "_";
        File[] files = new File(PATH.getEditorDraftDir()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith(PREFIX)) {
                    return true;
                }
                return false;
            }
        });

        ParserResultInfo draft = null;
        if (files != null && files.length > 0) {
            File desF = null, srcF = null;

            // A name starting with prefix plus onPause is the pending save, and any other is the
            // regular draft; when several match, the later one in listing order wins.
            for (File f : files) {
                if (f.getName().startsWith(PREFIX + PAUSE_TAG)) {
                    srcF = f;
                } else {
                    desF = f;
                }
            }

            // a draft saved on pause replaces the regular draft
            if (srcF != null) {
                FILE.deleteFileSafe(desF);

                String oldPath = srcF.getAbsolutePath();
                String name = srcF.getName();
                // Strips "onPause_" from the name: for flag 2 and "2_onPause_abc" the cut starts
                // at length("2_onPause") + 1 = 10, leaving "abc" and the new name "2_abc".
                name = name.substring((PREFIX + PAUSE_TAG).length() + 1, name.length());
                String newPath = PATH.getEditorDraftDir() + PREFIX + name;
                FILE.rename(oldPath, newPath);
                desF = new File(newPath);
            }

            // A draft for another book under the same flag stays on disk but is not returned, so
            // the caller gets null.
            if (desF != null && desF.getName().equals(PREFIX + bookName)) {
                String content = FILE.read(desF.getAbsolutePath());
                draft = JSON.parseObject(content, ParserResultInfo.class);
            } else {
                draft = null;
            }
        }

        return draft;
    }

    public static void saveDraft(int flag, String bookName, ParserResultInfo info) {
        if (StringUtil.isEmpty(bookName) || info == null) return;

        // Only the pause path is written; the regular name is produced by the rename in loadDraft.
        String path = pauseDraftPath(flag, bookName);

        FILE.deleteFileSafe(path);

        String content = JSON.toJSONString(info);

        FILE.writeFile(content.getBytes(), path);
    }

    public static void deleteDraft(int flag, String bookName) {
        // Both names are removed because the draft may not have been renamed by a load yet.
        FILE.deleteFileSafe(pauseDraftPath(flag, bookName));
        FILE.deleteFileSafe(draftPath(flag, bookName));
    }

    private static String pauseDraftPath(int flag, String bookName) {
        return PATH.getEditorDraftDir() + flag + "_" + PAUSE_TAG + "_" + bookName;
    }

    private static String draftPath(int flag, String bookName) {
        return PATH.getEditorDraftDir() + flag + "_" + bookName;
    }
}
