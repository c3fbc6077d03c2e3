/*
 * Dialog preference that, once confirmed, erases every entry in the stored-credentials preferences
 * file and shows a toast.
 */
package com.evneto.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.widgets.LogWrapper;

import java.util.Map;

public class EraseStoredCredentialsPreference extends DialogPreference
{

	private static final String TAG = EraseStoredCredentialsPreference.class.getSimpleName();

	public EraseStoredCredentialsPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			SharedPreferences sharedPreferences = getContext().getSharedPreferences(
					Evneto.KH_STORED_CREDENTIALS, Context.MODE_PRIVATE);

			// Each key name is written to the debug log before the whole file is cleared. commit
			// writes synchronously, so the erase is finished before the toast appears.
			Map<String, ?> allEntries = sharedPreferences.getAll();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			for (String key : allEntries.keySet())
			{
				LogWrapper.d(TAG, "KEY: " + key);
			}
			editor.clear();
			editor.commit();

			Evneto.upperToast(R.string.credentialsErased);
		}

		// The parent's close handling still runs for both outcomes.
		super.onDialogClosed(positiveResult);
	}
}
