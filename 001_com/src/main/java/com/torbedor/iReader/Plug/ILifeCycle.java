/*
 * Six callbacks in fragment lifecycle order, from onCreate to onDestory. Each receives the
 * fragment that reached that step, so an implementation holds no fragment of its own.
 */
package com.torbedor.iReader.Plug;

import android.support.v4.app.Fragment;

/**
 * Work of a plug-in class, loaded by name, that follows a fragment's lifecycle: each call gets
 * the fragment that reached that step.
 */
public interface ILifeCycle {
    void onCreate(Fragment fragment);

    void onStart(Fragment fragment);

    void onResume(Fragment fragment);

    void onPause(Fragment fragment);

    void onStop(Fragment fragment);

    void onDestory(Fragment fragment);
}
