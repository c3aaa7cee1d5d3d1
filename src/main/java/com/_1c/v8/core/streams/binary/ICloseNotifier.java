package com._1c.v8.core.streams.binary;

/**
 * Told when a stream that it handed out has been closed.
 */
public interface ICloseNotifier {

	void closeCalled();
}
