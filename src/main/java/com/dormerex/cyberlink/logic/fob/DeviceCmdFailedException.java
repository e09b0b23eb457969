/*
 * Checked exception carrying a message for a failed device command.
 */
package com.dormerex.cyberlink.logic.fob;

public class DeviceCmdFailedException extends Exception
{
    public DeviceCmdFailedException(String message) {
        super(message);
    }
}
