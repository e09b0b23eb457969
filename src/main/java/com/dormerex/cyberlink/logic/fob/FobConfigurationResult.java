/*
 * Records the outcome of one fob configuration run, keyed by a hardware serial and config ID fixed
 * at construction. Success, canceled, reset and delete start false, and the error message starts
 * empty. Most getters return flags as "true" or "false" strings. Success, canceled and delete also
 * have boolean getters, but reset has only the string form. The FobInfo result stays null until
 * setFobInfo is called.
 */
package com.dormerex.cyberlink.logic.fob;

public class FobConfigurationResult{
    private final String mHWSerial;
    private final long mConfigID;
    private boolean mSuccess;
    private String mErrorMessage;
    private boolean mCanceled;
    private boolean mReset;
    private boolean mDelete;

    private FobInfo mResultFobInfo;

    public FobConfigurationResult(String hwSerial, long configID){
        mErrorMessage = "";
        mHWSerial = hwSerial;
        mConfigID = configID;
        mSuccess = false;
        mCanceled = false;
        mReset = false;
        mDelete = false;
    }

    public FobInfo getFobInfo(){
        return mResultFobInfo;
    }

    public void setFobInfo(FobInfo fobInfo){
        mResultFobInfo = fobInfo;
    }

    public String getHWSerial(){
        return mHWSerial;
    }

    /**
     * Returned as a decimal string, so config ID 42 gives "42".
     */
    public String getConfigID(){
        return Long.toString(mConfigID);
    }

    public String getSuccess(){
        return Boolean.toString(mSuccess);
    }

    public boolean getSuccessBool() {
        return mSuccess;
    }

    public void setSuccess(boolean success){
        mSuccess = success;
    }

    public String getErrorMessage(){
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage){
        mErrorMessage = errorMessage;
    }

    public String getCanceled(){
        return Boolean.toString(mCanceled);
    }

    public void setCanceled(boolean canceled){
        mCanceled = canceled;
    }

    public boolean getCanceledBool() {
        return mCanceled;
    }

    public String getReset(){
        return Boolean.toString(mReset);
    }

    public void setReset(boolean reset){
        mReset = reset;
    }

    public String getDelete() { return Boolean.toString(mDelete); }

    public boolean getDeleteBool() {
        return mDelete;
    }

    public void setDelete(boolean delete){
        mDelete = delete;
    }
}
