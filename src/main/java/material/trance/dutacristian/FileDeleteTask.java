/*
 * Wraps one deletion in an AsyncTask: doInBackground deletes only the first path given, and
 * onPostExecute passes File.delete's result, false for a missing file, to a listener that must not
 * be null.
 */
package material.trance.dutacristian;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteListener
	{
		void onDeleted(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onDeleted(success);
	}
}
