/*
 * Unchecked exception for a lost BLE link to the key, with a localized message.
 */
package com.dormerex.cyberlink.ble;

import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.logic.I18N;

public class BleDisconnectedEx extends RuntimeException {
    public BleDisconnectedEx() {
        super(I18N._T(R.string.ble_disconnected));
    }
}
