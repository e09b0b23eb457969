/*
 * Holds one task's outcome: its action type, a success flag, a sync error, and main and sub error
 * text, all set by the constructor. Success, error and main message can be changed later. The sub
 * message has no setter, so it keeps its constructor value.
 */
package com.dormerex.cyberlink.logic.fob;

public abstract class AbstractTaskResult {
    protected TaskActionTypes mTaskType;
    protected boolean mSuccess;
    protected SyncErrors mSyncError;
    protected String mErrorMsg;
    protected String mSubErrorMsg;

    public AbstractTaskResult(TaskActionTypes actionType, boolean success, SyncErrors error, String errorMsg, String subErrorMsg)
    {
        mTaskType = actionType;
        mSuccess = success;
        mSyncError = error;
        mErrorMsg = errorMsg;
        mSubErrorMsg = subErrorMsg;
    }

    public TaskActionTypes getActionType() {
        return mTaskType;
    }

    public boolean isSuccess()
    {
        return mSuccess;
    }

    public SyncErrors getError() { return mSyncError; }

    public String getErrorMessage()
    {
        return mErrorMsg;
    }

    public String getSubErrorMessage()
    {
        return mSubErrorMsg;
    }

    public void setSuccess(boolean mSuccess) {
        this.mSuccess = mSuccess;
    }

    public void setError(SyncErrors error) {
        mSyncError = error;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMsg = errorMessage;
    }
}
