/*
 * Unchecked and message-less, so it passes through methods without throws clauses.
 */
package com.dormerex.cyberlink.logic;

public class CancelException extends RuntimeException{}
