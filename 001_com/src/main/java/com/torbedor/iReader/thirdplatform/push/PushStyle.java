/*
 * Describes how a push notification is drawn: a style code held as a string, optional title,
 * content and background colors, and a list of per-image items. onParser fills it from a style
 * string and a JSON object. The getters turn the stored color strings into Android color ints.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.graphics.Color;
import android.text.TextUtils;

import com.torbedor.iReader.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushStyle implements Serializable {

	/**
	 * style=0  无图
	 * style=1  小图、大图；左侧小图，右侧大图
	 * style=2  大图；上下两张大图
	 * style=3
	 * style=4  小图、大图、按钮；左侧为小图，右侧为大图，下面展示按钮
	 */
	public String mPushStyle;
	/**
	 * Color strings must be in a format Color.parseColor accepts, such as "#RRGGBB". Keys missing
	 * from the JSON leave them empty.
	 */
	public String mTitleColor;
	public String mContentColor;
	public String mBgColor;
	public List<PushStyleItem> mStyles;
	
	public static final int STYLE_TYPE_DEFAULT = 0x00; //不带图片
	public static final int STYLE_TYPE_SMALL_PIC = 0x01; //左侧图片
	public static final int STYLE_TYPE_BIG_PIC = 0x02; //右侧图片
	public static final int STYLE_TYPE_SMALL_PIC_BUTTON = 0x03; //左侧图片+带按钮
	public static final int STYLE_TYPE_BIG_PIC_BUTTON = 0x04; //右侧图片+带按钮	
	public static final int STYLE_SMALLPIC_INDEX = 0x01;
	public static final int STYLE_BIGPIC_INDEX = 0x00;
	
	/**
	 * These are the values compared against mPushStyle; STYLE_ONE is the default and STYLE_TWO is
	 * the one hasCustom checks for.
	 */
	public static final int STYLE_ONE = 0x04;
	public static final int STYLE_TWO = 0x05;
	
	
	public PushStyle() {
		mPushStyle = String.valueOf(STYLE_ONE);
	}
	
	/**
	 * True only when all three colors are non-empty.
	 */
	public boolean hasStyleColor(){
		if(!StringUtil.isEmpty(mTitleColor) && !StringUtil.isEmpty(mContentColor) 
				&& !StringUtil.isEmpty(mBgColor)){
			return true;
		}
		return false;
	}
	
	/**
	 * Compares the exact string, so "5" matches but "05" or " 5" do not.
	 */
	public boolean hasCustom(){
		if(!StringUtil.isEmpty(mPushStyle) && mPushStyle.equals(String.valueOf(STYLE_TWO))){
			return true;
		}
		return false;
	}

	/**
	 * An empty color gives 0, which is fully transparent. A non-empty string that Color.parseColor
	 * cannot read throws IllegalArgumentException.
	 */
	public int getContentColor(){
		return StringUtil.isEmpty(mContentColor) ? 0 : Color.parseColor(mContentColor);
	}
	
	public int getTitleColor(){
		return StringUtil.isEmpty(mTitleColor) ? 0 : Color.parseColor(mTitleColor);
	}
	
	public int getBackgroundColor(){
		return StringUtil.isEmpty(mBgColor) ? 0 : Color.parseColor(mBgColor);
	}
	
	
	/**
	 * A null or empty style becomes "4". With null json, the colors and item list keep their
	 * earlier values. A missing or empty "info" array also keeps the earlier list instead of
	 * clearing it.
	 */
	public void onParser(String style, JSONObject json){
		mPushStyle = style;
		/**
		 * 以前没有style返回值的，有style值为null, 导至版本混乱
		 */
		if (TextUtils.isEmpty(mPushStyle)){
			mPushStyle = String.valueOf(STYLE_ONE);
		}
		if(json != null){
			mTitleColor = json.optString("tfc", "");
			mContentColor = json.optString("cfc", "");
			mBgColor = json.optString("bc", "");
		
		   JSONArray array = json.optJSONArray("info");
		   if( array != null && array.length() > 0){
			   mStyles = new ArrayList<>();
			   int len = array.length();
			   for(int i=0; i<len; i++){
				   try{
					   // An entry that is not an object, or that lacks an integer index or type,
					   // throws JSONException and is skipped, so mStyles can end up shorter than
					   // the array or empty.
					   JSONObject obj = array.getJSONObject(i);
					   PushStyleItem itemObj = new PushStyleItem();
					   itemObj.index = obj.getInt("index");
					   itemObj.type = obj.getInt("type");
					   itemObj.skipUrl = obj.optString("skipUrl");
					   
					   itemObj.bgColor = obj.optString("bc");
					   itemObj.contentColor = obj.optString("cfc");
					   itemObj.titleColor = obj.optString("tfc");
					   itemObj.imageUrl = obj.optString("img");
					   
					   itemObj.leftButtonText = obj.optString("leftButtonText");
					   itemObj.leftButtonLink = obj.optString("leftButtonLink");
					   
					   itemObj.rightButtonText = obj.optString("rightButtonText");
					   itemObj.rightButtonLink = obj.optString("rightButtonLink");
					   mStyles.add(itemObj);
				   }catch(JSONException e){
					  continue; 
				   }
			   }
		   }
		}
	}
	
	/**
	 * Inner, not static, so each item holds a reference to its PushStyle. That outer object is
	 * Serializable too, which lets items serialize along with it.
	 */
	public class PushStyleItem implements Serializable{
		public int index;
		public int type;
		public String skipUrl;
		public String bgColor;
		public String contentColor;
		public String titleColor;
		public String imageUrl;
		public String leftButtonText;
		public String leftButtonLink;
		public String rightButtonText;
		public String rightButtonLink;
	}
	
}
