/*
 * Runs doInBackground on a new plain thread each time execute is called, and posts onPreExecute
 * and onPostExecute to a Handler made on the constructing thread. Callers can block in get for the
 * result, which _onPostExecute publishes through a shared lock object.
 */
package us.zoom.androidlib.widget;

import android.os.AsyncTask.Status;
import android.os.Handler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class ZMAsyncTask<Param, Progress, Result> {
	private Handler mHandler;
	private boolean mIsFinished;
	private Result mResult;
	private Status mStatus;
	private volatile boolean mCanceled;
	private Object mGetWaiter;

	public ZMAsyncTask() {
		// The Handler binds to the looper of the thread that builds the task, so posted callbacks
		// run there.
		mHandler = new Handler();
		mIsFinished = false;
		mResult = null;
		mStatus = Status.PENDING;
		mCanceled = false;
		mGetWaiter = new Object();
	}

	public void execute(final Param... params) {
		// A call made while a run is active is ignored.
		if (mStatus == Status.RUNNING) {
			return;
		}
		Thread thread = new Thread() {
			@Override
			public void run() {
				_onPreExecute();
				_onPostExecute(doInBackground(params));
			}
		};

		mIsFinished = false;
		// A rerun from FINISHED clears the cancel flag, while a first run from PENDING keeps an
		// earlier cancel().
		mCanceled &= mStatus == Status.PENDING;
		mStatus = Status.RUNNING;
		thread.start();
	}

	/**
	 * A timeout of zero becomes wait(0), which waits with no limit. An interrupt ends the wait,
	 * restores the flag, and throws TimeoutException if the task has not finished.
	 */
	public Result get(long timeout, TimeUnit unit) throws TimeoutException {
		timeout = unit.toMillis(timeout);
		synchronized (mGetWaiter) {
			if (mIsFinished) {
				return mResult;
			}
			try {
				mGetWaiter.wait(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (!mIsFinished) {
				throw new TimeoutException();
			}
			return mResult;
		}
	}

	protected abstract Result doInBackground(Param... params);

	protected void onCancelled() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * Runs on the calling thread. After cancel(), onCancelled fires here until a rerun, never
	 * elsewhere.
	 */
	protected final void publishProgress(Progress... values) {
		onProgressUpdate(values);
		if (mCanceled) {
			onCancelled();
		}
	}

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	private void _onPreExecute() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPreExecute();
			}
		});
	}

	private void _onPostExecute(final Result result) {
		// The result and flag are set before notifyAll, so a woken get() sees them.
		mResult = result;
		mStatus = Status.FINISHED;
		mIsFinished = true;
		synchronized (mGetWaiter) {
			mGetWaiter.notifyAll();
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				onPostExecute(result);
			}
		});
	}

	public Status getStatus() {
		return mStatus;
	}

	/**
	 * Only sets the flag; the background thread keeps running.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		mCanceled = true;
	}

	public boolean isCancelled() {
		return mCanceled;
	}
}
