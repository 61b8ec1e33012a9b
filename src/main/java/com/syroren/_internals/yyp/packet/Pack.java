/*
 * Packs values little-endian into a heap buffer that starts at 64 bytes and is swapped for a
 * larger copy when a write would not fit; toBytes returns a copy of just the written bytes.
 */
package com.syroren._internals.yyp.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Writes little-endian values into a buffer that grows as needed.
 */
public class Pack {
	private ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);

	public Pack push(Uint32 value) {
		ensure(4).putInt(value.intValue());
		return this;
	}

	public Pack pushUint16(int value) {
		ensure(2).putShort((short) value);
		return this;
	}

	/**
	 * UTF-8 bytes behind their length as uint16; a longer string cannot be packed.
	 */
	public Pack push(String value) {
		byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
		if (bytes.length > 0xffff) {
			throw new PackException("String too long: " + bytes.length + " bytes");
		}
		// For example, "abc" is written as 03 00 61 62 63.
		pushUint16(bytes.length);
		return push(bytes);
	}

	public Pack push(byte[] bytes) {
		ensure(bytes.length).put(bytes);
		return this;
	}

	public byte[] toBytes() {
		byte[] bytes = new byte[buffer.position()];
		System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
		return bytes;
	}

	private ByteBuffer ensure(int more) {
		if (buffer.remaining() < more) {
			// The new size is twice what is needed: 62 of 64 bytes used plus 4 more gives 132.
			// flip then put copies only the written bytes.
			ByteBuffer larger = ByteBuffer.allocate((buffer.position() + more) * 2).order(ByteOrder.LITTLE_ENDIAN);
			buffer.flip();
			larger.put(buffer);
			buffer = larger;
		}
		return buffer;
	}
}
