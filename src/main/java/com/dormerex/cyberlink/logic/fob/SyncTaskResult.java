package com.dormerex.cyberlink.logic.fob;

/**
 * Sync task result that adds a WebSyncResult and a ResultInfo to the base task fields. The getters
 * and setters work directly on the base class fields.
 */
public class SyncTaskResult extends AbstractTaskResult {
    /** WebSyncResult */
    private WebSyncResult mSyncResult;

    /** ResultInfo */
    private ResultInfo mResultInfo;

    /** SyncTaskResult with defaults */
    public SyncTaskResult(TaskActionTypes taskType)
    {
        // Defaults to not successful, SyncErrors.None and empty messages, with the sync result and
        // ResultInfo both null.
        this(taskType, false, SyncErrors.None, "", "");
    }

    /** SyncTaskResult with defaults and errors */
    public SyncTaskResult(TaskActionTypes taskType, boolean success, SyncErrors error, String errorMsg, String subErrorMsg)
    {
        // Leaves the sync result and ResultInfo null, so callers of their getters must handle
        // null.
        this(taskType, success, error, errorMsg, subErrorMsg, null, null);
    }

    /** SyncTaskResult with all fields */
    public SyncTaskResult(TaskActionTypes taskType, boolean success, SyncErrors error, String errorMsg, String subErrorMsg,
                          WebSyncResult syncResult, ResultInfo resultInfo)
    {
        super(taskType, success, error, errorMsg, subErrorMsg);

        mSyncResult = syncResult;
        mResultInfo = resultInfo;
    }

    /** Gets the TaskActionTypes */
    @Override
    public TaskActionTypes getActionType()
    {
        return mTaskType;
    }

    /** Gets if the task was successful */
    @Override
    public boolean isSuccess()
    {
        return mSuccess;
    }

    /** Gets the WebSyncResult */
    public WebSyncResult getSyncResult()
    {
        return mSyncResult;
    }

    /** Gets the ResultInfo */
    public ResultInfo getResultInfo()
    {
        return mResultInfo;
    }

    /** Gets the SyncErrors */
    @Override
    public SyncErrors getError()
    {
        return mSyncError;
    }

    /** Gets the error string */
    @Override
    public String getErrorMessage()
    {
        return mErrorMsg;
    }

    /** Gets the sub error string */
    @Override
    public String getSubErrorMessage() { return mSubErrorMsg; }

    /** Sets if the task was successful */
    @Override
    public void setSuccess(boolean success)
    {
        mSuccess = success;
    }

    /** Sets the SyncError */
    @Override
    public void setError(SyncErrors error)
    {
        mSyncError = error;
    }

    /** Sets the error string */
    @Override
    public void setErrorMessage(String msg)
    {
        mErrorMsg = msg;
    }

    /** Sets the WebSyncResult */
    public void setSyncResult(WebSyncResult syncResult)
    {
        mSyncResult = syncResult;
    }

    /** Sets the ResultInfo */
    public void setResultInfo(ResultInfo resultInfo)
    {
        mResultInfo = resultInfo;
    }
}
