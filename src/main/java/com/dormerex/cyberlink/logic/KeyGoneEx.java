package com.dormerex.cyberlink.logic;

/**
 * Key-command error whose reason code makes isKeyGone return true.
 */
public class KeyGoneEx extends KeyCommandError {
    public KeyGoneEx() {
        super("KEY_GONE", "");
    }
}
