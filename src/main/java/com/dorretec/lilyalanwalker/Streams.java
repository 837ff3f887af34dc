/*
 * Holds a single stream copy helper; the private constructor keeps the class from being
 * instantiated.
 */
package com.dorretec.lilyalanwalker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
final class Streams {

	private Streams() {
	}

	// Copies all of in to out, then closes both.
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			// read blocks until it has at least one byte and returns -1 at the end, which ends the
			// loop.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
