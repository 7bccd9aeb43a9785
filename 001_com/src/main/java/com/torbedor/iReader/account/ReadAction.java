/*
 * Stores one reading session as open and close timestamps; BookReadRecord keeps these in a list.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;

class ReadAction implements Serializable
{
    private static final long serialVersionUID = -5792094570740211590L;
    
    // 开始时间
    public long openTime;
    // 关闭时间
    public long closeTime;
}
