/*
 * The chains end in empty bodies, so a result that no implementation overrides is silently
 * dropped. An override placed earlier in a chain cuts off the later links unless it calls them
 * itself.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.List;

/**
 * Result of a cloud list request: one page of items, or an error text. Callers implement it under
 * one of several names; each name hands on to the next, so the result reaches whichever one an
 * implementation overrides.
 */
public interface CloudListCallback<T> {
    default void onLoadSuccess(int page, List<T> list, int totalPage, int totalCount) {
        onSuccess(page, list, totalPage, totalCount);
    }

    default void onSuccess(int page, List<T> list, int totalPage, int totalCount) {
        onLoaded(page, list, totalPage, totalCount);
    }

    default void onLoaded(int page, List<T> list, int totalPage, int totalCount) {
    }

    default void onLoadFail(String error) {
        onFailure(error);
    }

    default void onFailure(String error) {
        onError(error);
    }

    default void onError(String error) {
    }
}
