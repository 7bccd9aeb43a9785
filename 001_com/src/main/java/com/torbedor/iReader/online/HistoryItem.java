package com.torbedor.iReader.online;

/** A row of the history table: the visited address or entry text, stored in its info column. */
public class HistoryItem {
    public String info;
}
