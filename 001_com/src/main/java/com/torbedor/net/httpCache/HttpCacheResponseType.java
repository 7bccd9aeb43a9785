/*
 * Tells the receiver what type to cast the result object to.
 */
package com.torbedor.net.httpCache;

/** What a cached request delivers: the body as bytes or as a string, or an error. */
public enum HttpCacheResponseType {
    Bytes, Strings, Error
}
