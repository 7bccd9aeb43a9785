/*
 * One button or ad entry in a dynamic charging template, each field filled by fastjson from the
 * lower-case key named in its annotation.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class FeeButton {

    @JSONField(name = "type")
    public String mType;
    @JSONField(name = "name")
    public String mName;
    @JSONField(name = "desc")
    public String mDesc;
    @JSONField(name = "isLight")
    public boolean isLight;
    @JSONField(name = "url")
    public String mUrl;
}
