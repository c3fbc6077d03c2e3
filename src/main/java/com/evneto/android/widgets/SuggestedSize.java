package com.evneto.android.widgets;

/**
 * Size in pixels that an image view asks for, kept under the R.id.suggested_size tag.
 * AsyncRemoteImageViewLoader decodes the image at a sample size close to it.
 */
public class SuggestedSize {
	private int _width;
	private int _height;

	public SuggestedSize(int width, int height) {
		_width = width;
		_height = height;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}
}
