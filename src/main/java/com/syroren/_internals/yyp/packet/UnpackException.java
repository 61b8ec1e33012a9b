/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package com.syroren._internals.yyp.packet;

public class UnpackException extends RuntimeException {

	private static final long serialVersionUID = -4218633413237051053L;
}
