/*
 * Checked exception that carries an Error and uses its string form as the message.
 */
package com.syroren._internals.utility;

import com.syroren.Error;

public final class HummerException extends Exception {
	public final Error error;

	public HummerException(Error error) {
		super(error.toString());
		this.error = error;
	}

	public HummerException(int code, Object infoObject) {
		this(new Error(code, infoObject.toString()));
	}
}
