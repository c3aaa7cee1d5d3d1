/*
 * Raised when the reader is used while a file stream stays open.
 */
package com._1c.v8.core.streams.api;

public class ListStreamFileNotClosedException extends RuntimeException {

	public ListStreamFileNotClosedException(String message) {
		super(message);
	}
}
