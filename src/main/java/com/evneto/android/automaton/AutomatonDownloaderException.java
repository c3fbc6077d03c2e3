/*
 * Checked exception passed to AutomatonDownloader.onFailure, wrapping the caught error when there
 * is one; it only adds Exception's constructors.
 */
package com.evneto.android.automaton;

public class AutomatonDownloaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public AutomatonDownloaderException() {
		super();
	}

	public AutomatonDownloaderException(String detailMessage) {
		super(detailMessage);
	}

	public AutomatonDownloaderException(Throwable throwable) {
		super(throwable);
	}

	public AutomatonDownloaderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
