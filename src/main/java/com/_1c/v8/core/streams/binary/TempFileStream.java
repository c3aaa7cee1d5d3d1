package com._1c.v8.core.streams.binary;

import com._1c.v8.core.streams.api.FileBackedOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Reads the content of a FileBackedOutputStream from its start. Closing it deletes the temp file,
 * if there is one, and tells the notifier.
 */
public class TempFileStream extends FilterInputStream {

	private final FileBackedOutputStream backend;
	private final ICloseNotifier notifier;

	public TempFileStream(FileBackedOutputStream backend, ICloseNotifier notifier) throws IOException {
		super(backend.openStream());
		this.backend = backend;
		this.notifier = notifier;
	}

	@Override
	public void close() throws IOException {
		super.close();
		backend.deleteFile();
		notifier.closeCalled();
	}
}
