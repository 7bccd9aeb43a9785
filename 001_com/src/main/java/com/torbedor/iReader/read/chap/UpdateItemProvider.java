/*
 * Source of update-check items, capped by the caller's maxNum.
 */
package com.torbedor.iReader.read.chap;

import java.util.ArrayList;

/**
 * Gives the books to check for updates, at most maxNum of them.
 */
interface UpdateItemProvider {
    ArrayList<BookUpdateItem> provideItems(int maxNum);
}
