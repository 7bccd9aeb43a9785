/*
 * Keeps a stack of overlay AbsWindow views over an activity's content or a fragment's root view,
 * keyed by resource id. The LinkedHashMap keeps opening order, so its last entry counts as the top
 * window for the back key and for isWindowTopMenu. show builds a window and then adds it under the
 * shared static Lock, refusing an id that is already present. Closing runs the other way: the
 * window reports through windowListener, and closeWindow posts a task that detaches it and drops
 * its map entry. The menu queries all test the map for the key 900000000.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class WindowControl implements IWindowControl
{
    /** 添加和移除窗体时使用的可重入锁（在任意时刻仅有一个线程持有该锁） */
    public static final ReentrantLock Lock = new ReentrantLock();
    /**
     * Insertion order equals opening order; iterating to the end yields the most recently added
     * window.
     */
    private LinkedHashMap<Integer, AbsWindow> windows;
    private FrameLayout.LayoutParams layoutParams;
    private Activity activity;
    private BaseFragment fragment;

    public WindowControl(Activity activity, BaseFragment fragment)
    {
        super();
        this.activity = activity;
        this.fragment = fragment;
        windows = new LinkedHashMap<>();
        // Every window is added filling its parent in both directions.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public WindowControl(Activity activity2)
    {
        // A null fragment makes addWindow and dispathKey use the activity path.
        this(activity2, null);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public WindowControl(BaseFragment fragment2)
    {
        // The activity is taken from the fragment, so the fragment must already return one here.
        this(fragment2.getActivity(), fragment2);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /** 手机 back 键（有 fragment 时还有 menu 键）关闭最顶上的窗体 */
    public boolean dispathKey(KeyEvent ev)
    {
        if (windows.isEmpty())
        {
            return false;
        }
        AbsWindow value = null;
        if (ev.getAction() == KeyEvent.ACTION_DOWN && (ev.getKeyCode() == KeyEvent.KEYCODE_BACK || (fragment != null && ev.getKeyCode() == KeyEvent.KEYCODE_MENU)))
        {
            // Walks the whole map so value ends as the last-added window, the one to close.
            for (Map.Entry<Integer, AbsWindow> entry : windows.entrySet())
            {
                value = entry.getValue();
            }
        }
        if (value != null)
        {
            // Consumes the key event; the map entry goes away later, once the window reports its
            // close through windowListener.
            value.close();
            return true;
        }
        else {
            // Key-up events and other key codes are not consumed, even with windows open.
            return false;
        }
    }

    public void resetByMultiWindow(boolean isMultiWindoModeOn)
    {
        // Forwards the change to every open window in opening order, skipping null values.
        Iterator<AbsWindow> iter = windows.values().iterator();
        AbsWindow window = null;
        while (iter.hasNext())
        {
            window = iter.next();
            if (window != null)
            {
                window.resetByMultiWindow(isMultiWindoModeOn);
            }
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        Iterator<AbsWindow> iter = windows.values().iterator();
        AbsWindow window = null;
        while (iter.hasNext())
        {
            window = iter.next();
            if (window != null)
            {
                window.onMultiWindowModeChanged(isInMultiWindowMode);
            }
        }
    }

    public void show(int resId, AbsWindow window)
    {
        // A null window is ignored; otherwise build runs before addWindow, so it runs even when
        // addWindow rejects a duplicate id.
        if (window == null)
        {
            return;
        }
        LOG.I("LOG", "----------show------------");
        window.build(resId);
        addWindow(resId, window);
    }

    public void dissmiss(int resId)
    {
        // Looks the view up in the activity window, not in the map, and casts it, so whatever
        // carries resId there must be an AbsWindow.
        View view = activity.getWindow().findViewById(resId);
        if (view == null)
        {
            return;
        }
        ((AbsWindow) view).close();
    }

    public void dismissWithoutAnimation(int resId)
    {
        View view = activity.getWindow().findViewById(resId);
        if (view == null)
        {
            return;
        }
        ((AbsWindow) view).closeWithoutAnimation();
    }

    public void showWithoutAnimation(int resId, AbsWindow window)
    {

    }

    public synchronized boolean isShowing(int resId)
    {
        return windows.containsKey(Integer.valueOf(resId));
    }

    public boolean hasShowWindow()
    {
        return windows.size() != 0;
    }

    public boolean canShowMenu()
    {
        // The first clause makes the second one reduce to isEmpty(), so this is true only when no
        // window at all is open.
        return !windows.containsKey(900000000) && (windows.containsKey(900000000) || windows.isEmpty());
    }
    public void clear()
    {
        windows.clear();
    }

    public boolean canCloseMenu()
    {
        return isWindowTopMenu();
    }

    public boolean canOpenMenu()
    {
        if (windows.isEmpty())
        {
            return true;
        }
        // Reached only with a non-empty map, where size() <= 0 is false, so any open window makes
        // this return false.
        return !windows.containsKey(900000000) && windows.size() <= 0;
    }

    public boolean hasShowMenu()
    {
        return windows.containsKey(900000000);
    }

    public boolean isWindowTopMenu()
    {
        // Stays -1 for an empty map, so the result is then false; otherwise it holds the
        // last-added key.
        int resId = -1;
        Iterator<Map.Entry<Integer, AbsWindow>> iterator = windows.entrySet().iterator();
        while (iterator.hasNext())
        {
            resId = iterator.next().getKey();
        }
        return resId == 900000000;
    }

    public AbsWindow getWindow(int resId)
    {
        return windows.get(Integer.valueOf(resId));
    }

    public AbsWindow getMenuWindows()
    {
        return getWindow(900000000);
    }



    private void closeWindow(final int resId)
    {
        // Removal runs later as a posted task rather than inside the close callback that triggered
        // it.
        IreaderApplication.getInstance().getHandler().post(new Runnable()
        {
            {
                if (Boolean.FALSE)
                {
                    System.out.println(Predicate.class);
                }
            }

            public void run()
            {
                try
                {
                    Lock.lock();
                    // A missing entry, for example from a second close for the same id, leaves
                    // everything unchanged.
                    AbsWindow window = windows.get(Integer.valueOf(resId));
                    if (window != null)
                    {
                        LOG.I("LOG", "----------tryCloseWindow------------");
                        ViewGroup group = (ViewGroup) window.getParent();
                        if (group != null)
                        {
                            group.removeView(window);
                        }
                        // Detaches the window from its parent, empties its children, then forgets
                        // it so the id can be shown again.
                        window.removeAllViewsInLayout();
                        windows.remove(Integer.valueOf(resId));
                    }
                }
                catch (Exception e)
                {

                }
                finally
                {
                    Lock.unlock();
                }
            }
        });
    }

    private void addWindow(int resId, AbsWindow window)
    {
        try
        {
            Lock.lock();
            // An existing view with this id, or an existing map entry, means the window is already
            // shown; the early return still releases the lock in finally.
            View winview = fragment != null ? fragment.findViewById(resId) : activity.getWindow().findViewById(resId);
            if (winview != null || windows.get(Integer.valueOf(resId)) != null)
            {
                return;
            }
            // The entry is recorded before the view is attached, so isShowing reports true while
            // attaching.
            windows.put(Integer.valueOf(resId), window);
            // Wires close events back to closeWindow; without it a closed window would stay in the
            // map.
            window.setListenerWindow(windowListener);
            if (fragment != null)
            {
                ((ViewGroup) fragment.getView()).addView(window, layoutParams);
            }
            else {
                activity.addContentView(window, layoutParams);
            }
            // Called only after the view is attached to its container.
            window.onOpen();
        }
        catch (Exception e)
        {
            // Rolls back only an entry that belongs to this window and that never got attached,
            // leaving any other entry for the id untouched.
            if (windows.get(Integer.valueOf(resId)) == window && window.getParent() == null)
            {
                windows.remove(Integer.valueOf(resId));
            }
        }
        finally
        {
            Lock.unlock();
        }
    }

    private ListenerWindow windowListener = new ListenerWindow()
    {
        {
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        public void onOpen(int resId, AbsWindow window)
        {
            // The status listener is optional; a null one is skipped.
            if (window.getListenerWindowStatus() != null)
            {
                window.getListenerWindowStatus().onOpened(resId);
            }
        }

        public void onClose(int resId, AbsWindow window)
        {
            // Posts the removal and then notifies the status listener straight away, so onClosed
            // can run while the entry is still in the map.
            closeWindow(resId);
            if (window.getListenerWindowStatus() != null)
            {
                window.getListenerWindowStatus().onClosed(resId);
            }
        }
    };
}
