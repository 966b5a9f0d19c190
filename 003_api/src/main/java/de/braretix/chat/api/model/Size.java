package de.braretix.chat.api.model;

/**
 * The width and height of an image.
 */
public class Size {
	private final int _width;
	private final int _height;

	/**
	 * No check is made, so zero or negative sizes are kept as given.
	 */
	public Size(final int width, final int height) {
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
