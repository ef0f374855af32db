package com.torlarel.app;

import android.os.AsyncTask;
import android.view.View;

import com.torlarel.common.activities.CommonBackgroundFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A background task of a screen that places its progress when it starts and hides it when it ends.
 */
public abstract class UnModalAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected CommonBackgroundFragmentActivity activity;

	public UnModalAsyncTask(CommonBackgroundFragmentActivity activity, List<WeakReference<View>> containers) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the main thread before doInBackground, so the bar is in place before the work
		// starts.
		placeProgressBar();
	}

	@Override
	protected void onPostExecute(Result result) {
		// Called only when the task was not cancelled.
		hideProgress();
	}

	protected abstract void showProgress();

	protected abstract void hideProgress();

	protected abstract void placeProgressBar();
}
