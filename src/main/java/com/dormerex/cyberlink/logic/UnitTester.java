/*
 * Assertion helpers that throw a RuntimeException on failure, with the expected and actual values
 * in the message for the equality checks.
 */
package com.dormerex.cyberlink.logic;

// Minimal assertion helpers; failures are thrown as runtime exceptions
public class UnitTester {

    public void Assert(boolean success)
    {
        if (!success)
            throw new RuntimeException("Test assert failed");
    }

    public void AssertEq(Object exp, Object act)
    {
        // exp must be non-null, since equals is called on it.
        if (!exp.equals(act))
            throw new RuntimeException(exp.toString() + " != " + act.toString());
    }

    public void AssertEq(long exp, long act)
    {
        if (exp != act)
            throw new RuntimeException(exp + " != " + act);
    }
}
