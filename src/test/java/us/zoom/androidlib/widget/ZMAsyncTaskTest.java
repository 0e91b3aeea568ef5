/*
 * Tests ZMAsyncTask under Robolectric using JoinTask, a subclass whose background work blocks on a
 * semaphore until finish() releases it, so each test can act on the task while it is still
 * running. finish() then waits for the result, joins the worker and idles the main looper so
 * posted callbacks have run before any assertion.
 */
package us.zoom.androidlib.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask.Status;
import android.os.Looper;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZMAsyncTaskTest {
	private static class JoinTask extends ZMAsyncTask<String, String, String> {
		/**
		 * Starts with zero permits, so each run of doInBackground blocks until one finish() call
		 * releases exactly one permit.
		 */
		private Semaphore mGo = new Semaphore(0);
		private Thread mWorker, mPreThread, mPostThread;
		private String[] mProgress;
		private String mPosted;
		private int mRuns, mCancels;

		@Override
		protected String doInBackground(String... params) {
			mRuns++;
			mWorker = Thread.currentThread();
			mGo.acquireUninterruptibly();
			publishProgress(params);
			return String.join(",", params);
		}

		@Override
		protected void onPreExecute() {
			mPreThread = Thread.currentThread();
		}

		@Override
		protected void onPostExecute(String result) {
			mPostThread = Thread.currentThread();
			mPosted = result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			mProgress = values;
		}

		@Override
		protected void onCancelled() {
			mCancels++;
		}

		private String finish() throws Exception {
			mGo.release();
			String result = get(5, TimeUnit.SECONDS);
			mWorker.join(5000);
			// Runs callbacks queued on the main looper, such as onProgressUpdate and
			// onPostExecute, before the caller asserts on their fields.
			shadowOf(Looper.getMainLooper()).idle();
			return result;
		}
	}

	@Test
	public void executeRunsInBackgroundAndPostsToTheCallingThread() throws Exception {
		JoinTask task = new JoinTask();
		task.execute("a", "b", "c");
		// Issued while the first run is still blocked; the assertions below expect it to be
		// ignored, leaving one run with result a,b,c.
		task.execute("d");
		assertEquals(Status.RUNNING, task.getStatus());
		assertEquals("a,b,c", task.finish());
		assertEquals(Status.FINISHED, task.getStatus());
		assertEquals(1, task.mRuns);
		assertNotSame(Thread.currentThread(), task.mWorker);
		assertSame(Thread.currentThread(), task.mPreThread);
		assertSame(Thread.currentThread(), task.mPostThread);
		assertEquals("a,b,c", task.mPosted);
	}

	@Test
	public void getWaitsForTheCurrentRun() throws Exception {
		JoinTask task = new JoinTask();
		task.execute("a");
		task.finish();
		task.execute("b");
		// The second run is blocked on mGo, so a timed get must time out instead of returning the
		// earlier result a.
		assertThrows(TimeoutException.class, () -> task.get(100, TimeUnit.MILLISECONDS));
		assertEquals("b", task.finish());
	}

	@Test
	public void progressReachesOnProgressUpdateAndAfterCancelOnCancelled() throws Exception {
		JoinTask task = new JoinTask();
		task.execute("a", "b");
		task.finish();
		assertArrayEquals(new String[] {"a", "b"}, task.mProgress);
		assertEquals(0, task.mCancels);
		task.cancel(true);
		task.publishProgress("c");
		assertEquals(1, task.mCancels);
		// A later run after the cancel must finish without calling onCancelled a second time.
		task.execute("d");
		task.finish();
		assertEquals(1, task.mCancels);
	}
}
