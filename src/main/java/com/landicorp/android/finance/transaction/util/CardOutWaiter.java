/*
 * Polls a card reader on a background thread until the inserted IC card or the contactless card is
 * removed, then calls the subclass's onCardOut. Each wait method first stops any running poll
 * through abort, checks once for a card and reports the result to onFirstCheck, and starts a
 * thread only if a card is present. The loop sleeps interval milliseconds between checks and calls
 * onQueryInterval each round. It ends on removal, on the volatile isAbort flag, on an overridden
 * isAbort() returning true, or on timeout. A RequestException while polling is handled like a
 * removal.
 */
package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.Log;

/** 
 * 监听并等待取卡的线程
 */
public abstract class CardOutWaiter {
	/**
	 * Set by abort and read by the poll thread; volatile so the loop sees the change without
	 * locking.
	 */
	private volatile boolean isAbort;
	private Thread waitThread;
	private int interval = 50;
	/**
	 * Incremented only in the contactless loop and never reset between waits.
	 */
	private int queryTimes = 0;

	/**
	 * 等待间隔
	 * @param interval 毫秒
	 */
	public void setQueryInterval(int interval){
		this.interval = interval;
	}
	
	/**
	 * 等待非接触卡拔出时查询卡片的次数
	 */
	public int getQueryTimes(){
		return queryTimes;
	}
	
	/**
	 * 等待插入式IC卡拔出
	 * @param timeout 等待超时，毫秒。0表示无超时
	 */
	public synchronized void waitInsertCardOut(final int timeout){
		abort();
		
		try {
			if(!InsertCardReader.getInstance().isCardExists()){
				onFirstCheck(false);
				return;
			}
			onFirstCheck(true);
		} catch (RequestException e1) {
			e1.printStackTrace();
			onFirstCheck(false);
			return;
		}
		
		waitThread = new Thread(){
			@Override
			public void run() {
				try {
					long startTime = System.currentTimeMillis(); 
					while(true){
						boolean isCardExist = InsertCardReader.getInstance().isCardExists();
						// Timeout counts from thread start; with timeout 0 the time check is
						// skipped, so only removal or an abort ends the loop.
						if(!isCardExist || isAbort || isAbort() || (timeout > 0 && (startTime + timeout) < System.currentTimeMillis())){
							if(!isCardExist){
								Log.d("CardOutWaiter", "-------------------------------onCardOut------------------------------");
								onCardOut();
							}
							isAbort = false;
							break;
						}
						onQueryInterval();
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
						}
					}
				} catch (RequestException e) {
					e.printStackTrace();
					onCardOut();
				}
				waitThread = null;
			}
		};
		waitThread.start();
	}

	/**
	 * 等待非接触卡片拔出
	 * @param timeout 等待超时，毫秒。0表示无超时
	 */
	public synchronized void waitRFCardOut(final int timeout){
		abort();
		
		try {
			if(!RFCardReader.getInstance().exists()){
				onFirstCheck(false);
				return;
			} 
			onFirstCheck(true);
		} catch (RequestException e1) {
			e1.printStackTrace();
			onFirstCheck(false);
			return;
		}
		
		waitThread = new Thread(){
			@Override
			public void run() {
				try {
					long startTime = System.currentTimeMillis(); 
					boolean isCardExist;
					while(isCardExist = RFCardReader.getInstance().exists()){
						queryTimes++;
						if(isAbort || isAbort() || (timeout > 0 && (startTime + timeout) < System.currentTimeMillis())){
							break;
						}
						onQueryInterval();
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
						}
					}
					if(!isCardExist){
						Log.d("CardOutWaiter", "-------------------------------onCardOut------------------------------");
						onCardOut();
					}
					isAbort = false;
				} catch (RequestException e) {
					e.printStackTrace();
					onCardOut();
				}
				waitThread = null;
			}
		};
		waitThread.start();
	}
	
	public synchronized void abort(){
		Thread currentThread = waitThread;
		// Returns at once when no poll thread is running, so the wait methods can call it
		// unconditionally.
		if(currentThread == null || !currentThread.isAlive()){
			return;
		}
		isAbort = true;
		// Blocks the caller, rechecking every 50 ms, until the poll thread sees the flag and ends;
		// the flag is then cleared for the next wait.
		while(currentThread.isAlive()){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		isAbort = false;
	}

	protected void onFirstCheck(boolean isExists){
	}
	
	/**
	 * 返回true可使waitInsertCardOut/waitRFCardOut停止检测立即退出
	 */
	protected boolean isAbort() {
		return false;
	}
	
	/**
	 * 当轮循间隔时被调用
	 */
	protected void onQueryInterval(){
	}
	
	/**
	 * 当取外部卡后被调用
	 */
	protected abstract void onCardOut();

}
