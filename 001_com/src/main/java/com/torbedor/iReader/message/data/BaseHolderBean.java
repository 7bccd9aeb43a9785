package com.torbedor.iReader.message.data;

import java.io.Serializable;

/**
 * 描述：消息中心不同消息样式对象接口
 */
public abstract class BaseHolderBean implements Serializable {
    /**
     * 获取样式名称
     */
    public abstract String getStyleName();

}
