package com.evneto.android.response;

import android.app.Activity;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.widgets.LogWrapper;

import java.lang.ref.WeakReference;

import org.springframework.web.client.ResourceAccessException;

/**
 * Base runnable. All runnable should implement response objects derivated from
 * AppResponse. This runnable checks the success of the operation and uses the
 * abstract do methods to let the implemented class do it's job. No actions
 * should be taken on onSuccess or onFailure. Use doSuccess or doFail methods.
 * 
 */
public abstract class AppRunnable<T extends AppResponse> extends
		ResultRunnable<T> {

	private static final String TAG = AppRunnable.class.getSimpleName();

	/**
	 * Weak reference, so a pending result does not keep a finished activity in memory; get()
	 * returns null once it is collected.
	 */
	private final WeakReference<Activity> wractivity;

	protected AppRunnable(Activity activity) {
		wractivity = new WeakReference<Activity>(activity);
	}

	public Activity getReferencedActivity() {
		return wractivity.get();
	}

	@Override
	protected void onSuccess(T result) {
		LogWrapper.d(TAG, "RESULT IS " + result.getClass().getSimpleName());
		// If the activity is gone, the result is dropped and the progress dialog is left as it is.
		if (this.getReferencedActivity() == null) {
			LogWrapper.d(TAG, "REFERENCED ACTIVITY IS NULL");
		} else {
			LogWrapper.d(TAG, "REFERENCED ACTIVITY IS OK");
			Evneto.hideProgressDialog();
			if (result.isSuccess()) {
				doSuccess(result);
			} else {
				doFail(result);
			}
		}
	}

	/**
	 * Default failure handling shows the error text sent with the response; subclasses may
	 * override it.
	 */
	protected void doFail(T result) {
		Evneto.upperToast(result.getError());
	}

	/**
	 * All implementation should use this method in order to handle a correct
	 * response.
	 */
	public abstract void doSuccess(T result);

	@Override
	protected void onFailure(Throwable error) {
		Evneto.hideProgressDialog();
		// Spring raises ResourceAccessException on I/O errors, so these show the no-connection
		// message instead of the raw text.
		if(error instanceof ResourceAccessException){
			Evneto.upperToast(R.string.noInternetConnection);
		}else{
			// Unlike onSuccess, this path does not check the referenced activity, and any
			// exception from showing the message is ignored.
			try{
				Evneto.upperToast(error.getMessage());
			}catch(Exception e){
				
			}
		}
		
	}
}
