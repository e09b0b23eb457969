/*
 * Checked exception that carries no message or cause.
 */
package com.dormerex.cyberlink.logic.fob;

public class AuthenticationException extends Exception {
    public AuthenticationException() {
        super();
    }
}
