/*
 * Reads little-endian values in order from a wrapped array, checking before each read that enough
 * bytes remain.
 */
package com.syroren._internals.yyp.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads back what Pack wrote. A packet that runs short throws UnpackException.
 */
public class Unpack {
	private final ByteBuffer buffer;

	public Unpack(byte[] bytes) {
		buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public Uint32 popUint32() {
		// getInt is signed, so bytes ff ff ff ff give -1, which Uint32 masks to 4294967295.
		return new Uint32(need(4).getInt());
	}

	public int popUint16() {
		return need(2).getShort() & 0xffff;
	}

	public String popString() {
		byte[] bytes = new byte[popUint16()];
		need(bytes.length).get(bytes);
		return new String(bytes, Charset.forName("UTF-8"));
	}

	private ByteBuffer need(int size) {
		if (buffer.remaining() < size) {
			throw new UnpackException();
		}
		return buffer;
	}
}
