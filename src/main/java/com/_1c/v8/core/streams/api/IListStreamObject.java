package com._1c.v8.core.streams.api;

/**
 * An object that reads its own fields from a list stream.
 */
public interface IListStreamObject {

	void readFromBinary(IListInStream stream);
}
