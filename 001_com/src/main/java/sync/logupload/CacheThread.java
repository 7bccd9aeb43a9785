/*
 * Runs the given LogCache's process() on a new thread that starts as soon as it is constructed; a
 * null cache makes the thread do nothing.
 */
package sync.logupload;

public class CacheThread extends Thread {
    private LogCache cache;

    public CacheThread(LogCache cache)
    {
        this.cache = cache;
        start();
    }

    @Override
    public void run()
    {
        if (cache != null)
        {
            cache.process();
        }
    }
}
