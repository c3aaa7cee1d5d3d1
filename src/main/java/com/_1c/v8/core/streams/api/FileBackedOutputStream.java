package com._1c.v8.core.streams.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps what is written in memory up to a limit, then in a temp file. The content stays readable
 * after close, until deleteFile.
 */
public class FileBackedOutputStream extends OutputStream {

	private final com.google.common.io.FileBackedOutputStream backend;

	public FileBackedOutputStream(int fileThreshold) {
		backend = new com.google.common.io.FileBackedOutputStream(fileThreshold);
	}

	@Override
	public void write(int b) throws IOException {
		backend.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		backend.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		backend.close();
	}

	/**
	 * Reads the content written so far from its start.
	 */
	public InputStream openStream() throws IOException {
		return backend.asByteSource().openStream();
	}

	/**
	 * Removes the temp file, if the content went to one.
	 */
	public void deleteFile() throws IOException {
		backend.reset();
	}
}
