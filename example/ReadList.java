import com._1c.v8.core.streams.binary.BinaryInStream;

import java.io.ByteArrayInputStream;

/**
 * Writes the list {300, "hi", {1, 2}} as tagged bytes and reads it back.
 */
public class ReadList {

	public static void main(String[] args) {
		byte[] bytes = {
			0x40 | 13, 0x2C, 0x01, // BEGINOFLIST + tag 13: 2-byte little-endian 300
			(byte) (0x80 | 26), 2, 'h', 'i', // COMMA + tag 26: one byte a char, length 2
			(byte) (0x80 | 0x40 | 2), // COMMA + BEGINOFLIST + tag 2: the value 1
			(byte) (0x80 | 3), // COMMA + tag 3: the value 2
			0x20, 0x20 // ENDOFLIST of the nested list, then of the outer one
		};
		BinaryInStream reader = new BinaryInStream(new ByteArrayInputStream(bytes));
		reader.getBeginOfList();
		System.out.println("number: " + reader.getInt());
		System.out.println("string: " + reader.getString());
		reader.getBeginOfList();
		System.out.print("nested list: " + reader.getInt());
		while (reader.getComma()) {
			System.out.print(", " + reader.getInt());
		}
		System.out.println();
		reader.getEndOfList();
		reader.getEndOfList();
		reader.close();
	}
}
