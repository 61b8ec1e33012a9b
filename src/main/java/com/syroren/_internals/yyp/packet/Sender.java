/*
 * endPack must be called before getBytes, which otherwise returns null.
 */
package com.syroren._internals.yyp.packet;

/**
 * Makes the packet of one object: its total length and uri as uint32, the result code 200 as
 * uint16, then the marshalled body.
 */
public class Sender {
	static final int HEADER_SIZE = 10;
	private final Marshallable object;
	private byte[] bytes;

	public Sender(Marshallable object) {
		this.object = object;
	}

	public void endPack() {
		// The body is packed on its own first, since its length goes into the header; a 6-byte
		// body gives a length of 16.
		Pack body = new Pack();
		object.marshall(body);
		byte[] bodyBytes = body.toBytes();
		bytes = new Pack()
				.push(new Uint32(HEADER_SIZE + bodyBytes.length))
				.push(new Uint32(object.getUri()))
				.pushUint16(200)
				.push(bodyBytes)
				.toBytes();
	}

	public byte[] getBytes() {
		return bytes;
	}
}
