/*
 * Stores either a result or an error and, when run, calls onSuccess or onFailure. Calling
 * setResult marks success even when the result is null, and a later setError does not undo it.
 * With setError alone, success stays false and run reports the error.
 */
package com.evneto.android.response;

public abstract class ResultRunnable<T> implements Runnable {

	private static final String TAG = ResultRunnable.class.getSimpleName();

	private T result;
	private Throwable error;
	private boolean success = false;

	public void setResult(T result) {
		this.success = true;
		this.result = result;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	@Override
	public final void run() {
		if (success) {
			onSuccess(result);
		} else {
			onFailure(error);
		}

	}

	protected abstract void onFailure(Throwable error);

	protected abstract void onSuccess(T result);

}
