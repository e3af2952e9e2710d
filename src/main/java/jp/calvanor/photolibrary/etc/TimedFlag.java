package jp.calvanor.photolibrary.etc;

import java.util.Timer;
import java.util.TimerTask;

public class TimedFlag {

	/**
	 * Written on the timer thread and read elsewhere without synchronization.
	 */
	private boolean running;
	private Timer timer;
	private int delayMillis;

	public TimedFlag() {
		this(1000);
	}

	public TimedFlag(int delayMillis) {
		this.delayMillis = delayMillis;
	}

	public void start() {
		running = true;
		// Each start makes a new timer; an earlier timer still running can clear the flag early.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				running = false;
				timer.cancel();
			}
		}, delayMillis);
	}

	public boolean isRunning() {
		return running;
	}
}
