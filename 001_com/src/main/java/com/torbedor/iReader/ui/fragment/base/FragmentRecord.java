/*
 * Holds a BaseFragment together with its class name, arguments and saved-state bundle, so the
 * fragment can be torn down and later rebuilt from the record. A static name-to-class map is
 * shared by all records and guarded by the FragmentRecord class lock. It lets a record resolve its
 * class from the stored name after the fragment instance is gone.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

public class FragmentRecord {

    /**
     * Shared by every record, and every access synchronizes on FragmentRecord.class; entries are
     * removed only by clearClasses.
     */
    private static ArrayMap<String, Class> classesByName = new ArrayMap<>();

    String className = null;
    BaseFragment fragment = null;
    Bundle arguments = null;

    Bundle savedState = null;

    public FragmentRecord() {}

    /**
     * Registers the fragment's class under its name so getFragmentClass and findClass can resolve
     * it later; fragment must be non-null.
     */
    public FragmentRecord(BaseFragment fragment) {
        this.fragment = fragment;
        className = fragment.getClass().getName();
        synchronized (FragmentRecord.class) {
            classesByName.put(className, fragment.getClass());
        }
        this.arguments = fragment.getArguments();
    }

    /**
     * An empty bundle leaves any earlier savedState in place, so a previous non-empty snapshot
     * survives.
     */
    public void saveState(Fragment fragment) {
        Bundle b = new Bundle();
        fragment.onSaveInstanceState(b);
        if (!b.isEmpty()) {
            savedState = b;
        }
    }

    /**
     * Calls the teardown callbacks in view, fragment, detach order, then drops the reference; a
     * second call finds null and only re-clears it.
     */
    public void destroy() {
        if (fragment != null) {
            fragment.onDestroyView();
            fragment.onDestroy();
            fragment.onDetach();
        }
        fragment = null;
    }

    /**
     * Returns null when className is null or was never registered, as on a record built with the
     * no-arg constructor.
     */
    public Class getFragmentClass() {
        synchronized (FragmentRecord.class) {
            return classesByName.get(className);
        }
    }

    public static Class findClass(String className) {
        if (className == null) {
            return null;
        }
        synchronized (FragmentRecord.class) {
            return  classesByName.get(className);
        }
    }

    public static void putClass(String className, Class clazz) {
        if (className == null || clazz == null) {
            return;
        }
        synchronized (FragmentRecord.class) {
           classesByName.put(className, clazz);
        }
    }

    public String getClassName() {
        return className;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Afterwards getFragmentClass returns null for every record until classes are registered
     * again.
     */
    public static void clearClasses() {
        synchronized (FragmentRecord.class) {
            classesByName.clear();
        }
    }
}
