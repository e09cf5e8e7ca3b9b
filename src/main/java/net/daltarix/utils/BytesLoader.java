/*
 * Defines the contract for turning an ImageRequest into the raw bytes of its image.
 */
package net.daltarix.utils;

import net.dx.frameworks.imagecache.ImageRequest;

import java.net.URISyntaxException;

public interface BytesLoader {
	public byte[] load(ImageRequest paramImageRequest) throws URISyntaxException;
}
