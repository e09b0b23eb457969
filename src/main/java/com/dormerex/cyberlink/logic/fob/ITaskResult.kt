/*
 * Contract for a task outcome, whose five properties are all nullable and mutable.
 */
package com.dormerex.cyberlink.logic.fob

interface ITaskResult {
    var success: Boolean?
    var actionType: TaskActionTypes?
    var error: SyncErrors?
    var errorMessage: String?
    var subErrorMessage: String?
}
