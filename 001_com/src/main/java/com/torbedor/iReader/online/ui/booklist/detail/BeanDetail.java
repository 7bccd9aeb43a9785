/*
 * Serializable data for one book list's detail page. It holds like, favourite, comment and share
 * counts, tag and timestamps, and flags kept as strings. It also holds the owner's name, nick,
 * avatar and level, and a type code. The list's books and its supplementary books are kept as
 * AbsBeanDetail entries, and a BeanUpdate holds the list's editable header.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import java.io.Serializable;
import java.util.ArrayList;

public class BeanDetail implements Serializable {

    public int                         mLikeNum;
    public int                         mFavNum;
    public int                         mCommentNum;
    public int                         mShareNum;
    public String                      mTag;
    public String                      mUpdateTime;
    public String                      mCreateTime;
    public String                      mLikeAble;
    public String                      mFavAble;
    public String                      mStatus;
    public String                      mUserName;
    public String                      mUserNick;
    public String                      mAvatarUrl;
    public int                         mUserLevel;

    public int                         mType;

    public ArrayList<AbsBeanDetail>    mDetailBookList;
    /**
     * Created together with the bean so header fields can be read or filled without a null check;
     * the two book lists start out null.
     */
    public BeanUpdate                  mBeanUpdate     = new BeanUpdate();
    public ArrayList<AbsBeanDetail>	   mReplenishBookList;	
}
