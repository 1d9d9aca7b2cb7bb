// Stand-in for the iFlytek TTS engine (class Tts, a JNI speech engine over Gou/Resource.irf). No speech engine
// is rebuilt: "speaking" a text records it and logs it (tag "Tts"), so navigation voice can be observed.
// startReadThread queues texts for one worker thread, which speaks them in order; a text counts as playing
// (JniIsPlaying() == 1) for 100 ms per character or until JniStop; clearTtsText drops what is still queued.
// getSpokenTexts() returns the texts spoken since the engine was created (JniCreate), oldest first.
package com.iflytek.tts.TtsService;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class Tts {
	private static final String TAG = "Tts";
	private static final long MS_PER_CHAR = 100;

	private static String sResource = null;
	private static final HashMap<Integer, Integer> sParams = new HashMap<Integer, Integer>();
	private static final LinkedBlockingQueue<String> sQueue = new LinkedBlockingQueue<String>();
	private static final List<String> sSpoken = new ArrayList<String>();
	private static final Object sPlayLock = new Object();
	private static boolean sPlaying = false;
	private static Thread sWorker = null;

	public static synchronized int JniCreate(String resource) {
		sResource = resource;
		sParams.clear();
		synchronized (sSpoken) {
			sSpoken.clear();
		}
		return 0;
	}

	public static synchronized int JniDestory() {
		sResource = null;
		sParams.clear();
		sQueue.clear();
		JniStop();
		return 0;
	}

	public static synchronized int JniSetParam(int paramId, int value) {
		sParams.put(paramId, value);
		return 0;
	}

	/** 1 while a text is being spoken, else 0 */
	public static int JniIsPlaying() {
		synchronized (sPlayLock) {
			return sPlaying ? 1 : 0;
		}
	}

	public static int JniStop() {
		synchronized (sPlayLock) {
			sPlaying = false;
			sPlayLock.notifyAll();
		}
		return 0;
	}

	public static synchronized void startReadThread(Context context, String text) {
		if (sResource == null || text == null || text.length() == 0) {
			return;
		}
		sQueue.offer(text);
		if (sWorker == null) {
			sWorker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							speak(sQueue.take());
						}
					} catch (InterruptedException e) {
						JniStop();
					}
				}
			}, "TtsReadThread");
			sWorker.setDaemon(true);
			sWorker.start();
		}
	}

	private static void speak(String text) throws InterruptedException {
		synchronized (sSpoken) {
			sSpoken.add(text);
		}
		Log.i(TAG, "speak: " + text);
		synchronized (sPlayLock) {
			sPlaying = true;
			long end = System.currentTimeMillis() + MS_PER_CHAR * text.length();
			long left;
			while (sPlaying && (left = end - System.currentTimeMillis()) > 0) {
				sPlayLock.wait(left);
			}
			sPlaying = false;
		}
	}

	public static synchronized void stopWorker() {
		sQueue.clear();
		if (sWorker != null) {
			sWorker.interrupt();
			sWorker = null;
		}
	}

	public static void clearTtsText() {
		sQueue.clear();
	}

	public static List<String> getSpokenTexts() {
		synchronized (sSpoken) {
			return new ArrayList<String>(sSpoken);
		}
	}
}
