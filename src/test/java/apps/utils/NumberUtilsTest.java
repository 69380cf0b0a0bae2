/*
 * Pins the byte conversions in NumberUtils: int to four big-endian bytes, the reversed
 * little-endian read, unsigned reads of one or two bytes, the binary-string week mask, and hex
 * strings, including null and malformed input.
 */
package apps.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The band's byte protocol: byte order and signedness. */
public class NumberUtilsTest {

	@Test
	public void intToByteArrayIsBigEndian() {
		// the year goes out as [3], [2]: low byte first
		byte[] b = NumberUtils.intToByteArray(2024);
		// 2024 is 0x07E8; -2 shows the sign bits filling the high bytes.
		assertArrayEquals(new byte[] { 0, 0, 0x07, (byte) 0xE8 }, b);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE },
				NumberUtils.intToByteArray(-2));
	}

	@Test
	public void readsAreUnsignedAndReverseIsLittleEndian() {
		// Byte 0 is least significant, so 02 01 FF 80 reads as 0x80FF0102.
		assertEquals(0x80FF0102, NumberUtils.byteReverseToInt(new byte[] { 0x02, 0x01, (byte) 0xFF, (byte) 0x80 }));
		// a height of 170 cm must not read as -86
		assertEquals(170, NumberUtils.byteToInt(new byte[] { (byte) 0xAA }));
		// Two bytes read big-endian and unsigned: 0x01, 0xFF gives 511.
		assertEquals(0x01FF, NumberUtils.byteToInt(new byte[] { 0x01, (byte) 0xFF }));
	}

	@Test
	public void weekMaskIsRightAlignedBinary() {
		assertEquals(0x01, NumberUtils.binaryStr2Bytes("0000001")[0]);
		assertEquals(0x40, NumberUtils.binaryStr2Bytes("1000000")[0]);
		// Nine digits do not fit one byte. The string is cut from the right, so the leading 1 ends
		// up alone in the first byte.
		assertArrayEquals(new byte[] { 0x01, 0x00 }, NumberUtils.binaryStr2Bytes("100000000"));
		assertArrayEquals(new byte[] { 0 }, NumberUtils.binaryStr2Bytes(null));
		// A non-binary digit gives the same single zero byte as null.
		assertArrayEquals(new byte[] { 0 }, NumberUtils.binaryStr2Bytes("12a"));
	}

	@Test
	public void hexStringsAreNullSafe() {
		assertEquals("0AFF", NumberUtils.bytes2HexString(new byte[] { 0x0A, (byte) 0xFF }));
		assertEquals("", NumberUtils.bytes2HexString(null));
		assertEquals("", NumberUtils.binaryToHexString(null));
	}
}
