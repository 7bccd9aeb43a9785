/*
 * Static facade over one lazily created DictWordManager: initDict creates it if needed and points
 * it at the data path, and the URL helpers create it on demand, but translateWord never creates
 * it.
 */
package com.torbedor.iReader.dict;

/**
 * The reader's one dictionary service: set up from the dictionary plug-in's folder, then used
 * for translations and search pages. Before initDict, translations are cancelled.
 */
public final class DictWrapper {
    private static DictService sService;

    private DictWrapper() {
    }

    /**
     * Synchronized together with service(), so only one instance is created; a second initDict
     * reuses it and only resets the path.
     */
    public static synchronized void initDict(String dataPath, boolean descending) {
        if (sService == null) {
            sService = new DictWordManager();
        }
        sService.setDataPath(dataPath, descending);
    }

    public static void translateWord(String word, TranslateWordListener listener) {
        // Read once into a local, so the null check and the call use the same instance.
        DictService service = sService;
        if (service == null) {
            if (listener != null) {
                // The cancel reason passed is null.
                listener.TranslateCancel(null);
            }
            return;
        }
        service.translate(word, listener);
    }

    public static String generateIcibaSearchUrl(String word) {
        return service().getIcibaUrl(word);
    }

    public static String generateBaikeSearchUrl(String word) {
        return service().getBaikeUrl(word);
    }

    private static synchronized DictService service() {
        if (sService == null) {
            sService = new DictWordManager();
        }
        return sService;
    }
}
