/*
 * Keeps one process-wide instance, which only subclasses can set and which is null until then.
 * overridePendingTransition looks up the name plus ".in" and ".out", e.g. "slide" becomes
 * "slide.in" and "slide.out".
 */
package com.landicorp.android.finance.app;

import android.app.Activity;

public abstract class AnimationManager {
	private static AnimationManager instance;
	
	public static AnimationManager getDefaultInstance(){
		return instance;
	}
	
	protected static void setDefaultInstance(AnimationManager instance){
		AnimationManager.instance = instance;
	}
	
	public abstract int getAnimationByName(String name);
	
	public void overridePendingTransition(Activity activity,String animName){
		activity.overridePendingTransition(getAnimationByName(animName + ".in"),getAnimationByName(animName + ".out"));
	}
}
