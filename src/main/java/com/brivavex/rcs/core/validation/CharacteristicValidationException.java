/*
 * A checked exception that carries only a message describing the failed characteristic check.
 */
package com.brivavex.rcs.core.validation;

/**
 * A provisioning document whose characteristics fail their checks.
 */
public class CharacteristicValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CharacteristicValidationException(String message) {
		super(message);
	}
}
