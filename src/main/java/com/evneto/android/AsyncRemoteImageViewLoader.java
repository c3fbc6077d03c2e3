/*
 * Loads a remote image into an ImageView off the UI thread, keeping the downloaded bytes in a
 * cache file named by the SHA-1 of the URL. executeInThreadPool picks the external cache
 * directory, or the internal one when that is missing, and starts the task with two parameters:
 * the directory path, then the URL. doInBackground reuses a non-empty cached file or fetches it
 * with downloadBitmap, then decodes it, subsampled when the view carries a suggested size.
 * onPostExecute applies the result only if the view still exists and its position tag still equals
 * the one captured at construction, so a recycled row never shows another row's image.
 */
package com.evneto.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.evneto.android.widgets.LogWrapper;
import com.evneto.android.widgets.SuggestedSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class AsyncRemoteImageViewLoader extends AsyncTask<String, Void, Bitmap> {

	private static final String TAG = AsyncRemoteImageViewLoader.class.getSimpleName();

	private final WeakReference<ImageView> imageViewReference;
	/**
	 * Position tag read from the view at construction; onPostExecute compares it with the view's
	 * tag at that later time.
	 */
	private Object position;
	/**
	 * When null, doInBackground decodes the image at full size.
	 */
	private SuggestedSize suggestedSize;

	/**
	 * If neither cache directory exists, no task is created, so the view keeps its current image
	 * and gets no placeholder.
	 */
	public static void executeInThreadPool(ImageView imageView, String url) {
		File directoryToStore = imageView.getContext().getExternalCacheDir();
		if (directoryToStore == null) {
			LogWrapper.d(TAG, "NO EXTERNAL CACHE");
			directoryToStore = imageView.getContext().getCacheDir();
		}
		if (directoryToStore == null) {
			LogWrapper.d(TAG, "NO CACHE");
		} else {
			LogWrapper.d(TAG, "USING : " + directoryToStore.getAbsolutePath() + " TO DOWNLOAD : " + url);

			AsyncTask<String, Void, Bitmap> task = new AsyncRemoteImageViewLoader(imageView);
			// From this API level execute() runs tasks one after another, so the thread pool
			// executor is named explicitly to let downloads run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, directoryToStore.getAbsolutePath(), url);
			} else {
				task.execute(directoryToStore.getAbsolutePath(), url);
			}
		}
	}

	public AsyncRemoteImageViewLoader(ImageView imageView) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageView>(imageView);
		position = imageView.getTag(R.id.position);
		suggestedSize = (SuggestedSize) imageView.getTag(R.id.suggested_size);
		LogWrapper.d(TAG, "CREATED " + imageViewReference);
		// The placeholder is set here on the calling thread, so the constructor must run on the UI
		// thread.
		imageViewReference.get().setImageResource(R.drawable.ic_content_picture);
	}

	// Download (if not cached) and decode image in background.
	@Override
	protected Bitmap doInBackground(String... params) {
		LogWrapper.d(TAG, "DOINBACKGROUND " + imageViewReference);
		Bitmap result = null;
		try {
			// Hashing the URL gives each URL one fixed cache file, so a second request for the
			// same URL finds the earlier download.
			File imageFile = new File(params[0], Util.sha1(params[1]));
			// A zero-length file counts as missing and is fetched again; the short-circuit calls
			// downloadBitmap only when no usable file exists.
			if ((imageFile.exists() && imageFile.length() != 0) || downloadBitmap(params[1], imageFile)) {
				LogWrapper.d(TAG, "Starting decoding " + imageFile.getAbsolutePath());
				if (suggestedSize == null) {
					result = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				} else {
					result = decodeSampledBitmapFromFile(imageFile.getAbsolutePath(), suggestedSize.getWidth(), suggestedSize.getHeight());
				}
				LogWrapper.d(TAG, "Finish decoding " + imageFile.getAbsolutePath());
			}
		} catch (NullPointerException e) {
			LogWrapper.e(TAG, e.getMessage(), e);
		}

		return result;
	}
	
	/**
	 * The first decode with inJustDecodeBounds reads only the dimensions into options; the second
	 * decodes pixels at the computed sample size.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String fileName, int reqWidth, int reqHeight) {
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(fileName, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(fileName, options);
	}

	/**
	 * Example: a 2000x1500 image with 400x300 requested gives halves 1000 and 750; 750>300 and
	 * 1000>400 make 2, 375>300 and 500>400 make 4, 187>300 fails, so 4 is returned and the decode
	 * is 500x375. An image no larger than requested in both dimensions gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}

	
	/**
	 * Returns true only after a 200 response whose body was written out and renamed onto
	 * imageFile; another status, a missing entity or any exception yields false, and an exception
	 * also aborts the request.
	 */
	static boolean downloadBitmap(String url, File imageFile) {
		LogWrapper.d(TAG, "Starting download for " + url);
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        boolean result = false;
		HttpGet getRequest = null;
		try {
			URL uri = new URL(url);
			// Rebuilding through the multi-argument URI constructor quotes characters that are
			// illegal in a URI, such as spaces in the path or query.
			getRequest = new HttpGet(new URI(uri.getProtocol(), uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getRef()));
			
			HttpResponse response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				LogWrapper.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + uri);
				return result;
			}
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				// The body goes to a file of its own, renamed to imageFile only when complete, so a
				// failed or concurrent download never leaves a partial image under that name.
				File partFile = File.createTempFile(imageFile.getName(), null, imageFile.getParentFile());
				FileOutputStream outputStream = null;
				try {
					inputStream = entity.getContent();
					outputStream = new FileOutputStream(partFile);
					IOUtils.copy(inputStream, outputStream);
					outputStream.close();
					LogWrapper.d(TAG, "Finished download for " + uri);
					result = partFile.renameTo(imageFile);
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
					// After a successful rename the part file no longer exists and this does
					// nothing; after a failure it removes the leftover.
					partFile.delete();
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Could provide a more explicit error message for IOException or IllegalStateException
			result = false;
			if (getRequest != null) {
				getRequest.abort();
			}
			LogWrapper.w("ImageDownloader", "Error while retrieving bitmap from " + url);
		} finally {
			// Runs on every path, including the early return for a non-200 status.
			client.close();
		}
        return result;
    }
	
	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		LogWrapper.d(TAG, "POSTEXECUTE " + imageViewReference);
		if (imageViewReference != null && imageViewReference.get() != null) {
			ImageView imageView = imageViewReference.get();
			// A view that had no position tag at construction always takes the result.
			if (position == null || position.equals(imageView.getTag(R.id.position))) {
				if (bitmap == null) {
					// A failed load hides the view rather than leaving the placeholder.
					imageView.setVisibility(View.GONE);
				} else {
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
					imageViewReference.get().setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
