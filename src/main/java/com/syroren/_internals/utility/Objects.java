/*
 * Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
 */
package com.syroren._internals.utility;

public final class Objects {
	public static boolean equals(Object lhs, Object rhs) {
		return (lhs == null && rhs == null) || (lhs != null && rhs != null && lhs.equals(rhs));
	}
}
