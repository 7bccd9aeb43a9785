package com.torbedor.iReader.live;

/** A live-room notice that LiveNoticeView shows. */
public class LiveNotice {
    /** Anchor number. */
    public String a;
    /** Time stamp of the notice (kept as the last one shown). */
    public long b;
    /** Room id. */
    public String c;
    /** Title. */
    public String d;
    /** Avatar image URL. */
    public String e;
    /** Subtitle; empty hides the subtitle line. */
    public String f;
}
