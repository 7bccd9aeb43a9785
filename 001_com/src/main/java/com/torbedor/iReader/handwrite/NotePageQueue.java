/*
 * Renders note pages on a NoteEngine one at a time, newest request first. enqueue stores the page
 * and its callback in pendingPages. dispatchNext moves the most recently added pending page into
 * runningPages and starts engine.renderPage. The engine's success or failure event becomes a
 * message on a main-looper Handler, which removes the running entry, starts the next pending page
 * and then notifies the page's callback. Both maps are plain collections shared by these methods
 * and the handler.
 */
package com.torbedor.iReader.handwrite;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteEngineListener;
import com.torbedor.iReader.handwrite.engine.NotePage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NotePageQueue
{
    public interface PageCallback
    {
        /**
         * @param what
         *            110202 when the page was rendered
         *            <br/>
         *            110203 when rendering failed
         * @param page
         *            rendered page
         */
        void onPageResult(int what, NotePage page);
    }

    private NoteEngine engine;

    /**
     * Insertion order lets lastPendingPage find the newest request. Enqueueing a page that is
     * already pending replaces its callback but keeps its original position.
     */
    private Map<NotePage, PageCallback> pendingPages = new LinkedHashMap<>();

    /**
     * dispatchNext keeps this map to at most one entry, the page the engine is currently
     * rendering.
     */
    private Map<NotePage, PageCallback> runningPages = new HashMap<>();

    private Handler handler = new Handler(Looper.getMainLooper())
    {
        {
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            NotePage page;
            PageCallback callback;
            switch (msg.what)
            {
                case 110202:
                    page = null;
                    if (msg.obj != null)
                    {
                        page = (NotePage) msg.obj;
                    }
                    // The entry is removed before dispatchNext so the queue is idle and the next
                    // page can start; the callback runs afterwards. A page dropped by remove or
                    // clear finds no callback and is not reported, though the next page is still
                    // started.
                    callback = NotePageQueue.this.runningPages.remove(page);
                    NotePageQueue.this.dispatchNext();
                    if (callback != null)
                    {
                        callback.onPageResult(110202, page);
                    }
                    break;

                case 110203:
                    page = null;
                    if (msg.obj != null)
                    {
                        page = (NotePage) msg.obj;
                    }
                    callback = NotePageQueue.this.runningPages.remove(page);
                    NotePageQueue.this.dispatchNext();
                    if (callback != null)
                    {
                        callback.onPageResult(110203, page);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Receives engine events and forwards them as messages, so results are handled on the main
     * thread no matter which thread the engine reports from.
     */
    private NoteEngineListener engineCallback = new NoteEngineListener()
    {
        {
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onEvent(int what, Object... args)
        {
            switch (what)
            {
                case 1048833:
                {
                    if (args != null && args.length > 0)
                    {
                        NotePage page = (NotePage) args[0];
                        Message msg = handler.obtainMessage(110202, page);
                        handler.sendMessage(msg);
                    } else
                    {
                        // A success event that carries no page goes to APP's current handler as
                        // 110203, not to this queue's handler.
                        APP.sendMessage(APP.getCurrHandler().obtainMessage(110203, null));
                    }
                    break;
                }

                case 1048834:
                {
                    NotePage page = null;
                    if (args != null && args.length > 0)
                    {
                        page = (NotePage) args[0];
                    }
                    Message msg = handler.obtainMessage(110203, page);
                    handler.sendMessage(msg);
                    break;
                }

                default:
                    break;
            }
        }
    };

    public NotePageQueue(NoteEngine engine)
    {
        this.engine = engine;
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public void enqueue(NotePage page, PageCallback callback)
    {
        pendingPages.put(page, callback);

        dispatchNext();
    }

    /**
     * Dropping a running page only forgets its callback; this method makes no call to the engine,
     * and the page's later result is ignored.
     */
    public void remove(NotePage page)
    {
        pendingPages.remove(page);
        runningPages.remove(page);
    }

    public void clear()
    {
        pendingPages.clear();
        runningPages.clear();
    }

    private void dispatchNext()
    {
        // Only decode one page at the same time.
        if (pendingPages.isEmpty() || !runningPages.isEmpty())
        {
            return;
        }

        // Picks the newest pending page. runningPages is filled after renderPage, which is still
        // in time because results reach handleMessage only as queued messages.
        NotePage page = lastPendingPage();
        PageCallback callback = pendingPages.remove(page);
        if (page != null && callback != null)
        {
            engine.renderPage(page, 1, engineCallback);
            runningPages.put(page, callback);
        }
    }

    /**
     * Walks every entry to reach the last inserted one, so it takes time in proportion to the
     * queue length. Example: with A, B and C enqueued while a page is rendering, C starts next,
     * then B, then A.
     */
    private NotePage lastPendingPage()
    {
        if (pendingPages.isEmpty())
        {
            return null;
        }

        Iterator<Map.Entry<NotePage, PageCallback>> iter = pendingPages.entrySet().iterator();
        Map.Entry<NotePage, PageCallback> entry = null;
        while (iter.hasNext())
        {
            entry = iter.next();
        }
        return entry != null ? entry.getKey() : null;
    }
}
