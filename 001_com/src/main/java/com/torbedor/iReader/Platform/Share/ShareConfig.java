package com.torbedor.iReader.Platform.Share;

/** The share status that plugins hand to a web share, to set its options (WeChat friend style). */
public class ShareConfig extends ShareStatus {
}
