package jp.calvanor.photolibrary.etc;

import java.util.Timer;
import java.util.TimerTask;

public class TimedFlag {

	/**
	 * Written on the timer thread and read elsewhere, so volatile.
	 */
	private volatile boolean running;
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
		// Each task stops its own timer: the field may already hold the timer of a later start.
		final Timer current = new Timer();
		timer = current;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				running = false;
				current.cancel();
			}
		}, delayMillis);
	}

	public boolean isRunning() {
		return running;
	}
}
