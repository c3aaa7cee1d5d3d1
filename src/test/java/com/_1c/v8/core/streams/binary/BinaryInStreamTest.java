/*
 * Exercises BinaryInStream against hand-built little-endian byte arrays. Each test writes tagged
 * values into a ByteBuffer, copies the written part into an in-memory stream, and checks either
 * what the reader returns or the exact message of the ListStreamFormatException it throws. A tag
 * byte may also carry the COMMA, BEGIN and END flags, so one byte can both separate or open a list
 * and hold a value. The file tests check that an open file stream blocks other reads until it is
 * closed, and that large content lives in a temp file only while that stream is open.
 */
package com._1c.v8.core.streams.binary;

import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListStreamObject;
import com._1c.v8.core.streams.api.ListStreamFileNotClosedException;
import com._1c.v8.core.streams.api.ListStreamFormatException;
import com._1c.v8.core.streams.api.ListStreamIoException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BinaryInStreamTest {

	/**
	 * Flags ORed onto a tag byte; for example, COMMA | 3 is 0x83.
	 */
	private static final int COMMA = 0x80;
	private static final int BEGIN = 0x40;
	private static final int END = 0x20;

	/**
	 * Little-endian, as the reader expects: putShort((short) 0x1234) writes 0x34, then 0x12.
	 */
	private static ByteBuffer buffer(int capacity) {
		return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static BinaryInStream reader(ByteBuffer written) {
		// Copies only up to position(), so the buffer's unused capacity never reaches the reader
		// as trailing zero bytes.
		return new BinaryInStream(new ByteArrayInputStream(Arrays.copyOf(written.array(), written.position())));
	}

	/**
	 * Each value is narrowed to its low byte, so COMMA | 3 (131) is stored as -125 and 0xFF as -1.
	 */
	private static BinaryInStream reader(int... values) {
		ByteBuffer written = buffer(values.length);
		for (int value : values) {
			written.put((byte) value);
		}
		return reader(written);
	}

	private static void assertFormatError(String message, Executable call) {
		// Checks both the exception type and its exact text, so rewording a message breaks these
		// tests.
		assertEquals(message, assertThrows(ListStreamFormatException.class, call).getMessage());
	}

	/** A file list of chunks with tag 27 (2-byte length), each filled with its index + 1. */
	private static ByteBuffer fileList(int... chunkLengths) {
		// The largest use, chunks of 16384, 16384 and 7232 bytes, needs 40000 + 3 * 3 + 1 = 40010
		// bytes, plus whatever the caller appends.
		ByteBuffer written = buffer(70000);
		for (int i = 0; i < chunkLengths.length; i++) {
			// The first chunk opens the list with BEGIN and later chunks are separated by COMMA,
			// each followed by its 2-byte length.
			written.put((byte) ((i == 0 ? BEGIN : COMMA) | 27)).putShort((short) chunkLengths[i]);
			byte[] chunk = new byte[chunkLengths[i]];
			// Filling each chunk with its index + 1 lets a test find chunk boundaries in the
			// joined content.
			Arrays.fill(chunk, (byte) (i + 1));
			written.put(chunk);
		}
		return written.put((byte) END);
	}

	@Test
	void readsListWhoseFlagsShareBytesWithValues() {
		// BEGIN | 2 both opens the list and holds the value 1; COMMA | 3 both separates and holds
		// 2.
		BinaryInStream in = reader(BEGIN | 2, COMMA | 3, END);
		in.getBeginOfList();
		assertEquals(1, in.getInt());
		assertTrue(in.getComma());
		// A second call still returns true: getComma leaves the shared tag byte for getInt to
		// read.
		assertTrue(in.getComma());
		assertEquals(2, in.getInt());
		// Before END, getComma returns false and leaves END for getEndOfList.
		assertFalse(in.getComma());
		in.getEndOfList();
	}

	@Test
	void skipsListContentUpToItsEndOrEndOfStream() {
		// The content to skip holds a one-char string (tag 23), then a nested list of a float (19)
		// and a decimal (22 over a one-byte string), then two bytes with an 8-byte length (28) and
		// two longs (21); a trailing COMMA | 4 follows the outer END.
		ByteBuffer written = buffer(64).put((byte) (BEGIN | 2))
			.put((byte) (COMMA | 23)).put((byte) 1).putChar('a')
			.put((byte) (COMMA | BEGIN | 19)).putFloat(1f).put((byte) (COMMA | 22)).put((byte) 26).put((byte) 1).put((byte) '7')
			.put((byte) END)
			.put((byte) (COMMA | 28)).putLong(2).putShort((short) 0)
			.put((byte) (COMMA | 21)).putLong(1).putLong(2)
			.put((byte) END).put((byte) (COMMA | 4));
		byte[] bytes = Arrays.copyOf(written.array(), written.position());
		// a small buffer skips only what it holds, fewer bytes than asked
		for (InputStream input : new InputStream[] {new ByteArrayInputStream(bytes),
			new BufferedInputStream(new ByteArrayInputStream(bytes), 4)}) {
			// Both inputs must leave the reader at the same place.
			BinaryInStream in = new BinaryInStream(input);
			in.getBeginOfList();
			assertEquals(1, in.getInt());
			// Skipping stops before the outer END, so getEndOfList consumes it and COMMA | 4 then
			// reads as 3.
			in.skipListContent();
			in.getEndOfList();
			assertEquals(3, in.getInt());
		}

		// This stream ends inside the list: skipping stops at end of stream without error, and
		// only getEndOfList reports the missing END.
		BinaryInStream truncated = reader(BEGIN | 2, COMMA | 3);
		truncated.getBeginOfList();
		truncated.skipListContent();
		assertFormatError("End of list expected", truncated::getEndOfList);
	}

	@Test
	void readsWholeNumbers() {
		// As the asserts show, tag 10 alone is 9, tag 12 takes one signed byte, tags 14 and 18 are
		// negated (0x1234 gives -0x1234, 5 gives -5), and tags 16 and 17 are kept as written.
		ByteBuffer written = buffer(32).put((byte) 10).put((byte) (COMMA | 12)).put((byte) 0x80)
			.put((byte) (COMMA | 14)).putShort((short) 0x1234)
			.put((byte) (COMMA | 16)).putInt(0x80000000)
			.put((byte) (COMMA | 17)).putLong(0x0807060504030201L)
			.put((byte) (COMMA | 18)).putLong(5);
		BinaryInStream in = reader(written);
		assertEquals(9, in.getByte());
		assertEquals(-128, in.getByte());
		assertEquals(-0x1234, in.getShort());
		assertEquals(Integer.MIN_VALUE, in.getInt());
		assertEquals(0x0807060504030201L, in.getLong());
		assertEquals(-5, in.getLong());
	}

	@Test
	void readsBooleans() {
		BinaryInStream in = reader(1, COMMA | 2);
		assertFalse(in.getBoolean());
		assertTrue(in.getBoolean());
	}

	@Test
	void readsFloatingNumbers() {
		BinaryInStream in = reader(buffer(16).put((byte) 19).putFloat(1.5f).put((byte) (COMMA | 20)).putDouble(-2.25));
		assertEquals(1.5f, in.getFloat());
		assertEquals(-2.25, in.getDouble());
	}

	@Test
	void readsStringsOfEveryTag() {
		// Tag 1 is empty, tag 11 is one byte as a char, tags 23, 24 and 25 give a 1-, 2- or 8-byte
		// length followed by UTF-16 chars, and tags 26, 27 and 28 give the same lengths followed
		// by one byte per char.
		ByteBuffer written = buffer(64).put((byte) 1).put((byte) (COMMA | 11)).put((byte) 0xE9)
			.put((byte) (COMMA | 23)).put((byte) 2).putChar('Ж').putChar('x')
			.put((byte) (COMMA | 24)).putShort((short) 1).putChar('y')
			.put((byte) (COMMA | 25)).putLong(1).putChar('z')
			.put((byte) (COMMA | 26)).put((byte) 1).put((byte) 0xFC)
			.put((byte) (COMMA | 27)).putShort((short) 1).put((byte) 'b')
			.put((byte) (COMMA | 28)).putLong(1).put((byte) 'c');
		BinaryInStream in = reader(written);
		for (String expected : new String[] {"", "é", "Жx", "y", "z", "ü", "b", "c"}) {
			assertEquals(expected, in.getString());
		}
	}

	@Test
	void readsBytesOfEveryTagAndLargePayloads() {
		byte[] large = new byte[20000];
		Arrays.fill(large, (byte) 7);
		// The same length tags as for strings: 1 is empty, 11 is one raw byte, and 26, 27 and 28
		// carry a 1-, 2- or 8-byte length followed by the bytes.
		ByteBuffer written = buffer(20100).put((byte) 1).put((byte) (COMMA | 11)).put((byte) 0xFF)
			.put((byte) (COMMA | 26)).put((byte) 2).put((byte) 1).put((byte) 2)
			.put((byte) (COMMA | 27)).putShort((short) 1).put((byte) 3)
			.put((byte) (COMMA | 28)).putLong(large.length).put(large);
		BinaryInStream in = reader(written);
		assertArrayEquals(new byte[0], in.getBytes());
		assertArrayEquals(new byte[] {-1}, in.getBytes());
		assertArrayEquals(new byte[] {1, 2}, in.getBytes());
		assertArrayEquals(new byte[] {3}, in.getBytes());
		assertArrayEquals(large, in.getBytes());
	}

	@Test
	void readsUuids() {
		// Tag 21 reads two longs; UUID(1, 2) shows that the second long written becomes the most
		// significant half.
		BinaryInStream in = reader(buffer(20).put((byte) 1).put((byte) (COMMA | 21)).putLong(2).putLong(1));
		assertEquals(new UUID(0, 0), in.getUuid());
		assertEquals(new UUID(1, 2), in.getUuid());
	}

	@Test
	void readsBigNumbers() {
		// 2^64 - 1, which tags 17 and 18 reach when all 64 bits are set.
		BigInteger ulongMax = BigInteger.TWO.pow(64).subtract(BigInteger.ONE);
		// Tag 22 wraps a decimal written as an ASCII string (tag 26, length 5), which reads back
		// with its scale as 12.50.
		ByteBuffer written = buffer(64).put((byte) 22).put((byte) 26).put((byte) 5).put("12.50".getBytes(StandardCharsets.US_ASCII))
			.put((byte) (COMMA | 18)).putLong(-1)
			.put((byte) (COMMA | 17)).putLong(-1)
			.put((byte) (COMMA | 18)).putLong(5)
			.put((byte) (COMMA | 4));
		BinaryInStream in = reader(written);
		assertEquals(new BigDecimal("12.50"), in.getBigDecimal());
		// Tag 18 with all bits set is read as unsigned, 18446744073709551615, and then negated.
		assertEquals(new BigDecimal(ulongMax.negate()), in.getBigDecimal());
		assertEquals(ulongMax, in.getBigInteger());
		assertEquals(BigInteger.valueOf(-5), in.getBigInteger());
		assertEquals(BigInteger.valueOf(3), in.getBigInteger());
	}

	@Test
	void readsObjectThroughItsOwnReaderWithoutCommas() {
		class Item implements IListStreamObject {
			int number;
			String name;

			@Override
			public void readFromBinary(IListInStream stream) {
				number = stream.getInt();
				name = stream.getString();
			}
		}
		// The object begins after a COMMA (COMMA | 11 holding 42), but its second field, 26 "hi",
		// has none, so the fields inside readFromBinary are read without separators.
		BinaryInStream in = reader(2, COMMA | 11, 42, 26, 2, 'h', 'i', COMMA | 4);
		assertEquals(1, in.getInt());
		Item item = (Item) in.getObject(new Item());
		assertEquals(42, item.number);
		assertEquals("hi", item.name);
		// After getObject, the next value needs its COMMA again: COMMA | 4 reads as 3.
		assertEquals(3, in.getInt());
	}

	@Test
	void readsLargeFileThroughTempFileUntilClosed(@TempDir Path tmp) throws IOException {
		// Points temp files at the JUnit directory so they can be counted; the property is
		// JVM-wide, hence the restore in finally.
		String oldTmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.toString());
		try {
			// Three chunks totalling 40000 bytes are enough for exactly one temp file to appear;
			// COMMA | 3 follows the list.
			BinaryInStream in = reader(fileList(16384, 16384, 7232).put((byte) (COMMA | 3)));
			InputStream file = in.getFile();
			try (var files = Files.list(tmp)) {
				assertEquals(1, files.count());
			}
			assertThrows(ListStreamFileNotClosedException.class, in::getInt);
			byte[] content = file.readAllBytes();
			assertEquals(40000, content.length);
			// Index 16383 ends chunk 1 and 16384 starts chunk 2, showing the chunks are joined in
			// order.
			assertEquals(1, content[16383]);
			assertEquals(2, content[16384]);
			assertEquals(3, content[39999]);
			file.close();
			try (var files = Files.list(tmp)) {
				assertEquals(0, files.count());
			}
			// Closing the file stream deleted the temp file and freed the reader, so COMMA | 3 now
			// reads as 2.
			assertEquals(2, in.getInt());
		} finally {
			System.setProperty("java.io.tmpdir", oldTmp);
		}
	}

	@Test
	void readsBinFileJoiningItsChunks() throws IOException {
		// Tag 8 opens a list of tag-26 chunks "abc" and "defg"; COMMA | 2 after END reads as 1
		// once the file stream is closed.
		BinaryInStream in = reader(BEGIN | 8, COMMA | 26, 3, 'a', 'b', 'c', COMMA | 26, 4, 'd', 'e', 'f', 'g', END, COMMA | 2);
		InputStream file = in.getBinFile();
		assertThrows(ListStreamFileNotClosedException.class, in::getInt);
		assertEquals("abcdefg", new String(file.readAllBytes(), StandardCharsets.US_ASCII));
		file.close();
		assertEquals(1, in.getInt());
	}

	@Test
	void closeClosesInputAndReportsOpenFileStream() {
		boolean[] closed = {false};
		// Records the close so the test can see it reaches the input even though
		// BinaryInStream.close then throws.
		BinaryInStream in = new BinaryInStream(new ByteArrayInputStream(new byte[] {BEGIN | 1, END}) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		in.getFile();
		assertEquals("File was not closed", assertThrows(ListStreamFileNotClosedException.class, in::close).getMessage());
		// The input was closed even though close threw.
		assertTrue(closed[0]);
	}

	@Test
	void reportsMalformedStreams() {
		// Two values with no COMMA between them, so the second getInt fails.
		BinaryInStream noComma = reader(2, 3);
		noComma.getInt();
		assertFormatError("Unexpected tag (expected COMMA)", noComma::getInt);

		// Tag 13 holds 300 (0x2C, 0x01), too large for a byte.
		assertFormatError("Value of type byte expected", reader(13, 0x2C, 0x01)::getByte);
		// Tag 15 takes 4 bytes as unsigned: 0x9C40 is 40000, beyond a short, and four 0xFF bytes
		// are 4294967295, beyond an int.
		assertFormatError("Value of type short expected", reader(15, 0x40, 0x9C, 0, 0)::getShort);
		assertFormatError("Value of type integer expected", reader(15, 0xFF, 0xFF, 0xFF, 0xFF)::getInt);

		// Skipping passes the 4 even without a COMMA, then meets the unknown tag 29; position 4
		// counts the bytes read, including that tag.
		BinaryInStream unknown = reader(BEGIN | 2, COMMA | 3, 4, 29);
		unknown.getBeginOfList();
		assertFormatError("Unknown tag in skipListContent at position 4", unknown::skipListContent);

		// Tag 15 needs 4 bytes, but only 2 follow.
		assertFormatError("EOF while reading stream", reader(15, 1, 2)::getInt);
		// Chunks of 16384 bytes read fine above, but a single chunk of 16385 is rejected.
		assertFormatError("Unexpected length of data", reader(fileList(16385))::getFile);
	}

	@Test
	void reportsTagsOfAnotherType() {
		assertFormatError("Begin of list expected", reader(2)::getBeginOfList);
		assertFormatError("End of list expected", reader(2)::getEndOfList);
		// Tags 1 and 2 are booleans, but 3 is not.
		assertFormatError("Value of type boolean expected", reader(3)::getBoolean);
		assertFormatError("Value of type float expected", reader(20)::getFloat);
		assertFormatError("Value of type double expected", reader(19)::getDouble);
		assertFormatError("Unexpected tag (expected UUID or TAG0)", reader(2)::getUuid);
		assertFormatError("Unknown tag in readInteger", reader(19)::getLong);
		assertFormatError("Unknown tag in readInteger", reader(19)::getBigInteger);
		assertFormatError("Unknown tag in readString", reader(2)::getString);
		// Tag 22 must be followed by an ASCII string tag such as 26; the UTF-16 tag 23 is refused.
		assertFormatError("Unknown tag in readAsciiString", reader(22, 23)::getBigDecimal);
		assertFormatError("Unknown tag in readBinary", reader(2)::getBytes);
	}

	@Test
	void wrapsIoExceptionOfInput() {
		IOException failure = new IOException("broken");
		// Only read() is overridden, so every read throws the same IOException.
		BinaryInStream in = new BinaryInStream(new InputStream() {
			@Override
			public int read() throws IOException {
				throw failure;
			}
		});
		// The cause is the very instance thrown by read().
		assertSame(failure, assertThrows(ListStreamIoException.class, in::getInt).getCause());
	}
}
