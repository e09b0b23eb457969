/*
 * Enumerates eight sync error kinds, including None, for the type of ITaskResult.error.
 */
package com.dormerex.cyberlink.logic.fob

enum class SyncErrors {
    AddError, ConfigError, FirmwareError, CommandError, None, UpdateServerError, SyncDeviceError, MissingDevice
}
