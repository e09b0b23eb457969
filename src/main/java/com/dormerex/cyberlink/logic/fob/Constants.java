/*
 * Bootloader sleep time in milliseconds, endpoint paths built on one base path, a session name,
 * and status and action strings.
 */
package com.dormerex.cyberlink.logic.fob;

public class Constants {

    public static final int BOOTLOAD_SLEEP_TIME_MILLIS = 11500;

    // CAW methods
    public static final String CAW_PHP_ENDPOINT = "/endpoint/services/flashlock";
    /**
     * The sync and update paths are the base path plus a suffix, for example
     * "/endpoint/services/flashlock/sync".
     */
    public static final String CAW_SYNC = CAW_PHP_ENDPOINT + "/sync";
    public static final String CAW_UPDATE = CAW_PHP_ENDPOINT + "/update";

    // CAW session information
    public static final String CAW_SESSION_NAME = "FLSESSID";

    // issue communicator
    public static final String ISSUE_COMMUNICATOR = "ISSUE_COMMUNICATOR";
    public static final String FINISH_ISSUE_COMMUNICATOR = "FINISH_ISSUE_COMMUNICATOR";

    /**
     * Status and action strings are compared as plain text, so their spelling must stay as
     * written.
     */
    public static final String CAW_UP_TO_DATE = "UP_TO_DATE";
    public static final String CAW_ADD_DEVICE = "ADD_DEVICE";
    public static final String CAW_CONFIGURE = "CONFIGURE";

    public static final String CAW_FIRMWARE = "FIRMWARE";

    public static final String CAW_CONNECTED = "CONNECTED";
    public static final String CAW_AUTHENTICATE = "AUTHENTICATE_CYBERLINK";
}
