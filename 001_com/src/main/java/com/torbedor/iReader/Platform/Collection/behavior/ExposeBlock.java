/*
 * The same shape as BlockRes one level up: a block's own id, name, type and pos, plus the BlockRes
 * list it shows.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.alibaba.fastjson.JSON;

import java.util.List;

/** A block shown on a page in an exposure event, with the resources it shows. */
public class ExposeBlock {
    public String id;
    public String name;
    public String type;
    public String pos;
    /**
     * Serialised with the block, so each resource appears as a nested JSON object inside the
     * block's array.
     */
    public List<BlockRes> res;

    /** The event sends the block list as text: each block as its JSON object. */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
