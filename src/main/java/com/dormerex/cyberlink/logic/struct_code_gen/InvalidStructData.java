/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.dormerex.cyberlink.logic.struct_code_gen;

public class InvalidStructData extends RuntimeException {

	public InvalidStructData(String message) {
		super(message);
	}
}
