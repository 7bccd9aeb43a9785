package com.torbedor.iReader.online.ui;

/** The renewed-order page ("url" extra), opened when a chapter's order has to be placed again. */
public class ActivityReFee extends ActivityWeb {
}
