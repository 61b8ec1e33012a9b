/*
 * Validates the header of one packet and strips it before handing the rest to the object.
 */
package com.syroren._internals.yyp.packet;

/**
 * Reads a packet made as Sender makes it.
 */
public class Receiver {
	private final byte[] bytes;

	public Receiver(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Checks the length in the header, skips the header and unmarshalls the body into the object.
	 */
	public void unmarshallWrap2(Marshallable object) {
		Unpack unpack = new Unpack(bytes);
		if (unpack.popUint32().longValue() != bytes.length) {
			throw new UnpackException();
		}
		// The uri and the uint16 after it are read only to move past them.
		unpack.popUint32();
		unpack.popUint16();
		object.unmarshall(unpack);
	}
}
