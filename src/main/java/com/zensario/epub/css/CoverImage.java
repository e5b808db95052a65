package com.zensario.epub.css;

/**
 * An image copied into an export: its location relative to the export folder (e.g.
 * "images/image001.png"), its content type and, once read, its pixel size.
 */
public final class CoverImage {

	private final String location;
	private final String contentType;
	private int[] size;

	public CoverImage(String location, String contentType) {
		this.location = location;
		this.contentType = contentType;
	}

	public String getLocation() {
		return location;
	}

	public String getContentType() {
		return contentType;
	}

	public boolean hasSize() {
		return size != null;
	}

	public void setSize(int width, int height) {
		// Each call replaces the whole size. Index 0 is the width and index 1 the height.
		this.size = new int[]{width, height};
	}

	/** Width and height in pixels, or null when the size was never read. */
	public int[] getSize() {
		// The array itself is returned, not a copy.
		return size;
	}
}
