/*
 * Delivers Intents to in-process receivers without the system broadcast machinery. Receivers are
 * stored as weak references mapped to their IntentFilter, and a receiver gets an Intent when its
 * filter lists the Intent's action. Delivery calls onReceive directly, with a null Context, on the
 * sender's thread while holding the lock on the map. The ordered send sorts matches by filter
 * priority and lets any receiver stop the rest; the plain send ignores both.
 */
package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.internal.util.Predicate;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ActionObservable {

    /**
     * WeakReference keys compare by identity, so finding a receiver takes a linear scan comparing
     * get() against it. Entries whose referent was collected stay until the next unregister call
     * removes them.
     */
    protected final ConcurrentHashMap<WeakReference<ActionReceiver>, IntentFilter> mObservers
            = new ConcurrentHashMap<WeakReference<ActionReceiver>, IntentFilter>();

    public ActionObservable() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void registerBroadcastReceiver(ActionReceiver observer, IntentFilter filter) {
        if (observer == null || filter == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            if (containsReceiver(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            // A fresh WeakReference per registration, so the map does not keep the receiver alive.
            mObservers.put(new WeakReference<ActionReceiver>(observer), filter);
        }
    }

    private boolean containsReceiver(ActionReceiver observer) {
        for (WeakReference<ActionReceiver> key : mObservers.keySet()) {
            if (key != null && key.get() == observer) {
                return true;
            }
        }
        return false;
    }

    public void unregisterBroadcastReceiver(ActionReceiver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> iterator = mObservers.keySet().iterator();
            while (iterator.hasNext()) {
                WeakReference<ActionReceiver> reference = iterator.next();
                // Besides the given receiver, this also sweeps out every entry whose receiver has
                // been collected.
                if (reference == null || reference.get() == null || reference.get() == observer) {
                    iterator.remove();
                }
            }
        }
    }

    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    public boolean sendOrderedBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        boolean result = false;
        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> iterator = mObservers.keySet().iterator();
            // Ordered by compareTo, highest priority first; equal priorities all stay.
            java.util.List<ActionReceiver> receives = new java.util.ArrayList<ActionReceiver>();
            while (iterator.hasNext()) {
                WeakReference<ActionReceiver> reference = iterator.next();
                if (reference == null || reference.get() == null) {
                    continue;
                }
                IntentFilter ft = mObservers.get(reference);
                if (ft == null) {
                    continue;
                }
                if (ft.hasAction(intent.getAction())) {
                    // The filter's priority is copied onto the receiver because compareTo sorts on
                    // that field; it is only refreshed during ordered sends.
                    reference.get().priority = ft.getPriority();
                    receives.add(reference.get());
                }
            }
            java.util.Collections.sort(receives);
            /**
             *  按优先级发送接收事件
             */
            for (ActionReceiver tmp : receives) {
                // Cleared before each call so an abort left over from an earlier broadcast cannot
                // stop this one.
                tmp.aborted = false;
                tmp.onReceive(null, intent);
                // E.g. matching priorities 10, 0 and 5 run in the order 10, 5, 0; if the receiver
                // at 5 calls abortBroadcastImp, the one at 0 never runs and true is returned.
                if (tmp.getAbortBroadcastImp()) {
                    /**
                     * 如果一个receiver拒绝接收就跳出循环
                     */
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void sendBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        synchronized (mObservers) {
            // Map iteration order is unspecified, and receivers' abort flags and priorities are
            // neither read nor changed here.
            for (WeakReference<ActionReceiver> key : mObservers.keySet()) {
                if(key != null && key.get() != null){
                    IntentFilter ft = mObservers.get(key);
                    if(ft == null){
                        continue;
                    }
                    if(ft.hasAction(intent.getAction())){
                        key.get().onReceive(null,intent);
                    }
                }
            }
        }
    }

    /**
     * 按优先级排序的接收者
     */
    public static abstract class ActionReceiver extends BroadcastReceiver implements Comparable<ActionReceiver> {
        /**
         * Set by abortBroadcastImp during onReceive and reset by the ordered send before each
         * delivery.
         */
        private boolean aborted;

        private int priority;

        public ActionReceiver() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public void abortBroadcastImp(){
            ActionReceiver.this.aborted = true;
        }

        public boolean getAbortBroadcastImp(){
            return this.aborted;
        }

        @Override
        public int compareTo(ActionReceiver another) {
            if(this.priority > another.priority){
                return -1;
            } else if(this.priority == another.priority){
                return 0;
            } else {
                return 1;
            }
        }
    }
}
