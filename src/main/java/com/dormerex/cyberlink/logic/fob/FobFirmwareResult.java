/*
 * Mutable flag recording whether firmware was loaded, starting false.
 */
package com.dormerex.cyberlink.logic.fob;

public class FobFirmwareResult {
    private boolean mLoaded;

    public FobFirmwareResult()
    {
        mLoaded = false;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }
}
