// Stand-in for the offer-wall points service (an ad service, not rebuilt here). It keeps a balance
// that starts at 0 and that nothing raises, and has no online config, so it answers unpaid.
// Like a network reply, every answer is posted to the main looper.
package com.waps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppConnect {
	private static AppConnect instance;
	private int points;
	private final Map<String, String> config = new HashMap<String, String>();

	public static AppConnect getInstance(String appId, String pid, Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public static AppConnect getInstance(Context context) {
		return instance;
	}

	public void getPoints(final UpdatePointsNotifier notifier) {
		post(new Runnable() {
			public void run() {
				notifier.getUpdatePoints("points", points);
			}
		});
	}

	public void spendPoints(final int amount, final UpdatePointsNotifier notifier) {
		post(new Runnable() {
			public void run() {
				if (points >= amount) {
					points -= amount;
					notifier.getUpdatePoints("points", points);
				} else {
					notifier.getUpdatePointsFailed("not enough points: " + points);
				}
			}
		});
	}

	public String getConfig(String key) {
		String value = config.get(key);
		return value == null ? "" : value;
	}

	/**
	 * Only writes a log line in this stub, while the real offer-wall SDK opens its offer list.
	 */
	public void showOffers(Context context) {
		Log.i("AppConnect", "offer list asked for");
	}

	@Override
	public void finalize() {
		if (instance == this) {
			instance = null;
		}
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
