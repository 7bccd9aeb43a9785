/*
 * Plain field holder for one magazine issue, used only within the chap package.
 */
package com.torbedor.iReader.read.chap;

/**
 * One issue of a magazine as its chapter list gives it: book id, name, display name, issue
 * version, date and cover.
 */
class BookItem2 {
    String bid;
    String name;
    String displayName;
    String vid;
    String date;
    String pic;
}
