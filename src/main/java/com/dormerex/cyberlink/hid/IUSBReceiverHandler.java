/*
 * Callback contract for code that handles an Intent passed to it.
 */
package com.dormerex.cyberlink.hid;

import android.content.Intent;

public interface IUSBReceiverHandler {
    void handle(Intent intent);
}
