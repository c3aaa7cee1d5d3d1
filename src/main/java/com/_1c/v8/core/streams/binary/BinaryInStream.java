/*
 * Decodes a tagged binary list stream from an InputStream: each typed get method consumes a
 * pending comma, reads one tag and its little-endian payload, then marks that a comma must come
 * before the next value. One tag byte can carry begin-of-list, end-of-list and comma flags in its
 * high bits together with a value tag in its low bits. readTag and peekTag hand out these flags
 * one at a time from the buffered currentTag. Files arrive as lists of binary chunks, are
 * collected in a FileBackedOutputStream and returned as a TempFileStream; until that stream
 * reports its close through closeCalled, each get call and close throw. skipListContent discards
 * values, recursing into nested lists, until it reaches the list end or end of input.
 */
package com._1c.v8.core.streams.binary;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com._1c.v8.core.streams.api.FileBackedOutputStream;
import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListStreamObject;
import com._1c.v8.core.streams.api.ListStreamFileNotClosedException;
import com._1c.v8.core.streams.api.ListStreamFormatException;
import com._1c.v8.core.streams.api.ListStreamIoException;
import com.google.common.io.Closeables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Implements ICloseNotifier so that the file streams it returns can report their close back
 * through closeCalled.
 */
public class BinaryInStream implements IListInStream, ICloseNotifier {

	/**
	 * Limit passed to both FileBackedOutputStream instances, the one created by getFile and the
	 * one created by getBinFile.
	 */
	private static final int MEMORY_FILE_LIMIT = 16 * 1024;
	/**
	 * Chunk size for getFile, where a chunk shorter than this ends the file; also the largest
	 * piece rawReadBinary allocates at once, 16384 bytes.
	 */
	private static final int FILE_BATCH_SIZE = 16 * 1024;
	/**
	 * Number of characters decoded per step for strings with an 8-byte length, so each temporary
	 * array covers at most 16384 characters.
	 */
	private static final int STRING_CHUNK_SIZE = 16 * 1024;
	/**
	 * Largest count, 2^30, handed to skipBytes in one call when skipping data whose length is a
	 * long.
	 */
	private static final int SKIP_CHUNK_LENGTH = 1024 * 1024 * 1024;

	/**
	 * 2^63-1 plus 2^63-1 plus 1 gives 2^64-1, sixty-four one bits; and-ing a negative long with it
	 * yields the unsigned reading of the same bits.
	 */
	private static final BigInteger ULONG_MAX = BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.valueOf(Long.MAX_VALUE)).add(BigInteger.ONE);

	/**
	 * Scratch space for fixed-size raw reads; rawReadIntoBuffer is asked for at most 4 bytes,
	 * because rawReadLong reads two ints.
	 */
	private byte[] buffer;
	/**
	 * Batch buffer for getFile, allocated on first use and dropped by close.
	 */
	private byte[] fileBuffer;

	private InputStream input;

	/**
	 * Count of bytes consumed, shown in the skipListContent error; raw readers add the requested
	 * count themselves, and readNextByte also counts the read that hits end of input.
	 */
	private int inputPosition;
	/**
	 * Set after each value or list end, so the next value must be preceded by a comma tag, which
	 * skipComma consumes and clears.
	 */
	private boolean commaNeeded;
	/**
	 * Cleared only while getObject lets a nested object read itself, which turns skipComma into a
	 * no-op.
	 */
	private boolean commaEnabled;
	private int currentTag; //Буфер для хранения прочитанного тэга, необходим из-за того, что единый тэг COMMA/ENDOFLIST кодируется битовой маской
	/**
	 * True while a stream from getFile or getBinFile is open; closeCalled clears it.
	 */
	private boolean streamNotClosed;

	/**
	 * Starts with no pending comma and comma checking on, so the first value needs no leading
	 * comma.
	 */
	public BinaryInStream(InputStream input) {
		buffer = new byte[16];
		this.input = input;
		this.inputPosition = 0;
		this.commaNeeded = false;
		this.commaEnabled = true;
	}

	@Override
	public boolean getComma() {
		// Only a peek, so the comma stays buffered for skipComma. A byte that also carries the
		// end-of-list flag reports 32 first, so getComma is false for it.
		checkWhetherStreamHasBeenClosed();

		return peekTag() == 128;
	}

	@Override
	public void getBeginOfList() {
		checkWhetherStreamHasBeenClosed();

		// A nested list counts as a value, so any pending comma before it is consumed here.
		skipComma();
		if (readTag() != 64) {
			throw new ListStreamFormatException(IMessages.INSTANCE.begin_of_list_expected());
		}
	}

	@Override
	public void getEndOfList() {
		checkWhetherStreamHasBeenClosed();

		// There is no skipComma here: readTag returns the end flag ahead of a comma in the same
		// byte, and the closed list then counts as a finished value.
		if (readTag() != 32) {
			throw new ListStreamFormatException(IMessages.INSTANCE.end_of_list_expected());
		}
		commaNeeded = true;
	}

	@Override
	public void skipListContent() {
		checkWhetherStreamHasBeenClosed();

		// Stops at the end flag without consuming it, leaving it for the caller's getEndOfList. It
		// also stops at tag 0, which is what readNextByte yields at end of input.
		int tag = peekTag();

		while (tag != 32 && tag != 0) {
			tag = readTag();
			switch (tag) {
				// Tags 1 to 10 carry no payload, and a bare comma is simply dropped.
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 128:
					break;
				// Tags 11 to 18 are integers whose magnitude takes 1, 2, 4 or 8 bytes; the sign is
				// in the tag, not in the payload.
				case 11:
				case 12:
					skipBytes(1);
					break;
				case 13:
				case 14:
					skipBytes(2);
					break;
				case 15:
				case 16:
					skipBytes(4);
					break;
				case 17:
				case 18:
					skipBytes(8);
					break;
				// Float, double and UUID payloads take 4, 8 and 16 bytes.
				case 19:
					skipBytes(4);
					break;
				case 20:
					skipBytes(8);
					break;
				case 21:
					skipBytes(16);
					break;
				// A decimal is tag 22 followed by a separately tagged byte string.
				case 22:
					skipBigDecimal();
					break;
				case 23:
					skipByteLengthString();
					break;
				case 24:
					skipShortLengthString();
					break;
				case 25:
					skipLongLengthString();
					break;
				case 26:
					skipByteLengthBinary();
					break;
				case 27:
					skipShortLengthBinary();
					break;
				case 28:
					skipLongLengthBinary();
					break;
				// A nested list is skipped recursively, then its own end tag is consumed so the
				// outer loop goes on after it.
				case 64:
					skipListContent();
					getEndOfList();
					break;
				default:
					throw new ListStreamFormatException(IMessages.INSTANCE.unknown_tag_in_skip_list_content_at_position__0(inputPosition));
			}
			tag = peekTag();
		}
	}

	@Override
	public boolean getBoolean() {
		checkWhetherStreamHasBeenClosed();

		skipComma();
		boolean ret = readBoolean();
		commaNeeded = true;
		return ret;
	}

	@Override
	public byte getByte() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		long v = readInteger();
		// readInteger can return any long; values outside -128..127 are rejected rather than
		// truncated, such as 200 from tag 11 with byte 0xC8.
		if (v > Byte.MAX_VALUE || v < Byte.MIN_VALUE) {
			throw new ListStreamFormatException(IMessages.INSTANCE.value_of_type_byte_expected());
		}
		commaNeeded = true;
		return (byte) v;
	}

	@Override
	public short getShort() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		long v = readInteger();
		if (v > Short.MAX_VALUE || v < Short.MIN_VALUE) {
			throw new ListStreamFormatException(IMessages.INSTANCE.value_of_type_short_expected());
		}
		commaNeeded = true;
		return (short) v;
	}

	@Override
	public int getInt() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		long v = readInteger();

		// Same narrowing check as getByte, against the int range; 4294967295 from tag 15 with
		// bytes FF FF FF FF fails it.
		if ((v > Integer.MAX_VALUE) || (v < Integer.MIN_VALUE)) {
			throw new ListStreamFormatException(IMessages.INSTANCE.value_of_type_integer_expected());
		}
		commaNeeded = true;
		return (int) v;
	}

	@Override
	public long getLong() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		// No range check here: the full long from readInteger is returned.
		long ret = readInteger();
		commaNeeded = true;
		return ret;
	}

	@Override
	public float getFloat() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		float ret = readFloat();
		commaNeeded = true;
		return ret;
	}

	@Override
	public double getDouble() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		double ret = readDouble();
		commaNeeded = true;
		return ret;
	}

	@Override
	public String getString() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		String ret = readString();
		commaNeeded = true;
		return ret;
	}

	@Override
	public byte[] getBytes() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		byte[] ret = readBinary();
		commaNeeded = true;
		return ret;
	}

	@Override
	public UUID getUuid() {
		checkWhetherStreamHasBeenClosed();

		skipComma();
		UUID ret = readUuid();
		commaNeeded = true;
		return ret;
	}

	@Override
	public BigDecimal getBigDecimal() {

		checkWhetherStreamHasBeenClosed();

		skipComma();
		BigDecimal ret = readBigDecimal();
		commaNeeded = true;
		return ret;
	}

	@Override
	public BigInteger getBigInteger() {
		checkWhetherStreamHasBeenClosed();

		skipComma();
		BigInteger ret = readBigInteger();
		commaNeeded = true;
		return ret;
	}

	@Override
	public IListStreamObject getObject(IListStreamObject obj) {
		checkWhetherStreamHasBeenClosed();

		skipComma();
		// While the object reads itself, skipComma does nothing, so none of its get calls consumes
		// a comma; afterwards the whole object counts as one value.
		commaEnabled = false;
		obj.readFromBinary(this);
		commaEnabled = true;
		commaNeeded = true;
		return obj;
	}

	@Override
	public InputStream getFile() {
		checkWhetherStreamHasBeenClosed();

		getBeginOfList();
		if (fileBuffer == null) {
			fileBuffer = new byte[FILE_BATCH_SIZE];
		}
		try (FileBackedOutputStream backend = new FileBackedOutputStream(MEMORY_FILE_LIMIT)) {
			try {
				// Starting at the batch size makes the loop run at least once. It ends at the
				// first chunk shorter than 16384 bytes, so 40000 bytes arrive as 16384, 16384 and
				// 7232, while exactly 32768 bytes need a trailing empty chunk.
				int count = FILE_BATCH_SIZE;
				while (count == FILE_BATCH_SIZE) {
					skipComma();
					// readBinary calls skipComma again, which does nothing after the line above; a
					// chunk larger than the buffer is a format error.
					count = readBinary(fileBuffer, FILE_BATCH_SIZE);
					backend.write(fileBuffer, 0, count);
					// Each chunk counts as a value, so the next one needs a comma.
					commaNeeded = true;
				}
				getEndOfList();
				InputStream result = new TempFileStream(backend, this);
				// Set only after the stream is built; from here each get method and close throw
				// until closeCalled runs on this object, which was passed above as the notifier.
				streamNotClosed = true;
				return result;
			} catch (IOException | RuntimeException exc) {
				// On failure the backend is closed and its file deleted before the error is
				// rethrown, an IOException wrapped in ListStreamIoException.
				Closeables.close(backend, true);
				backend.deleteFile();
				throw exc;
			}
		} catch (IOException exc) {
			// IOExceptions, including those rethrown above, surface as ListStreamIoException;
			// runtime exceptions pass through unchanged.
			throw new ListStreamIoException(exc);
		}
	}

	@Override
	public InputStream getBinFile() {
		checkWhetherStreamHasBeenClosed();

		getBeginOfList();
		// stream length, not needed for reading
		getInt();
		byte[] chunk;

		try (FileBackedOutputStream backend = new FileBackedOutputStream(MEMORY_FILE_LIMIT)) {
			try {
				// chunks follow one another until no comma is left
				while (getComma()) {
					// After getInt a comma is pending, so getBytes consumes the comma that
					// getComma saw, then reads one tagged byte array.
					chunk = getBytes();
					backend.write(chunk);
				}
				getEndOfList();
				InputStream result = new TempFileStream(backend, this);
				// As in getFile, further calls are blocked until the returned stream reports its
				// close.
				streamNotClosed = true;
				return result;
			} catch (IOException | RuntimeException exc) {
				Closeables.close(backend, true);
				backend.deleteFile();
				throw exc;
			}
		} catch (IOException exc) {
			throw new ListStreamIoException(exc);
		}
	}

	@Override
	public void close() {
		try {
			// The input is closed before the check below, so it is closed even when that check
			// throws.
			input.close();
		} catch (IOException exc) {
			throw new ListStreamIoException(exc);
		}
		fileBuffer = null;
		checkWhetherStreamHasBeenClosed();
	}

	@Override
	public void closeCalled() {
		streamNotClosed = false;
	}

	/**
	 * Called first by every public get method, by skipListContent and by close.
	 */
	private void checkWhetherStreamHasBeenClosed() {
		if (streamNotClosed) {
			throw new ListStreamFileNotClosedException(IMessages.INSTANCE.file_was_not_closed());
		}
	}

	// Bit 0x20 is ENDOFLIST, 0x80 is COMMA, 0x40 is BEGINOFLIST; the rest is the value tag
	private int readTag() {
		int tag;

		// Zero means no byte is buffered; a new byte is read only once all flags and the value tag
		// of the last one have been handed out.
		if (currentTag == 0) {
			currentTag = readNextByte();
		}

		// Flags come out one per call in the order end, comma, begin, each cleared as it is
		// returned; byte 0x85, for example, yields 128 first and then value tag 5. When no flags
		// are left, the remaining bits are returned as the value tag and the buffer is emptied.
		if ((currentTag & 0x20) != 0) {
			currentTag &= ~0x20;
			return 32;
		}
		if ((currentTag & 0x80) != 0) {
			currentTag &= ~0x80;
			return 128;
		}
		if ((currentTag & 0x40) != 0) {
			currentTag &= ~0x40;
			return 64;
		}

		tag = currentTag;
		currentTag = 0;

		return tag;
	}

	/**
	 * Same flag order as readTag but nothing is cleared, so the next readTag returns the same
	 * result.
	 */
	private int peekTag() {
		if (currentTag == 0) {
			currentTag =readNextByte();
		}

		if ((currentTag & 0x20) != 0) {
			return 32;
		}
		if ((currentTag & 0x80) != 0) {
			return 128;
		}
		if ((currentTag & 0x40) != 0) {
			return 64;
		}
		return currentTag;
	}

	/**
	 * End of input becomes tag 0, which peekTag and readTag also treat as an empty buffer, so
	 * after the end each call reads the input again.
	 */
	private int readNextByte() {
		int ret;
		try {
			ret = input.read();
			inputPosition++;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}

		if (ret == -1) {
			ret = 0; // zero tag, means End of file
		}
		return ret;
	}

	private void skipComma() {
		// Does nothing when no value came before, or while getObject has disabled commas;
		// otherwise the next tag must be a comma.
		if (commaNeeded && commaEnabled) {
			int tag = readTag();
			if (tag != 128) {
				throw new ListStreamFormatException(IMessages.INSTANCE.unexpected_tag_expected_comma());
			}
			commaNeeded = false;
		}
	}

	private byte rawReadByte() {
		rawReadIntoBuffer(1);
		return buffer[0];
	}

	/**
	 * Little-endian: bytes 0x34 0x12 give 0x1234. The result can be negative, so callers mask it
	 * with 0xFFFF.
	 */
	private short rawReadShort() {
		rawReadIntoBuffer(2);
		short ret = (short) (buffer[0] & 0xFF);
		ret += (buffer[1] & 0xFF) << 8;
		return ret;
	}

	/**
	 * Little-endian over four bytes: bytes 01 02 03 04 give 0x04030201.
	 */
	private int rawReadInteger() {
		rawReadIntoBuffer(4);

		int ret = buffer[0] & 0xFF;
		ret += (buffer[1] & 0xFF) << 8;
		ret += (buffer[2] & 0xFF) << 16; //NOPMD
		ret += (buffer[3] & 0xFF) << 24; // NOPMD
		return ret;
	}

	/**
	 * Low half first. Masking loPart stops its sign from spreading into the high half, so halves
	 * 0xFFFFFFFF and 0 give 4294967295, not -1.
	 */
	private long rawReadLong() {
		int loPart = rawReadInteger();
		int hiPart = rawReadInteger();

		long ret = loPart & 0xFFFFFFFFL;
		ret += ((long) hiPart) << 32;
		return ret;
	}

	/**
	 * Used for chunk lengths given as a long; negative values and values above Integer.MAX_VALUE
	 * are rejected before the cast.
	 */
	private int rawReadLongAndReturnInt() {
		long value = rawReadLong();
		if (value > Integer.MAX_VALUE || value < 0) {
			throw new ListStreamFormatException(IMessages.INSTANCE.unexpected_length_of_data());
		}
		return (int) value;
	}

	private boolean readBoolean() {
		boolean ret;

		int tag = readTag();
		// Tag 1 is false and tag 2 true, the same tags readInteger reads as 0 and 1.
		if (tag == 1) {
			ret = false;
		} else if (tag == 2) {
			ret = true;
		} else {
			throw new ListStreamFormatException(IMessages.INSTANCE.value_of_type_boolean_expected());
		}

		return ret;
	}

	private float readFloat() {
		float ret;

		int tag = readTag();
		if (tag != 19) {
			throw new ListStreamFormatException(IMessages.INSTANCE.value_of_type_float_expected());
		} else {
			// The four raw bytes are the IEEE bit pattern of the float.
			ret = Float.intBitsToFloat(rawReadInteger());
		}

		return ret;
	}

	private double readDouble() {
		double ret;

		int tag = readTag();
		if (tag != 20) {
			throw new ListStreamFormatException(IMessages.INSTANCE.value_of_type_double_expected());
		} else {
			ret = Double.longBitsToDouble(rawReadLong());
		}

		return ret;
	}

	private UUID readUuid() {
		UUID ret;

		int tag = readTag();
		// Tag 1 stands for the all-zero UUID with no payload; tag 21 carries the least significant
		// long first, then the most significant.
		if (tag == 1) {
			ret = new UUID(0, 0);
		} else if (tag != 21) {
			throw new ListStreamFormatException(IMessages.INSTANCE.unexpected_tag_expected_uuid_or_tag0());
		} else {
			long leastSignificant = rawReadLong();
			long mostSignificant = rawReadLong();

			ret = new UUID(mostSignificant, leastSignificant);
		}

		return ret;
	}

	private BigDecimal readBigDecimal() {
		BigDecimal ret;

		// Peeked, not read, so the integer path can read the tag itself. Tag 22 carries the
		// decimal as ASCII text parsed by BigDecimal; any integer tag gives a decimal with scale
		// 0.
		if (peekTag() == 22) {
			readTag();
			String asciiString = readAsciiString();
			ret = new BigDecimal(asciiString);
		} else {
			BigInteger integerValue = readBigInteger();
			ret = new BigDecimal(integerValue);
		}

		return ret;
	}

	/**
	 * The bytes value must not exceed the 16-byte buffer; inputPosition grows by the requested
	 * count.
	 */
	private void rawReadIntoBuffer(int bytes) {
		int read;
		try {
			read = rawReadInput(buffer, 0, bytes);
			inputPosition += bytes;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		if (read != bytes) {
			throw new ListStreamFormatException(IMessages.INSTANCE.less_bytes_than_expected());
		}
	}

	private int rawReadInput(byte[] buffer, int ofs, int bytes) throws IOException {
		// Loops because InputStream.read may return fewer bytes than asked; it either fills the
		// whole range or throws a format exception on end of input.
		int read = 0;
		int left = bytes;
		while (read < bytes) {
			int cur = input.read(buffer, ofs + read, left);
			if (cur == -1) {
				throw new ListStreamFormatException(IMessages.INSTANCE.eof_while_reading_stream());
			}
			read += cur;
			left -= cur;
		}

		return read;
	}

	private void skipBytes(int bytes) {

		long skipped = 0;

		try {
			// skip may pass fewer bytes than asked; it passes none at end of stream
			long cur = 1;
			while (skipped < bytes && cur > 0) {
				cur = input.skip(bytes - skipped);
				skipped += cur;
			}
			// Position advances by the full request even when fewer bytes were skipped; the check
			// below then throws.
			inputPosition += bytes;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}

		if (skipped != bytes) {
			throw new ListStreamFormatException(IMessages.INSTANCE.less_bytes_than_expected());
		}
	}

	private void skipBigDecimal() {

		// A decimal's payload is an ASCII string with its own tag 26, 27 or 28, so it is skipped
		// as one.
		skipAsciiString();

	}

	private void skipAsciiString() {

		int tag = readTag();
		switch (tag) {
			case 26:
				skipByteLengthBinary();
				break;
			case 27:
				skipShortLengthBinary();
				break;
			case 28:
				skipLongLengthBinary();
				break;
			default:
				throw new ListStreamFormatException(IMessages.INSTANCE.unknown_tag_in_skip_ascii_string());
		}

	}

	private void skipByteLengthString() {
		byte byteLength = rawReadByte();
		// The length byte is unsigned: 0xFF means 255 characters, 510 bytes.
		int length = byteLength & 0xFF;
		skipBytes(length * 2); // two bytes per each string symbol
	}

	private void skipShortLengthString() {

		short shortLength = rawReadShort();
		int length = shortLength & 0xFFFF;
		skipBytes(length * 2); // two bytes per each string symbol
	}

	private void skipLongLengthString() {

		long length = rawReadLong();

		while (length > 0) {
			int chunkLength = (length > SKIP_CHUNK_LENGTH) ? SKIP_CHUNK_LENGTH : (int) length;
			skipBytes(chunkLength * 2); // two bytes per each string symbol
			length -= chunkLength;
		}
	}

	private void skipByteLengthBinary() {
		byte byteLength = rawReadByte();
		int length = byteLength & 0xFF;
		skipBytes(length);
	}

	private void skipShortLengthBinary() {
		short shortLength = rawReadShort();
		int length = shortLength & 0xFFFF;
		skipBytes(length);
	}

	/**
	 * A long length is skipped in pieces of at most 2^30 bytes, since skipBytes takes an int;
	 * 3*2^30+5 bytes take four calls.
	 */
	private void skipLongLengthBinary() {
		long length = rawReadLong();

		while (length > 0) {
			int chunkLength = (length > SKIP_CHUNK_LENGTH) ? SKIP_CHUNK_LENGTH : (int) length;
			skipBytes(chunkLength);
			length -= chunkLength;
		}
	}

	private long readInteger() {
		int tag = readTag();
		long ret;

		switch (tag) {
			// tags 1..10 encode the values 0..9 directly
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				ret = tag - 1;
				break;

			// Odd tags 11 to 17 carry a positive magnitude, even tags 12 to 18 a negative one; tag
			// 12 with byte 0x05 gives -5, tag 11 with byte 0xFF gives 255.
			case 11:
				ret = rawReadByte() & 0xFF;
				break;

			case 12:
				ret = -(rawReadByte() & 0xFF);
				break;

			case 13:
				ret = rawReadShort() & 0xFFFF;
				break;

			case 14:
				ret = -(rawReadShort() & 0xFFFF);
				break;

			case 15:
				// Masked to a long, so 0xFFFFFFFF reads as 4294967295, not -1.
				ret = rawReadInteger() & 0xFFFFFFFFL;
				break;

			case 16:
				ret = -(rawReadInteger() & 0xFFFFFFFFL);
				break;

			case 17:
				ret = rawReadLong();
				break;

			case 18:
				ret = -rawReadLong();
				break;

			default:
				// COMMA, ENDOFLIST, TAGFLOAT, BIGDECIMAL and others is not acceptable here
				throw new ListStreamFormatException(IMessages.INSTANCE.unknown_tag_in_read_integer());
		}

		return ret;
	}

	private BigInteger readBigInteger() {
		int tag = readTag();
		long ret;
		BigInteger retBig = null;

		switch (tag) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				ret = tag - 1;
				break;

			case 11:
				ret = rawReadByte() & 0xFF;
				break;

			case 12:
				ret = -(rawReadByte() & 0xFF);
				break;

			case 13:
				ret = rawReadShort() & 0xFFFF;
				break;

			case 14:
				ret = -(rawReadShort() & 0xFFFF);
				break;

			case 15:
				ret = rawReadInteger() & 0xFFFFFFFFL;
				break;

			case 16:
				ret = -(rawReadInteger() & 0xFFFFFFFFL);
				break;

			case 17:
				// Tag 17 bits with the top bit set are read as unsigned: all-FF bytes give
				// 18446744073709551615 instead of -1.
				ret = rawReadLong();
				if (ret < 0) {
					retBig = BigInteger.valueOf(ret).and(ULONG_MAX);
				}
				break;

			case 18:
				ret = rawReadLong();
				// Same unsigned reading for tag 18, then negated; the ret = -ret below only
				// matters when retBig stays null.
				if (ret < 0) {
					retBig = BigInteger.valueOf(ret).and(ULONG_MAX).negate();
				}
				ret = -ret;
				break;

			default:
				// COMMA, ENDOFLIST, TAGFLOAT, BIGDECIMAL and others is not acceptable here
				throw new ListStreamFormatException(IMessages.INSTANCE.unknown_tag_in_read_integer());
		}

		if (retBig == null) {
			return BigInteger.valueOf(ret);
		} else {
			return retBig;
		}
	}

	private String readString() {
		int tag = readTag();
		String ret;

		switch (tag) {
			// Tag 1 is the empty string and tag 11 a single character from one byte, 0 to 255.
			// Tags 23 to 25 hold two-byte characters with a 1, 2 or 8-byte count; 26 to 28 hold
			// one byte per character.
			case 1:
				ret = "";  //NOPMD
				break;
			case 11:
				byte b = rawReadByte();
				char c = (char) (b & 0xFF);
				ret = String.valueOf(c);
				break;
			case 23:
				ret = readByteLengthString();
				break;
			case 24:
				ret = readShortLengthString();
				break;
			case 25:
				ret = readLongLengthString();
				break;
			case 26:
				ret = readByteLengthAsciiString();
				break;
			case 27:
				ret = readShortLengthAsciiString();
				break;
			case 28:
				ret = readLongLengthAsciiString();
				break;
			default:
				throw new ListStreamFormatException(IMessages.INSTANCE.unknown_tag_in_read_string());
		}

		return ret;
	}

	private String readAsciiString() {
		String ret;

		int tag = readTag();
		switch (tag) {
			case 26:
				ret = readByteLengthAsciiString();
				break;
			case 27:
				ret = readShortLengthAsciiString();
				break;
			case 28:
				ret = readLongLengthAsciiString();
				break;
			default:
				throw new ListStreamFormatException(IMessages.INSTANCE.unknown_tag_in_read_ascii_string());
		}

		return ret;
	}

	private String readByteLengthAsciiString() {
		byte byteLength = rawReadByte();
		int length = byteLength & 0xFF;
		return rawReadAsciiString(length);
	}

	private String readShortLengthAsciiString() {
		short shortLength = rawReadShort();
		int length = shortLength & 0xFFFF;
		return rawReadAsciiString(length);
	}

	/**
	 * Same bounds and 16384-character pieces as readLongLengthString, here with one byte per
	 * character.
	 */
	private String readLongLengthAsciiString() {
		long length = rawReadLong();
		if (length > Integer.MAX_VALUE) {
			throw new ListStreamFormatException(IMessages.INSTANCE.string_too_long());
		}
		if (length < 0) {
			throw new ListStreamFormatException(IMessages.INSTANCE.unexpected_length_of_data());
		}

		StringBuilder buf = new StringBuilder((int) Math.min(length, STRING_CHUNK_SIZE));
		while (length > 0) {
			int chunkLength = (length > STRING_CHUNK_SIZE) ? STRING_CHUNK_SIZE : (int) length;
			String chunk = rawReadAsciiString(chunkLength);
			buf.append(chunk);

			length -= chunkLength;
		}

		return buf.toString();
	}

	/**
	 * Each byte is zero-extended to one char, so 0xE9 becomes U+00E9.
	 */
	private String rawReadAsciiString(int length) {
		byte[] bin = new byte[length];

		int read;
		try {
			read = rawReadInput(bin, 0, length);
			inputPosition += length;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		if (read != length) {
			throw new ListStreamFormatException(IMessages.INSTANCE.unexpected_end_of_stream());
		}

		StringBuilder buf = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = (char) (bin[i] & 0xff);
			buf.append(c);
		}

		return buf.toString();
	}

	private String readByteLengthString() {
		byte byteLength = rawReadByte();
		int length = byteLength & 0xFF;
		return rawReadString(length);
	}

	private String readShortLengthString() {
		short shortLength = rawReadShort();
		int length = shortLength & 0xFFFF;
		return rawReadString(length);
	}

	/**
	 * Rejects counts beyond the int range or below zero, then reads in pieces of at most 16384
	 * characters: 40000 characters become 16384, 16384 and 7232, so no byte array exceeds 32768
	 * bytes.
	 */
	private String readLongLengthString() {
		long length = rawReadLong();
		if (length > Integer.MAX_VALUE) {
			throw new ListStreamFormatException(IMessages.INSTANCE.string_too_long());
		}
		if (length < 0) {
			throw new ListStreamFormatException(IMessages.INSTANCE.unexpected_length_of_data());
		}

		// Capacity is capped, so a large declared count does not reserve memory before the data
		// arrives.
		StringBuilder buf = new StringBuilder((int) Math.min(length, STRING_CHUNK_SIZE));
		while (length > 0) {
			int chunkLength = (length > STRING_CHUNK_SIZE) ? STRING_CHUNK_SIZE : (int) length;
			String chunk = rawReadString(chunkLength);
			buf.append(chunk);

			length -= chunkLength;
		}

		return buf.toString();
	}

	// two bytes per symbol, little-endian
	private String rawReadString(int length) {
		byte[] bin = new byte[length * 2];

		int read;
		try {
			read = rawReadInput(bin, 0, length * 2);
			inputPosition += length * 2;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}
		if (read != length * 2) {
			throw new ListStreamFormatException(IMessages.INSTANCE.unexpected_end_of_stream());
		}

		StringBuilder buf = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			// The low byte comes first: bytes 0x41 0x00 give 'A'.
			char c = (char) ((bin[i * 2] & 0xff) + ((bin[i * 2 + 1] & 0xff) << 8));
			buf.append(c);
		}

		return buf.toString();
	}

	/**
	 * Reads one tagged chunk into the start of buffer and returns its length. Tag 1 is an empty
	 * chunk, tag 11 one raw byte, and 26 to 28 give a length of 1, 2 or 8 bytes. In getFile a
	 * chunk longer than length is a format error.
	 */
	private int readBinary(byte[] buffer, int length) {
		int chunkLength;
		skipComma();
		int tag = readTag();
		switch (tag) {
			case 1: {
				chunkLength = 0;
				break;
			}
			case 11: {
				chunkLength = 1;
				break;
			}
			case 26: {
				chunkLength = rawReadByte() & 0xff;
				break;
			}
			case 27: {
				chunkLength = rawReadShort() & 0xffff;
				break;
			}
			case 28: {
				chunkLength = rawReadLongAndReturnInt();
				break;
			}
			default:
				throw new ListStreamFormatException(IMessages.INSTANCE.unknown_tag_in_read_binary());
		}

		if (chunkLength > length) {
			throw new ListStreamFormatException(IMessages.INSTANCE.unexpected_length_of_data());
		}

		rawReadFileChunk(buffer, chunkLength);

		return chunkLength;
	}

	/**
	 * Same tags as the chunk reader above, but a new array is returned, and the length is limited
	 * only to the int range.
	 */
	private byte[] readBinary() {
		byte[] ret;

		skipComma();
		int tag = readTag();
		int length;
		switch (tag) {
			case 1:
				length = 0;
				break;
			case 11:
				length = 1;
				break;
			case 26:
				length = rawReadByte() & 0xFF;
				break;
			case 27:
				length = rawReadShort() & 0xFFFF;
				break;
			case 28:
				length = rawReadLongAndReturnInt();
				break;
			default:
				throw new ListStreamFormatException(IMessages.INSTANCE.unknown_tag_in_read_binary());
		}

		ret = rawReadBinary(length);

		return ret;
	}

	private byte[] rawReadBinary(int length) {
		// Up to 16384 bytes the exact array is filled directly. Longer data is gathered in
		// 16384-byte pieces, so 40000 bytes take three reads and memory grows only with bytes
		// actually read.
		if (length <= FILE_BATCH_SIZE) {
			byte[] ret = new byte[length];
			rawReadFileChunk(ret, length);
			return ret;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(FILE_BATCH_SIZE);
		byte[] chunk = new byte[FILE_BATCH_SIZE];
		int left = length;
		while (left > 0) {
			int chunkLength = Math.min(left, FILE_BATCH_SIZE);
			rawReadFileChunk(chunk, chunkLength);
			out.write(chunk, 0, chunkLength);
			left -= chunkLength;
		}
		return out.toByteArray();
	}

	/**
	 * Fills buffer from index 0; rawReadInput throws on end of input.
	 */
	private void rawReadFileChunk(byte[] buffer, int chunkLength) {
		int read;
		try {
			read = rawReadInput(buffer, 0, chunkLength);
			inputPosition += chunkLength;
		} catch (IOException e) {
			throw new ListStreamIoException(e);
		}

		if (read != chunkLength) {
			throw new ListStreamFormatException(IMessages.INSTANCE.less_bytes_than_expected());
		}
	}

	@Localizable
	private interface IMessages {

		IMessages INSTANCE = (IMessages) LocalizableFactory.create(IMessages.class);

		@DefaultString("Begin of list expected")
		String begin_of_list_expected();

		@DefaultString("End of list expected")
		String end_of_list_expected();

		@DefaultString("Unknown tag in skipListContent at position {0}")
		String unknown_tag_in_skip_list_content_at_position__0(int position);

		@DefaultString("Value of type byte expected")
		String value_of_type_byte_expected();

		@DefaultString("Value of type short expected")
		String value_of_type_short_expected();

		@DefaultString("Value of type integer expected")
		String value_of_type_integer_expected();

		@DefaultString("Unexpected tag (expected COMMA)")
		String unexpected_tag_expected_comma();

		@DefaultString("Unexpected length of data")
		String unexpected_length_of_data();

		@DefaultString("Value of type boolean expected")
		String value_of_type_boolean_expected();

		@DefaultString("Value of type float expected")
		String value_of_type_float_expected();

		@DefaultString("Value of type double expected")
		String value_of_type_double_expected();

		@DefaultString("Unexpected tag (expected UUID or TAG0)")
		String unexpected_tag_expected_uuid_or_tag0();

		@DefaultString("Less bytes than expected")
		String less_bytes_than_expected();

		@DefaultString("EOF while reading stream")
		String eof_while_reading_stream();

		@DefaultString("Unknown tag in skipAsciiString")
		String unknown_tag_in_skip_ascii_string();

		@DefaultString("Unknown tag in readInteger")
		String unknown_tag_in_read_integer();

		@DefaultString("Unknown tag in readString")
		String unknown_tag_in_read_string();

		@DefaultString("Unknown tag in readAsciiString")
		String unknown_tag_in_read_ascii_string();

		@DefaultString("String too long")
		String string_too_long();

		@DefaultString("Unexpected end of stream")
		String unexpected_end_of_stream();

		@DefaultString("Unknown tag in readBinary")
		String unknown_tag_in_read_binary();

		@DefaultString("File was not closed")
		String file_was_not_closed();

	}
}
