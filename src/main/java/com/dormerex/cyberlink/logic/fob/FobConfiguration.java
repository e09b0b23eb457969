/*
 * Holds a fob's hardware and regular serials, a known flag, a config ID, reset and delete flags,
 * current and server master metadata, and a list of byte arrays to send to the fob. The class has
 * no setters, so instances are filled through the nested Builder. mastersMatch compares the two
 * masters' passwords, and only after confirming both masters are present and each password is
 * exactly 8 bytes.
 */
package com.dormerex.cyberlink.logic.fob;

import java.util.ArrayList;

public class FobConfiguration{
    private String mHardwareSerial;
    private String mSerial;
    private boolean mFobIsKnown;
    private long mConfigId;
    private boolean mReset;
    private boolean mDelete;
    // current fob master
    private MasterMeta mCurrentMaster;
    // server fob master
    private  MasterMeta mServerMaster;
    // the operations to send to the fob
    private ArrayList<byte[]> mConfigFiles;

    /**
     * Defaults are empty serials, empty MasterMeta objects and an empty list, so getters return
     * non-null values unless a Builder setter passed null.
     */
    public FobConfiguration(){
        mHardwareSerial = "";
        mSerial = "";
        mServerMaster = new MasterMeta();
        mCurrentMaster = new MasterMeta();
        mConfigFiles = new ArrayList<byte[]>();
    }

    public String getHWSerial(){
        return mHardwareSerial;
    }

    public String getSerial(){
        return mSerial;
    }

    public boolean getKnownFob(){
        return mFobIsKnown;
    }

    public long getConfID(){
        return mConfigId;
    }

    public boolean getReset(){
        return mReset;
    }

    public MasterMeta getServerMaster() {
        return mServerMaster;
    }

    /**
     * True when the master itself, its access ID bytes or its password is null. Password length is
     * checked separately in isServerMasterPWValid.
     */
    public boolean isServerMasterNull(){
        if( mServerMaster== null ||  mServerMaster.getAccessIdBytes() == null ||  mServerMaster.getMasterPw() == null)
        {
            return true;
        }

        return false;
    }

    /**
     * Only a password of exactly 8 bytes counts as valid, so a 6-byte password gives false.
     */
    public boolean isServerMasterPWValid(){
        if(mServerMaster != null && mServerMaster.getMasterPw() != null &&  mServerMaster.getMasterPw().length == 8)
        {
            return true;
        }

        return false;
    }

    public MasterMeta getCurrentMaster() {
        return mCurrentMaster;
    }

    public boolean isCurrentMasterNull(){
        if(mCurrentMaster == null || mCurrentMaster.getAccessIdBytes() == null || mCurrentMaster.getMasterPw() == null)
        {
            return true;
        }

        return false;
    }

    public boolean isCurrentMasterPWValid(){
        if(mCurrentMaster != null && mCurrentMaster.getMasterPw() != null &&  mCurrentMaster.getMasterPw().length == 8)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns false if either master fails the null or length checks. Otherwise it returns true
     * only when all 8 password bytes are equal. The loop keeps running after a mismatch, but once
     * false the result stays false.
     */
    public boolean mastersMatch(){
        boolean masterMatch = true;
        if(isCurrentMasterNull() || !isCurrentMasterPWValid() || isServerMasterNull() || !isServerMasterPWValid())
            return false;

        for(int i = 0; i < 8; i++){
            if(mCurrentMaster.getMasterPw() == null || mServerMaster.getMasterPw() == null)
                return false;
            if(!masterMatch || (mCurrentMaster.getMasterPw()[i] != mServerMaster.getMasterPw()[i]) )
                masterMatch = false;
        }

        return masterMatch;
    }

    public ArrayList<byte[]> getConfigFiles(){
        return mConfigFiles;
    }

    /**
     * Each setter writes straight into one shared FobConfiguration and returns the builder for
     * chaining. build() returns that same instance, so calling a setter after build() still
     * changes the built object. Setters accept null, which replaces the constructor defaults.
     */
    public static class Builder{
        private FobConfiguration mFobConfig;

        public Builder(){
            mFobConfig = new FobConfiguration();
        }

        public Builder setHardwareSerial(String hardwareSerial){
            mFobConfig.mHardwareSerial = hardwareSerial;
            return this;
        }

        public Builder setSerial(String serial){
            mFobConfig.mSerial = serial;
            return this;
        }

        public Builder setKnownFob(boolean knownFob){
            mFobConfig.mFobIsKnown = knownFob;
            return this;
        }

        public Builder setConfigId(long configId){
            mFobConfig.mConfigId = configId;
            return this;
        }

        public Builder setReset(boolean reset){
            mFobConfig.mReset = reset;
            return this;
        }

        public Builder setDelete(boolean delete){
            mFobConfig.mDelete = delete;
            return this;
        }

        public Builder setServerMaster(MasterMeta serverMaster){
            mFobConfig.mServerMaster = serverMaster;
            return this;
        }

        public Builder setCurrentMaster(MasterMeta currentMaster){
            mFobConfig.mCurrentMaster = currentMaster;
            return this;
        }

        /**
         * The list is stored as given, so changes the caller makes to it later show up in
         * getConfigFiles.
         */
        public Builder setConfigFiles(ArrayList<byte[]> configFiles){
            mFobConfig.mConfigFiles = configFiles;
            return this;
        }

        public FobConfiguration build(){
            return mFobConfig;
        }
    }


}
