// Stand-in for the terminal vendor's device SDK: a Handler that holds its messages while paused
// and queues them again, in order, on resume.
package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;

public class PausableHandler extends Handler {
	private final List<Message> held = new ArrayList<Message>();
	private boolean paused;

	public PausableHandler() {
		super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	}

	@Override
	public void dispatchMessage(Message msg) {
		if (paused) {
			held.add(Message.obtain(msg));
			return;
		}
		super.dispatchMessage(msg);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		for (Message msg : held)
			sendMessage(msg);
		held.clear();
	}
}
