/*
 * Defines an unchecked exception type that carries no message or cause.
 */
package com.dormerex.cyberlink.logic.struct_code_gen;

public class FieldNotEqualEx extends RuntimeException {

}
