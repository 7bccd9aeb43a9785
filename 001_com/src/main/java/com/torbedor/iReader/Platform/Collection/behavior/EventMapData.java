/*
 * A flat bag of public fields with no logic. Page, clicked-resource and block fields are strings,
 * blocks holds the shown ExposeBlock objects, and ext is a raw Map whose entries join the event's
 * keys.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.List;
import java.util.Map;

/**
 * One click or exposure event: page, clicked resource, block and extra values. Util.clickEvent /
 * showEvent send its public fields as the event's keys; the entries of ext are merged in.
 */
public class EventMapData {
    public String page_type;
    public String page_name;
    public String page_key;
    public String cli_res_type;
    public String cli_res_id;
    public String cli_res_name;
    public String cli_res_pos;
    public String block_type;
    public String block_name;
    public String block_id;
    public String block_pos;
    public String station_uid;
    public String biz_type;
    public List<ExposeBlock> blocks;
    /**
     * Raw Map type, so keys and values are not type-checked when they are put in.
     */
    public Map ext;
}
