package com.evneto.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evneto.android.widgets.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting and small helpers shared by the screens. Money is Chilean pesos: no decimals, a
 * dot between thousands, "$" in front, e.g. 1234567 gives "$1.234.567".
 */
public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/**
	 * Patterns tried in turn on a server ISO 8601 date, after its zone has been rewritten as
	 * +hhmm.
	 */
	private static final String[] ISO_PATTERNS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	public static Locale getLocale() {
		return new Locale("es", "CL");
	}

	/**
	 * Rounded to whole pesos.
	 */
	public static String formatCurrency(double amount) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale());
		symbols.setGroupingSeparator('.');
		symbols.setDecimalSeparator(',');
		symbols.setMinusSign('-');
		return new DecimalFormat("$#,##0", symbols).format(amount);
	}

	/**
	 * Plain digits for the server's form fields, e.g. 1234567 gives "1234567".
	 */
	public static String formatNumberNoSeparator(long number) {
		return Long.toString(number);
	}

	public static String formatDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern, getLocale()).format(new Date(millis));
	}

	/**
	 * Reads an ISO 8601 date such as "2014-05-12T15:30:00Z" or "2014-05-12T15:30:00.000-04:00"
	 * and formats it in the device's time zone. Text that does not parse is returned unchanged.
	 */
	public static String formatISODateString(String isoDate, String pattern) {
		String date = isoDate.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String isoPattern : ISO_PATTERNS) {
			try {
				return formatDate(new SimpleDateFormat(isoPattern, Locale.US).parse(date).getTime(), pattern);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		LogWrapper.w(TAG, "Unparseable date " + isoDate);
		return isoDate;
	}

	/**
	 * Short date for list rows: the time for today ("14:05"), "ayer" for yesterday, day and month
	 * within this year ("12 may"), and the full date before that ("12-05-2013").
	 */
	public static String formatCoolDate(Date date) {
		String day = formatDate(date.getTime(), "yyyyMMdd");
		Calendar today = Calendar.getInstance();
		if (day.equals(formatDate(today.getTimeInMillis(), "yyyyMMdd"))) {
			return formatDate(date.getTime(), "HH:mm");
		}
		today.add(Calendar.DAY_OF_MONTH, -1);
		if (day.equals(formatDate(today.getTimeInMillis(), "yyyyMMdd"))) {
			return "ayer";
		}
		return formatDate(date.getTime(), day.startsWith(formatDate(System.currentTimeMillis(), "yyyy")) ? "d MMM" : "dd-MM-yyyy");
	}

	/**
	 * Writes a copy of the image no wider than maxWidth, as JPEG, into destDir and returns its
	 * path. An image that is already narrow enough, or one that cannot be read or written, gives
	 * back its own path.
	 */
	public static String resizeImage(File image, File destDir, int maxWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getAbsolutePath(), options);
		if (options.outWidth <= maxWidth) {
			return image.getAbsolutePath();
		}
		int height = (int) ((long) options.outHeight * maxWidth / options.outWidth);
		// Decodes at the largest power-of-two reduction that stays above the target, then scales
		// exactly, so a large photo never has to fit in memory at full size.
		options.inSampleSize = AsyncRemoteImageViewLoader.calculateInSampleSize(options, maxWidth, height);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
		if (bitmap == null) {
			return image.getAbsolutePath();
		}
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(height, 1), true);
		File resizedFile = new File(destDir, "resized-" + image.getName());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(resizedFile);
			resized.compress(Bitmap.CompressFormat.JPEG, 85, out);
			return resizedFile.getAbsolutePath();
		} catch (IOException e) {
			LogWrapper.e(TAG, "Could not write " + resizedFile, e);
			return image.getAbsolutePath();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogWrapper.w(TAG, "Could not close " + resizedFile, e);
				}
			}
		}
	}

	/**
	 * Sets the height of a ListView that sits inside a scrolling parent to the sum of its rows and
	 * dividers, so every row shows and the list itself does not scroll.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Lower-case hex SHA-1 of the UTF-8 text, 40 characters, safe as a file name.
	 */
	public static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
