package com._1c.v8.core.streams.api;

import java.io.IOException;

/**
 * Carries an IOException of the underlying stream out of methods that declare none.
 */
public class ListStreamIoException extends RuntimeException {

	public ListStreamIoException(IOException cause) {
		super(cause);
	}
}
