/*
 * Loads classes for the host app by asking the parent loader first and then searching the
 * registered plugin dex elements in the order they were added. Elements sit in a growable array
 * whose first count slots are filled. removeDexElement shifts later entries left, so search order
 * stays insertion order. Some names are refused outright, namely app R classes before onCreate has
 * run and several android framework packages.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;

import dalvik.system.PathClassLoader;

public class PluginClassLoader extends PathClassLoader {

    /**
     * Slots 0 to count-1 hold elements; the rest are null.
     */
    private DexElement[] elements = null;

    private int count = 0;

    private final static int INITIAL_SIZE = 20;

    private final static int GROWTH_STEP = 6;

    public PluginClassLoader(ClassLoader parent) {
        // The inherited loader gets an empty dex path; the overriding loadClass never uses the
        // inherited lookup.
        super("", parent);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public DexElement[] getElements() {
        return elements;
    }

    public void addDexElement(String dexPath, String plugName, String libPath, String newSkinDexPath) {
        // The array is allocated lazily and grows by a fixed step when full: 20, then 26, then 32
        // slots.
        if (this.elements == null) {
            elements = new DexElement[INITIAL_SIZE];
        } else if (count == elements.length) {
            int oldCapicity = elements.length;
            DexElement[] oldElements = elements;
            elements = new DexElement[oldCapicity + GROWTH_STEP];
            System.arraycopy(oldElements, 0, elements, 0, oldCapicity);
        }
        String optimizedDirectory = PluginUtil.getDexCacheParentDirectPath(dexPath);

        // Each element gets an optimized-code directory derived from its dex path, and shares this
        // loader's parent.
        DexElement dexElement = new DexElement(dexPath, plugName, optimizedDirectory, libPath, newSkinDexPath, getParent());
        elements[count++] = dexElement;
    }

    public void removeDexElement(String plugName) {
        if (elements == null || TextUtils.isEmpty(plugName)) {
            return;
        }
        // Only the first element with a matching name is removed; e.g. with count 3 and a match at
        // index 0, two entries shift left and slot 2 is nulled.
        for (int i = 0; i < count; i++) {
            if (plugName.equals(elements[i].getPlugName())) {
                if (i != count - 1) {
                    System.arraycopy(elements, i + 1, elements, i, count - 1 - i);
                }
                elements[--count] = null;
                break;
            }
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Until the application's onCreate has run, R classes from the app's own packages are
        // rejected without any lookup.
        if (!APP.mCalledOnCreate && name.endsWith(".R") && (name.startsWith("com.torbedor") || name.startsWith("com.vellelor"))) {
            throw new ClassNotFoundException(name + " in loader ");
        }
        Class localClass1;
        try {
            // The parent wins, so a plugin cannot replace a class the parent can load.
            localClass1 = getParent().loadClass(name);
        } catch (ClassNotFoundException e1) {
            localClass1 = null;
        }
        if (localClass1 != null) {
            return localClass1;
        }
        // Classes in these framework packages are never searched for in plugins.
        if (name.startsWith("android.webkit.")
                || name.startsWith("android.widget.")
                || name.startsWith("android.app.")) {
            throw new ClassNotFoundException(name + " in loader ");
        }
        DexElement[] dexElements = elements;
        if (dexElements != null) {
            // The first element that returns a class wins; a ClassNotFoundException from one
            // element moves the search on to the next.
            for (int i = 0; i < count; i++) {
                DexElement dexElement = null;
                Class localClass2;
                if (dexElements[i] != null) {
                    dexElement = dexElements[i];
                    try {
                        localClass2 = dexElement.loadPluginClass(name);
                        if (localClass2 != null) {
                            return localClass2;
                        }
                    } catch (ClassNotFoundException e) {
                    }
                }
            }
        }
        throw new ClassNotFoundException(name + " in loader " + this);
    }

    public int getCount() {
        return count;
    }
}
