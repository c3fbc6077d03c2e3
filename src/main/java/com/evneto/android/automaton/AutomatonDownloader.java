/*
 * Downloads an automaton's XML for a transaction on an AsyncTask. The subclass's onSuccess
 * receives the body paired with the transaction id, and its onFailure receives an
 * AutomatonDownloaderException.
 */
package com.evneto.android.automaton;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.evneto.android.R;
import com.evneto.android.RestClient;
import com.evneto.android.widgets.LogWrapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public abstract class AutomatonDownloader extends EvnetoContextWrapper {

	private static final String TAG = "AutomatonDownloader";

	public AutomatonDownloader(Context base) {
		super(base);
	}

	public final void fetchAutomaton(final String transactionId) {

		new AsyncTask<Object, Void, Pair<String, String>>() {

			private Throwable throwable;

			@Override
			protected Pair<String, String> doInBackground(Object... params) {

				try {
					// params[0] is the data path and params[1] the transaction id, as passed to
					// execute; the spec is resolved against the paymentUrl resource.
					URL paymentDataUri = new URL(new URL(getString(R.string.paymentUrl)), params[0] + "/" + params[1] + "?cid=" + getEvnetoApplication().getCid());

					HttpURLConnection connection = null;
					try {
						connection = (HttpURLConnection) paymentDataUri.openConnection();
						// A connect or read timeout throws and takes the failure path.
						connection.setReadTimeout(10000 /* milliseconds */);
						connection.setConnectTimeout(15000 /* milliseconds */);
						connection.setRequestMethod("GET");
						connection.setDoInput(true);
						connection.connect();

						InputStream inputStream = connection.getInputStream();
						String data;
						try {
							// Reads the whole body with the platform default charset.
							data = IOUtils.toString(inputStream);
						} finally {
							inputStream.close();
						}
						return Pair.create(data, (String) params[1]);
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				} catch (Exception e) {
					LogWrapper.e(TAG, "Error fetching automaton XML data", e);
					throwable = e;
				}
				// Reached after any exception, including an HTTP error status. Cancelling makes
				// AsyncTask call onCancelled instead of onPostExecute.
				cancel(true);
				return null;
			}

			@Override
			protected void onPostExecute(Pair<String, String> result) {
				onSuccess(result);
			}

			@Override
			protected void onCancelled() {
				onFailure(throwable != null ? new AutomatonDownloaderException(throwable)
						: new AutomatonDownloaderException());
			}

		}.execute(RestClient.PAYMENT_GET_PAYMENT_DATA_PATH, transactionId);

	}

	protected abstract void onSuccess(Pair<String, String> xmlTxIdPair);

	protected abstract void onFailure(Throwable e);

}
