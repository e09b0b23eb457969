/*
 * Holds a server plan and turns a denial in its first step into a localized error.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

/**
 * A step-by-step plan to make the key behave a certain way.
 * */
class KeyPlan {

    public int accountId;
    public String assignedVaultName;
    public String[] steps;

    public void throwDenyMessage() {
        String cmd = steps[0];
        if (cmd.equals("DENY_ACCOUNT_DISABLED")) {
            throw new ShowErrorEx(I18N._T(R.string.account_is_disabled));
        }
        if (cmd.equals("DENY_ACCOUNT_NOT_FOUND")) {
            throw new ShowErrorEx(I18N._T(R.string.account_not_found));
        }
        // Other DENY_ codes show the text after the prefix, so DENY_X shows X; any other first
        // step returns without throwing.
        if (cmd.startsWith("DENY_")) {
            throw new ShowErrorEx(I18N._T(R.string.server_denied_key, cmd.substring("DENY_".length())));
        }
    }
}
