/*
 * Keeps one lazily created, process-wide instance over the user_stats preferences file and counts
 * incoming messages there.
 */
package com.torlarel.common.social.stats;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's counts, kept in SharedPreferences.
 */
public class UserStatsProfile {

	private static final String NUMBER_OF_MESSAGES = "number_of_messages";

	private static UserStatsProfile instance;

	private final SharedPreferences preferences;

	private UserStatsProfile(Context context) {
		preferences = context.getSharedPreferences("user_stats", Context.MODE_PRIVATE);
	}

	public static synchronized UserStatsProfile getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context rather than the caller's, so the static instance holds
			// no activity alive.
			instance = new UserStatsProfile(context.getApplicationContext());
		}
		return instance;
	}

	public void updateNumberOfMessages() {
		// Reads the stored count, 0 when absent, and writes back that count plus one, so the first
		// message turns 0 into 1; apply saves asynchronously.
		preferences.edit().putInt(NUMBER_OF_MESSAGES, preferences.getInt(NUMBER_OF_MESSAGES, 0) + 1).apply();
	}
}
