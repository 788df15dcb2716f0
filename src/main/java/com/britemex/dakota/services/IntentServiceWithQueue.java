package com.britemex.dakota.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixdedor.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * An IntentService that keeps its own queue: every intent given to startService is queued and
 * handed to onHandleIntent one at a time on a single worker thread, so a subclass may block there
 * (for example until an upload callback returns). The service stops itself once the queue is
 * empty.
 */
public abstract class IntentServiceWithQueue extends Service {
	private static Logger logger = Logger.getLogger(IntentServiceWithQueue.class);

	private final String name;
	private final LinkedBlockingQueue<Intent> queue = new LinkedBlockingQueue<Intent>();
	private Thread worker;
	private int lastStartId;

	public IntentServiceWithQueue(String name) {
		super();
		this.name = name;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// A null intent (a restart by the system) is not queued.
		if (intent != null)
			queue.add(intent);
		if (logger.isDebug()) logger.debug(name + " queued intent, " + queue.size() + " waiting");

		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					handleQueue();
				}
			}, "IntentServiceWithQueue[" + name + "]");
			worker.start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Runs on the worker thread until the queue is empty, then stops the service unless another
	 * start came in meanwhile.
	 */
	private void handleQueue() {
		while (true) {
			Intent intent;
			synchronized (this) {
				intent = queue.poll();
				if (intent == null) {
					worker = null;
					stopSelf(lastStartId);
					return;
				}
			}
			try {
				onHandleIntent(intent);
			} catch (Exception e) {
				logger.error("Exception", e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Called on the worker thread, once per queued intent.
	 */
	protected abstract void onHandleIntent(Intent intent);
}
