/*
 * Receives one untyped argument from each notification it subscribes to.
 */
package com.torbedor.iReader.ui.extension.pop.item;

/** Told by ObserverManager.notifyObservers, with its argument (e.g. the number of shelf classes). */
public interface Observer2 {
    void update(Object arg);
}
