/*
 * Keeps the list of cartoons that have downloaded chapters, built by scanning the download
 * directory of path provider 28. The list is handed, with a total size text, to the listener on
 * the application handler. loadBookList() rescans everything. loadBookList(id, paintId) updates
 * one cartoon in the cached list after a chapter is added and moves it to the front. Deletions
 * send message 201 with a Bundle holding the cartoon's chapter ids and its id. The list can be
 * saved to a Bundle, and updateTimeStamp rewrites a cartoon's paint list file on a pool thread.
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * <pre>
 * 主题：下载列表的数据操作类
 * </pre>
 */
public class CartoonDownloadedModel extends DownloadedModel<ParserPaints> {

    /**
     * Cached list; after the first scan it is cleared and refilled rather than replaced, so the
     * object already given to the listener stays current.
     */
    private List<ParserPaints> downloadedPaints;
    /**
     * Id of the last cartoon whose timestamp update was started; a repeated call with the same id
     * is skipped.
     */
    private String cartoonId;
    private IDownloadListener<ParserPaints> listener;

    public CartoonDownloadedModel(IDownloadListener<ParserPaints> listener) {
        this.listener = listener;
    }

    @Override
    public void loadBookList() {
        try {
            if (downloadedPaints == null) {
                downloadedPaints = scanDownloadedPaints();
            } else {
                downloadedPaints.clear();
                downloadedPaints.addAll(scanDownloadedPaints());
            }
            long itemsSize = 0;
            for (ParserPaints item : downloadedPaints) {
                itemsSize += item.storageSpace;
            }
            // Sorted by ParserPaints' own ordering after the size sum is taken.
            Collections.sort(downloadedPaints);
            final String size = Util.fastFileSizeToM(itemsSize);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadBookList(downloadedPaints, size);
                }
            });
        } catch (Exception e) {
            // Any failure is only logged and nothing is posted.
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * An empty id does nothing.
     */
    public void loadBookList(String cartoonId, int paintId) {
        if (StringUtil.isEmpty(cartoonId))
            return;
        try {
            if (downloadedPaints != null) {
                // The list is sorted first and the matching cartoon is then moved to index 0, so
                // it leads while the rest keep the sorted order.
                Collections.sort(downloadedPaints);
                int index = -1;
                ParserPaints p = null;
                for (int i = 0; i < downloadedPaints.size(); i++) {
                    if (downloadedPaints.get(i).getBookId().equals(cartoonId)) {
                        index = i;
                        p = downloadedPaints.get(i);
                        break;
                    }
                }
                if (index != -1) {
                    p = downloadedPaints.remove(index);
                    downloadedPaints.add(0, p);
                }
                // A cartoon not yet in the list is loaded from its list file and placed first; if
                // parsing yields null, nothing is posted.
                if (p == null) {
                    p = loadParserPaints(cartoonId);
                    if (p == null) {
                        return;
                    }
                    downloadedPaints.add(0, p);
                }
                // The chapter is marked downloaded, then count and storage are recomputed from the
                // object's own data.
                p.markAsDownloaded(paintId);
                p.count = p.getDownloadedSize();
                p.storageSpace = p.getDownloadedStorageSpace();
            } else {
                // With no cached list a full scan is done, and here the result is not sorted.
                downloadedPaints = scanDownloadedPaints();
            }
            long itemsSize = 0;
            for (ParserPaints item : downloadedPaints) {
                itemsSize += item.storageSpace;
            }
            final String size = Util.fastFileSizeToM(itemsSize);
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadBookList(downloadedPaints, size);
                }
            });
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public void deleteBookList(List<ParserPaints> datas) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        for (ParserPaints bean : datas) {
            List<Integer> list = DownloadTaskMigrator.getInstance().getPathProvider(28).getChapterListIds(bean.mCartoonId);
            Bundle params = new Bundle();
            // The cast requires getChapterListIds to return an ArrayList.
            ArrayList<Integer> paints = (ArrayList<Integer>) list;
            params.putSerializable("list", paints);
            params.putString("cartoonId", bean.mCartoonId);
            // One message is sent for each cartoon.
            APP.sendMessage(201, params);
        }
    }

    @Override
    public void deleteBook(ParserPaints data) {
        List<Integer> list = DownloadTaskMigrator.getInstance().getPathProvider(28).getChapterListIds(data.mCartoonId);
        Bundle params = new Bundle();
        ArrayList<Integer> paints = (ArrayList<Integer>) list;
        params.putSerializable("list", paints);
        params.putString("cartoonId", data.mCartoonId);
        APP.sendMessage(201, params);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (downloadedPaints != null) {
            // This cast holds because the field is only ever assigned from scanDownloadedPaints,
            // which builds an ArrayList.
            ArrayList<ParserPaints> paints = (ArrayList<ParserPaints>) downloadedPaints;
            outState.putSerializable("data", paints);
        }
    }

    @Override
    public List<ParserPaints> restoreData(Bundle savedInstanceState) {
        // Returns null for a null Bundle, or whatever was stored under "data", which is null if
        // nothing was saved.
        if (savedInstanceState == null)
            return null;
        return (List<ParserPaints>) savedInstanceState.getSerializable("data");
    }

    //扫描所有下载完成的漫画章节
    private List<ParserPaints> scanDownloadedPaints() throws Exception {
        List<ParserPaints> list = new ArrayList<>();
        String path = DownloadTaskMigrator.getInstance().getPathProvider(28).getTempDir();
        // A missing temp directory gives an empty list rather than an error.
        if (!FILE.isDirExist(path)) {
            return list;
        }
        File file = new File(path);
        File[] cartoons = file.listFiles();
        List<Integer> paints;
        // LinkedHashMap keeps the directory listing order for the load loop below.
        Map<Integer, List<Integer>> maps = new LinkedHashMap<>();
        for (File f : cartoons) {
            // a cartoon's chapters are in the book dir's cartoon_<id> (PATH.getCartoonDir); other books are skipped
            if (!FILE.isDirExist(f.getAbsolutePath()) || !f.getName().matches("cartoon_\\d+")) {
                continue;
            }
            String id = f.getName().substring("cartoon_".length());
            paints = DownloadTaskMigrator.getInstance().getPathProvider(28).getChapterListIds(id);
            // Cartoon directories without any chapter file are left out.
            if (paints.isEmpty()) {
                continue;
            }
            // The id is parsed as an int; a digit run outside int range throws and ends the scan
            // in the caller's catch.
            maps.put(Integer.parseInt(id), paints);
        }
        if (maps.isEmpty()) return list;
        for (Map.Entry<Integer, List<Integer>> entry : maps.entrySet()) {
            ParserPaints item = loadParserPaints(String.valueOf(entry.getKey()));
            // A cartoon whose list file parses to null is left out.
            if (item == null) {
                continue;
            }
            long storageSize = 0;
            // Storage is the sum of the paint files' sizes on disk, and the count is the number of
            // chapter files found.
            for (int key : entry.getValue()) {
                String p = DownloadTaskMigrator.getInstance().getPathProvider(28).getChapterFilePath(String.valueOf(entry.getKey()), key);
                storageSize += new File(p).length();
                item.markAsDownloaded(key); // 更新那些已经下载完成的章节
            }
            // For example, three chapter files of 1, 2 and 4 MB give count 3 and a storageSpace of
            // 7 MB.
            item.count = entry.getValue().size();
            item.storageSpace = storageSize;
            list.add(item);
        }
        return list;
    }

    //取出扫描到的章节信息
    private ParserPaints loadParserPaints(String cartoonId) throws IOException, JSONException {
         return CartoonUtils.parsePaints(CartoonUtils.readFileToString(DownloadTaskMigrator.getInstance().getPathProvider(28).getChapterListPath(String.valueOf(cartoonId))));
    }

    //更新时间戳
    public void updateTimeStamp(String cartoonId) {
        if (!StringUtil.isEmpty(this.cartoonId) && this.cartoonId.equals(cartoonId))
            return;
        this.cartoonId = cartoonId;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                String path = PATH.getPaintListPath(CartoonDownloadedModel.this.cartoonId);
                try {
                    ParserPaints paints = CartoonUtils.parsePaints(CartoonUtils.readFileToString(path));
                    // A null parse clears the field, so a later call with the same id tries again.
                    if (paints == null) {
                        CartoonDownloadedModel.this.cartoonId = null;
                        return;
                    }
                    paints.timeStamp = System.currentTimeMillis();
                    // The new JSON is written to a temporary ".n" file and renamed onto the list
                    // path. The old file is deleted once the write succeeds, just before the rename.
                    String tmp = path + ".n";
                    String json = CartoonPaintListThread.toJson(paints);
                    // A failed write returns and leaves the original list file untouched.
                    if (!FILE.writeFile(json.getBytes("UTF-8"), tmp)) {
                        return;
                    }
                    FILE.deleteFileSafe(path);
                    FILE.rename(tmp, path);
                } catch (Exception e) {
                    LOG.E("log", e.getMessage());
                }
            }
        });
    }

}
