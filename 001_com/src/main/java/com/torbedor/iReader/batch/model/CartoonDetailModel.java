/*
 * Loads the downloaded chapters of one cartoon for a detail list and requests chapter deletion.
 * loadChapterListById reads the chapter list file and keeps only the paints whose ids are in the
 * provider's downloaded id list. It sizes each kept paint from its file and posts the result, or a
 * failure, to the listener on the application handler. The delete methods send the paint ids as
 * message 201 through APP.sendMessage.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <pre>
 * 描述：漫画分册数据处理类
 * </pre>
 */
public class CartoonDetailModel extends DownloadDetailModel<CartoonPaint> {
    public static final String   TAG = "CartoonDetailModel";
    private IDownloadDetailListener listener;

    public CartoonDetailModel(IDownloadDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadChapterListById(String id, int downloadType) {
        // The provider chosen by downloadType supplies the list path, the downloaded ids and each
        // chapter file path, so all three follow one layout.
        String path = DownloadTaskMigrator.getInstance().getPathProvider(downloadType).getChapterListPath(id);
        try {
            // A missing list file posts a failure to the listener and stops before any parsing.
            if (!FILE.isExist(path)) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chaptersInfo路径不存在", id)));
                        }
                    }
                });
                return;
            }
            ParserPaints paints = CartoonUtils.parsePaints(CartoonUtils.readFileToString(path));
            if (paints.getPaints() == null || paints.getPaints().isEmpty()) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chapters列表不存在", id)));
                        }
                    }
                });
                return;
            }
            List<Integer> list = DownloadTaskMigrator.getInstance().getPathProvider(downloadType).getChapterListIds(id);
            long fileTotalSize = 0l;
            final List<CartoonPaint> datas = new ArrayList<>();
            // Result order follows the parsed list, not the id list. Parsed paints without a
            // downloaded id are dropped, and the break adds a repeated id only once.
            for (CartoonPaint paint : paints.getPaints()) {
                for (int pid : list) {
                    if (pid == paint.mPaintId) {
                        String p = DownloadTaskMigrator.getInstance().getPathProvider(downloadType).getChapterFilePath(id, pid);
                        File file = new File(p);
                        // For example, chapter files of 3 MB and 2 MB give a total of 5 MB for
                        // fastFileSizeToM, while each paint keeps its own size as an int.
                        paint.mPaintSize = (int) file.length();
                        fileTotalSize += file.length();
                        // Every paint in the result starts unchecked.
                        paint.setCheckStatus(0);
                        datas.add(paint);
                        break;
                    }
                }
            }
            final long itemsSize = fileTotalSize;
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadChapterList(datas, datas.size(), Util.fastFileSizeToM(itemsSize));
                    }
                }
            });
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void deleteChapterList(List<CartoonPaint> datas) {
        ArrayList<Integer> list = new ArrayList<>();
        for (CartoonPaint cartoonPaint : datas) {
            list.add(cartoonPaint.mPaintId);
        }
        // Only paint ids travel with message 201; no cartoon id is included.
        APP.sendMessage(201, list);
    }

    @Override
    public void deleteChapter(CartoonPaint datas) {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(datas.mPaintId);
        APP.sendMessage(201, list);
    }

    @Override
    public void recycle() {

    }

}
