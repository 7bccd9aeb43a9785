/*
 * A serializable holder of one public address string and nothing else.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

/** Base of the shelf header items that can be played: the address of their audio. */
public class PlayTasker implements Serializable {
    public String mUrl;
}
