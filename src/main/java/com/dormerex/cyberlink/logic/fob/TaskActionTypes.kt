/*
 * Enumerates the eight action kinds that ITaskResult.actionType can hold.
 */
package com.dormerex.cyberlink.logic.fob

enum class TaskActionTypes {
    Connect, Status, Authenticate, AddDevice, SyncDevice, ReportStatus, ConfigureDevice, ReportConfig
}
