/*
 * Launches an Android activity for a step. It builds the component from a package, either the
 * configured one or the home activity's own, and a class name. It starts the activity from the
 * current top activity, then applies a transition animation. hasUI always reports true for this
 * step type.
 */
package com.landicorp.android.finance.transaction.step;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.landicorp.android.finance.app.AnimationManager;
import com.landicorp.android.finance.transaction.TransactionContext;

public class UIStep extends AbstractStep{

	private String activityClass;
	private String activityPackage;
	private String animation;

	public UIStep(String stepId, String fieldId,boolean isAnonymous) {
		super(stepId, fieldId,isAnonymous);
	}

	@Override
	public void onExecute(TransactionContext context) {
		// Without a configured package, the application's own package from the home activity is
		// used.
		String pack = activityPackage == null? context.getHomeActivity().getPackageName():activityPackage;
		// A class name that already starts with the package is used as is; otherwise it is treated
		// as relative. For example, package "com.a" and class "ui.Pay" give "com.a.ui.Pay".
		String clsName = activityClass.startsWith(pack)? activityClass : pack+"."+activityClass;
		ComponentName comp = new ComponentName(pack, clsName);
		Intent intent = new Intent();
		intent.putExtra("request_version", "1.0");
		intent.setComponent(comp);
		context.getTopActivity().startActivity(intent);
		// The value "none" disables the transition entirely with zero enter and exit animations.
		if(animation != null && animation.equals("none")){
			context.getTopActivity().overridePendingTransition(0, 0);
		}else{
			// Otherwise the default AnimationManager is asked for "next", or "<animation>.next"
			// when set, so "fade" gives "fade.next". Nothing is applied if no default manager
			// exists.
			AnimationManager am = AnimationManager.getDefaultInstance();
			if(am != null)
				am.overridePendingTransition(context.getTopActivity(),animation ==null? "next" : animation+".next");
		}
	}
	@Override
	public void finish(Activity parent, String nextStepId) {
		// Only delegates to the parent and adds no behavior.
		super.finish(parent, nextStepId);
	}

	@Override
	public boolean hasUI() {
		return true;
	}

	public String getActivityClass() {
		return activityClass;
	}

	public void setActivityClass(String activityClass) {
		this.activityClass = activityClass;
	}

	public String getActivityPackage() {
		return activityPackage;
	}

	public void setActivityPackage(String activityPackge) {
		this.activityPackage = activityPackge;
	}

	public String getAnimation() {
		return animation;
	}

	public void setAnimation(String animation) {
		this.animation = animation;
	}

	@Override
	public String toString() {
		return activityClass;
	}
}
