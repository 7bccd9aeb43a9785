/*
 * Holds a splash entry's book id, two URLs and a shown flag that starts false.
 */
package com.torbedor.iReader.tools;

public class SplashBookInfo {
    public int bookId;
    public String url;
    public String picUrl;
    public boolean hasShow = false;
}
