/*
 * Base for activities driven by the background WorkerThread. onStart creates the single
 * ActivityCoordinator and WorkerThread on first use and registers the activity with the
 * coordinator, and onStop unregisters it, so the worker targets whichever activity is started.
 * Each WorkerUpdateUI callback here only logs a warning. Subclasses override the ones their screen
 * handles, so a callback sent to the wrong screen is logged rather than thrown. Back presses on
 * non-root screens become CANCEL events for the worker to resolve.
 */
package com.dormerex.cyberlink;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.KeyBasicInfo;
import com.dormerex.cyberlink.logic.KeyStats;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.ThirdPartyCommand;
import com.dormerex.cyberlink.logic.UntrustedCertificateEx;
import com.dormerex.cyberlink.logic.DormerexLongId;
import com.dormerex.cyberlink.logic.WorkerUpdateUI;

import org.json.JSONObject;

// Base class for activities
// Handles event dispatch to the logic thread
// And implements the WorkerUpdateUI to receive callbacks from the WorkerThread

public abstract class CoordinatedActivity extends ActivityWithActionBar implements WorkerUpdateUI {

    public CoordinatedActivity(int titleResourceId){
        super(titleResourceId);
    }

    @Override
    public void onBackPressed(){
        // Root screens keep the platform's back behaviour; every other screen leaves navigation to
        // the worker by posting CANCEL.
        if(isRootActivity())
            super.onBackPressed();
        else
            WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
    }

    @Override
    protected boolean isRootActivity() {
        // Defaults to non-root; an activity that should close on back must override this to return
        // true.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Full sensor orientation lets the screen follow the device into any rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The worker is rebuilt when none exists or it has lost its coordinator. The new
        // coordinator takes this activity and is passed into two argument positions of the
        // WorkerThread constructor.
        if(WorkerThread.instance == null || WorkerThread.instance.getCoordinator() == null) {
            System.out.println("Creating ActivityCoordinator and WorkerThread");
            ActivityCoordinator coord = new ActivityCoordinator(this);
            WorkerThread.instance = new WorkerThread(coord, new KeyValuePrefs(this), coord);
            WorkerThread.instance.start();
        }

        // Must follow the creation block, which guarantees instance is non-null, so the
        // coordinator learns this activity is now in front.
        WorkerThread.instance.getCoordinator().onActivityStart(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Relies on onStart having already created the worker; the coordinator drops this activity
        // as the target of callbacks.
        WorkerThread.instance.getCoordinator().onActivityStop(this);
    }

    /**
     * Logs the concrete subclass name, so the support log shows which screen received a callback
     * it does not handle.
     */
    private void warnNotHandled(String functionName){
        SupportLog.log("Warning: " + this.getClass().getSimpleName() + " did not implement " + functionName + "()");
    }

    @Override
    public void wrkReturnHome() {
        warnNotHandled("wrkReturnHome");
    }

    @Override
    public void wrkReturnToThirdPartyApp(ThirdPartyCommand tpc, JSONObject resp){
        warnNotHandled("wrkReturnToThirdPartyApp");
    }

    @Override
    public void wrkOnFatalError(String error){
        warnNotHandled("wrkOnFatalError");
    }

    @Override
    public void wrkShowConnectedMenu(KeyBasicInfo key, String deviceAddr){
        warnNotHandled("wrkShowConnectedMenu");
    }

    @Override
    public void wrkShowKeyStats(KeyStats ks){
        warnNotHandled("wrkShowKeyStats");
    }

    @Override
    public void wrkShowWarning(String msg){
        warnNotHandled("wrkShowWarning");
    }

    @Override
    public void wrkShowInfo(String msg){
        warnNotHandled("wrkShowInfo");
    }

    @Override
    public void wrkReadyForKey(String msg) {
        warnNotHandled("wrkReadyForKey");
    }

    @Override
    public void wrkReadyForLock(String msg) {
        warnNotHandled("wrkReadForLock");
    }

    @Override
    public void wrkRequestMode() {
        warnNotHandled("wrkRequestMode");
    }

    @Override
    public void wrkKeyReady(String keyReady, boolean showDisabled, String expiration) {
        warnNotHandled("wrkKeyReady");
    }

    @Override
    public void wrkLockReady(DormerexLongId lockId, int numNewEvents) {
        warnNotHandled("wrkLockReady");
    }

    @Override
    public void wrkProgress(String title, String msg) {
        warnNotHandled("wrkProgress");
    }

    /**
     * Both wrkProgress overloads log the same name, so the log does not say which one was called.
     */
    @Override
    public void wrkProgress(String msg) {
        warnNotHandled("wrkProgress");
    }

    @Override
    public void wrkUpdateFooter(String msg) {
        warnNotHandled("wrkUpdateFooter");
    }

    @Override
    public void wrkProgressIncrement(int stepNumber, int totalSteps) {
        warnNotHandled("wrkProgressIncrement");
    }

    @Override
    public void wrkPromptForDigits(String promptText, String suggestedNumber, int digitsMin, int digitsMax, String btnCancelOverride, boolean numberIsSecret) {
        warnNotHandled("wrkPromptForDigits");
    }

    @Override
    public void wrkPromptForDigits(String promptText, String suggestedNumber, int digitsMin, int digitsMax ) {
        warnNotHandled("wrkPromptForDigits");
    }

    @Override
    public void wrkPromptCertificate(UntrustedCertificateEx cert){
        warnNotHandled("wrkPromptCertificate");
    }

    @Override
    public void wrkSuggestKeyName(String keyName, String deviceAddr){
        warnNotHandled("wrkSuggestKeyName");
    }

    @Override
    public void wrkShowConfirm(String prompt, String confirmLabel, String cancelLabel){
        warnNotHandled("wrkShowConfirm");
    }

    @Override
    public void wkrBLEBondSuccess(String deviceAddr){
        warnNotHandled("wkrBLEBondSuccess");
    }


    @Override
    public void wrkMoveToLockPage(String lockInfo, String errorMsg) {
        warnNotHandled("wrkMoveToLockPage");
    }

    @Override
    public void wrkLockActivityError(String activityError){ warnNotHandled("wrkLockActivityError"); }

    @Override
    public void wrkMoveToTwoFactor(String authReply, String lastLockID) {
        warnNotHandled("wrkMoveToTwoFactor");
    }

    @Override
    public void wrkSearchSync(ThirdPartyCommand tpc) {
        warnNotHandled("wrkSearchSync");
    }


}
