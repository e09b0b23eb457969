/*
 * Declares FirmwareVersion as a class with no members or body.
 */
package com.dormerex.cyberlink.logic.fob

class FirmwareVersion
