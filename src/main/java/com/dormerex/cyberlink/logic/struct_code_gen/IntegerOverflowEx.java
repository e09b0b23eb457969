/*
 * Unchecked exception for a value too wide for its field; new IntegerOverflowEx(70000, 16) reads
 * "Integer 70000 cannot fit in 16 bits".
 */
package com.dormerex.cyberlink.logic.struct_code_gen;

import java.util.Locale;

public class IntegerOverflowEx extends RuntimeException{

	public IntegerOverflowEx(long value, int requiredSizeInBits) {
		super(String.format(Locale.US,"Integer %d cannot fit in %d bits", value, requiredSizeInBits));
	}

}
