/*
 * Four public strings. toString serialises the object with fastjson, so the event text shows it as
 * a JSON object and, with fastjson's defaults, leaves out null fields.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.alibaba.fastjson.JSON;

/** One resource (book, ad, link ...) inside an ExposeBlock. */
public class BlockRes {
    public String id;
    public String name;
    public String type;
    public String pos;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
