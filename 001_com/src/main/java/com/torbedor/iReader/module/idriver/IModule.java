/*
 * Defines what a loadable module provides: an attach hook, the binder that callers reach it
 * through, and page-name lookup.
 */
package com.torbedor.iReader.module.idriver;

/**
 * A module that ModuleManager loads by class name: its binder and its page entry names.
 */
public interface IModule {
    void attach();

    IBinder getBinder();

    String getEnterName(String pageName);
}
