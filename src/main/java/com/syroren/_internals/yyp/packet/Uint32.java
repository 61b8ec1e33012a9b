/*
 * Holds a 32-bit unsigned number in a long.
 */
package com.syroren._internals.yyp.packet;

/**
 * An unsigned 32-bit value, as packets carry it.
 */
public final class Uint32 {
	private final long value;

	public Uint32(long value) {
		// The mask keeps the low 32 bits: -1 becomes 4294967295, and intValue casts it back to -1.
		this.value = value & 0xffffffffL;
	}

	public int intValue() {
		return (int) value;
	}

	public long longValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Uint32 && ((Uint32) o).value == value;
	}

	@Override
	public int hashCode() {
		return (int) (value ^ (value >>> 32));
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
