/*
 * Deterministic number source for tests: a counter starting at zero is multiplied by 2654435761
 * and kept to its low 32 bits.
 */
package com.dormerex.cyberlink.logic.struct_code_gen;

public class TestRand {
	private long state = 0;
	private final static long KnuthPrime = 2654435761L;
    public long nextUInt32()  {
        state = (state + 1);
        // The first call gives 2654435761 and the second 1013904226; each narrower method uses up
        // one such step.
        return (state * KnuthPrime) & 0xFFFFFFFFL;
    }
    public int nextUInt16() {
    	return (int)(nextUInt32() & 0xFFFF);
    }
    public int nextUInt8() {
    	return (int)(nextUInt32() & 255);
    }
    public void nextBytes(byte[] out) {
    	for (int i =0 ;i < out.length;i++) out[i] = (byte)(nextUInt32() & 255);
    }
}
