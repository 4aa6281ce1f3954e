/*
 * Interface with two callbacks: one before a task runs, and one that reports integer progress.
 */
package com.velrodex.sms;

public interface ExecuteCallback
{
	void onPreExecute();

	void onProgressUpdate(Integer nums);
}
