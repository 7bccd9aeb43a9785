/*
 * Base contract for a push provider. Start, stop, alias binding, aid, platform code and channel
 * name must be implemented. Application-create, pause, resume and setAlias default to doing
 * nothing, and isAliasSet defaults to false.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

public abstract class PushAgent {
	public void onApplicationCreate(Context context){}
	public abstract void startPush(Context context);
	public abstract void stopPush(Context context);
	public abstract void bindAlias(Context context, String alias);
	public abstract String getAid();
	public abstract int getPlatformCode();
	public abstract String getChannelName();
	public void onPause(Context context){
		
	}
	public void onResume(Context context) {
		
	}
	public void setAlias(Context context, String alias) {
		
	}
	public boolean isAliasSet(){
		return false;
	}
}
