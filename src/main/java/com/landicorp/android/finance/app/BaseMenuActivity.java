/*
 * Base activity for menu screens that chains menus through activity results and closes itself
 * after a set time without input. Each sub-menu is opened for a result. A back result naming
 * another menu makes each activity in between finish until the named menu is reached, and a
 * timeout result travels up the same way unless onSubMenuTimeout handles it. The idle timer is a
 * delayed message on a pausable handler: it restarts on each key or touch while focused, is
 * cleared when focus is lost, and is paused with the activity. While a transaction started here
 * runs, key and touch input are swallowed.
 */
package com.landicorp.android.finance.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BaseMenuActivity extends Activity {
	
	/**
	 * Compared with the "menu" extra of a back result; it stays null unless setMenuName is called.
	 */
	private String menuName;
	private static final int MENU_RESULT_TIMEOUT = 0xff00;
	private static final int MENU_RESULT_BACK = 0xff01;
	private static final int MENU_OPEN_REQUEST = 0xff01;
	protected static final int USERINPUT_KEY = 1;
	protected static final int USERINPUT_TOUCH = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimeout(DEFAULT_TIMEOUT);
	}
	
	public void setMenuName(String menuName){
		this.menuName = menuName;
	}
	
	public String getMenuName(){
		return menuName;
	}
	
	/**
	 * Each parent whose menuName differs calls this again with the same name, so the stack unwinds
	 * until the matching menu. Timeouts are turned off first, so the finishing activity cannot
	 * fire one.
	 */
	public void backToMenu(String menu){
		clearTimeoutInner();
		Intent intent = new Intent();
		intent.putExtra("menu", menu);
		setResult(MENU_RESULT_BACK, intent);
		isTimeoutEnabled = false;
		finish();
		onAfterFinish();
	}

	protected void onAfterFinish(){}
	
	private boolean isCancelEnabled = true;

	public void setCancelEnabled(boolean isEnabled){
		isCancelEnabled = isEnabled;
	}
	
	private boolean isCommAutoHangup = true;

	/**
	 * 启用时，Activity恢复时自动断开通讯。
	 * 对于需要在Activity之间传递通讯状态的页面，需要显式调用此函数
	 */
	public void setCommunicationAutoHandUp(boolean isEnabled){
		isCommAutoHangup = isEnabled;
	}
	
	public void openSubMenu(Class<? extends BaseMenuActivity> menuCls){
		Intent intent = new Intent(this, menuCls);
		startActivityForResult(intent, MENU_OPEN_REQUEST);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onAfterFinish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == MENU_OPEN_REQUEST){
			switch(resultCode){
			case MENU_RESULT_BACK:
				String currMenu = data.getStringExtra("menu");
				if(!currMenu.equals(menuName))
					backToMenu(currMenu);
				break;
			case MENU_RESULT_TIMEOUT:
				// "srcMenu" names the menu where the timeout began, and "menu" names the direct
				// child that reported it.
				String currMenuName = data.getStringExtra("srcMenu");
				String timeoutMenuName = data.getStringExtra("menu");
				// If the subclass does not handle it, this activity finishes too and keeps the
				// original srcMenu, so the top level learns where the timeout started.
				if(!onSubMenuTimeout(timeoutMenuName, currMenuName))
					finishOnMenuTimeout(currMenuName);
				break;
			default:
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected boolean onSubMenuTimeout(String subMenu,String srcMenu){
		return false;
	}
	
	protected void finishOnMenuTimeout(){
		finishOnMenuTimeout(null);
	}
	private void finishOnMenuTimeout(String srcMenuName){
		Intent intent = new Intent();
		intent.putExtra("menu", menuName);
		// A timeout that starts in this activity records this menu as its own source.
		if(srcMenuName == null){
			intent.putExtra("srcMenu", menuName);
		}
		else
			intent.putExtra("srcMenu", srcMenuName);
		setResult(MENU_RESULT_TIMEOUT,intent);
		isTimeoutEnabled = false;
		finish();
		onAfterFinish();
	}
	
	private boolean focus = true;
	protected void overridePendingTransition(String animName){
		if(animName != null){
			AnimationManager manager = AnimationManager.getDefaultInstance();
			if(manager != null)
				manager.overridePendingTransition(this, animName);
		}
	}

	private boolean isTransactionStarted;
	protected boolean isUserInputEnabled(int inputType){
		return !isTransactionStarted;
	}
	
	private void initHandler(){
		if(idleHandler != null)
			return;
		idleHandler = new MenuHandler(this);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so it never reaches the views.
		if(!isUserInputEnabled(USERINPUT_TOUCH))
			return true;
		// Input restarts the timer only while the window has focus; without focus the timer has
		// already been cleared.
		if(focus)
			restartTimeout();
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(!isUserInputEnabled(USERINPUT_KEY))
			return true;
		if(focus)
			restartTimeout();
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(isCancelEnabled && keyCode == 28){
			finish();
			onAfterFinish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private static final int DEFAULT_TIMEOUT = 60;

	private boolean isTimeoutEnabled;
	
	private int timeout;
	
	public void setTimeout(int timeout){
		// Ignored once finishing, so a closing activity cannot re-arm its timer.
		if( isFinishing() )
			return;
		isTimeoutEnabled = true;
		// The timeout is given in seconds and stored in milliseconds, e.g. the default 60 becomes
		// 60000. The countdown restarts only when the value changes, so repeating the same value
		// leaves a running countdown as it is.
		boolean isTimeoutSetted = this.timeout != timeout * 1000;
		this.timeout = timeout * 1000;
		initHandler();
		if(isTimeoutSetted){
			restartTimeout();
		}
	}
	
	protected void onTimeout(){
		finishOnMenuTimeout();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(!hasFocus){
			clearTimeoutInner();
		}
		else
			restartTimeout();
		focus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	private PausableHandler idleHandler;
	
	private static final int WHAT_TIMEOUT = 0x15;
	
	public void clearTimeout(){
		isTimeoutEnabled = false;
		clearTimeoutInner();
	}
	private void clearTimeoutInner(){
		if(idleHandler != null)
			idleHandler.removeMessages(WHAT_TIMEOUT);
	}
	public void restartTimeout() {
		// Nothing is scheduled after clearTimeout, after finishing through a back or timeout
		// result, or before the handler exists.
		if(!isTimeoutEnabled || isFinishing())
			return;
		if(idleHandler != null){
			// Removing the pending message first keeps at most one timeout queued.
			clearTimeoutInner();
			idleHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, timeout);
		}
	}
	
	@Override
	protected void onResume() {
		// MenuHandler is built paused, and this is the matching resume for the pause in onPause.
		idleHandler.resume();
		restartTimeout();
		// Unless this is turned off through setCommunicationAutoHandUp, returning to this screen
		// hangs up the shared communication.
		if(isCommAutoHangup)
			Communication.getInstance().hangUp();
		super.onResume();
	}

	@Override
	protected void onPause() {
		idleHandler.pause();
		super.onPause();
		// Treated as a focus loss, which clears the pending timeout and marks the window as
		// unfocused.
		onWindowFocusChanged(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (focus) {
			clearTimeoutInner();
		}
	}
	protected void executeTransaction(String transactionName){
		// A second request while a transaction runs is ignored. The flag clears only in the finish
		// listener, and while it is set isUserInputEnabled blocks all input.
		if(isTransactionStarted)
			return;
		isTransactionStarted = true;
		FinanceApplication application = (FinanceApplication) getApplication();
		DefaultTransactionContext transactionContext = application.createTransactionContext(this, this);
		Transaction transaction = application.createTransaction(transactionName);
		DeviceService.logout();
		application.executeTransaction(this, transaction, transactionContext, new Transaction.OnTransactionFinishListener() {
			@Override
			public void onTransactionFinish(String result) {
				isTransactionStarted = false;
			}
		});
	}
	
	private static class MenuHandler extends PausableHandler{
		/**
		 * The weak reference lets a finished activity be collected while a timeout message is
		 * still queued. The saved toString names it in the warning.
		 */
		WeakReference<BaseMenuActivity> mActivity; 
		String activityTraceName;
        public MenuHandler(BaseMenuActivity act){
            mActivity = new WeakReference<BaseMenuActivity>(act);
            activityTraceName = act.toString();
            pause();
        }
        
        @Override
        public void handleMessage(Message msg) {
            BaseMenuActivity act =  mActivity.get();
            switch (msg.what) {
            case WHAT_TIMEOUT:
            	if(act == null){
            		Log.w("BaseMenuActivity", "find invalid timeout event!"+activityTraceName);
            		return;
            	}
            	// The pending message is cleared before onTimeout, which by default finishes with
            	// a timeout result.
            	act.clearTimeoutInner();
            	act.onTimeout();
                break;
            }
        }
    }
	
	public class MenuPagerAdapter extends PagerAdapter {

		private ArrayList<View> pageViews = new ArrayList<View>();

		@Override
		public int getCount() {
			return pageViews.size(); // 返回页卡数量
		}

		public void addView(View v) {
			pageViews.add(v);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The pages are the views themselves, so instantiateItem returns each view as its key
			// and identity comparison matches it.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) { // 删除页卡
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position)); // 返回要显示的View对象
			return pageViews.get(position);
		}
	}
}
