/*
 * Raised, with a message, when bytes break the list stream format.
 */
package com._1c.v8.core.streams.api;

public class ListStreamFormatException extends RuntimeException {

	public ListStreamFormatException(String message) {
		super(message);
	}
}
