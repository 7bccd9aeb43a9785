/*
 * markSynced hands on to startTask, and isSynced to isRunning. The end of each chain is empty or
 * returns false, so an implementation that overrides neither name reports itself as not running.
 */
package com.torbedor.iReader.account;

/**
 * A task stamped when it starts; it stays current ("synced", "running") until a later task of its
 * kind is stamped. Implementers use one of two names per step; each hands on to the other.
 */
public interface SessionTimestamp {

    default void markSynced() {
        startTask();
    }

    default void startTask() {
    }

    default boolean isSynced() {
        return isRunning();
    }

    default boolean isRunning() {
        return false;
    }
}
