package app.dictionary2;

import java.io.File;

/**
 * Deletes a dictionary's unpacked folder with everything in it.
 */
class DictCleaner {
    private final File mDir;

    DictCleaner(File dir) {
        mDir = dir;
    }

    void clean() {
        delete(mDir);
    }

    private static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
