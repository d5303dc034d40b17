package com.alvero.mobile.wisbook.pdf;

import android.os.AsyncTask;

import java.util.concurrent.RejectedExecutionException;

/** An AsyncTask that runs beside the others (a long search does not hold up page rendering) and that,
 * when no thread can take it, is cancelled instead of throwing. */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final void safeExecute(Params... params) {
		try {
			executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} catch (RejectedExecutionException e) {
			cancel(true);
			onCancelled();
		}
	}
}
