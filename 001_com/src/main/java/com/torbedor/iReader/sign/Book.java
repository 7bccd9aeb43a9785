/*
 * Serializable book record that doParseCalendar in DigestData fills for calendar cards.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

public class Book implements Serializable {
    public String name;
    public String author;
    public String image;
    public String id;
    public String url;
    public int type;
}
