package com._1c.v8.core.streams.api;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Reads a list stream value by value. Items after the first one in a list are separated by a COMMA.
 */
public interface IListInStream {

	boolean getComma();

	void getBeginOfList();

	void getEndOfList();

	void skipListContent();

	boolean getBoolean();

	byte getByte();

	short getShort();

	int getInt();

	long getLong();

	float getFloat();

	double getDouble();

	String getString();

	byte[] getBytes();

	UUID getUuid();

	BigDecimal getBigDecimal();

	BigInteger getBigInteger();

	IListStreamObject getObject(IListStreamObject obj);

	InputStream getFile();

	InputStream getBinFile();

	void close();
}
