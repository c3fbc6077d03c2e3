package com.evneto.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.evneto.android.widgets.LogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Turns a picked file's Uri into a path that can be opened as a File.
 */
public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * A file:// Uri gives its own path. A content:// Uri gives the file the provider names in its
	 * _data column when that file can be read. Otherwise (documents providers, newer platforms)
	 * the content is copied into the cache directory under its display name, and the copy's path
	 * is returned. Null when the content cannot be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		String name = null;
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					String data = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
					if (data != null && new File(data).canRead()) {
						return data;
					}
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameIndex >= 0) {
						name = cursor.getString(nameIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		if (name == null) {
			name = uri.getLastPathSegment();
		}
		File copy = new File(context.getCacheDir(), new File(name).getName());
		InputStream in = null;
		OutputStream out = null;
		try {
			in = resolver.openInputStream(uri);
			out = new FileOutputStream(copy);
			IOUtils.copy(in, out);
			return copy.getAbsolutePath();
		} catch (IOException e) {
			LogWrapper.e(TAG, "Could not copy " + uri, e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}
}
