/*
 * Turns worker callbacks into UI changes. Each wrk* call wraps its arguments in an ActivityUpdate
 * tagged with the activity class that must show it, and posts it to a main-thread Handler. There,
 * updates are queued, consecutive ones of the same type are collapsed, and they are applied in
 * order to the current top activity. When an update needs another class, that activity is launched
 * and the rest of the queue waits until onActivityStart reports it. The latest update of each type
 * is replayed when a matching activity starts, and return messages finish any non-root top
 * activity.
 */
package com.dormerex.cyberlink;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dormerex.cyberlink.logic.KeyBasicInfo;
import com.dormerex.cyberlink.logic.KeyStats;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.ThirdPartyCommand;
import com.dormerex.cyberlink.logic.UntrustedCertificateEx;
import com.dormerex.cyberlink.logic.DormerexLongId;
import com.dormerex.cyberlink.logic.WorkerUpdateUI;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Glue to keep activity display code out of the main controller Worker
 *
 * We cache the active command state.  Once our top activity is started,
 * report it and keep the command state up-to-date.
 *
 * onActivityStart() is called after the activity object is created.
 */
public class ActivityCoordinator implements WorkerUpdateUI {
    /**
     * Message codes for mHandler. Posting them moves every queue and activity change onto the main
     * thread, whichever thread the worker calls from.
     */
    private final static int MSG_ACTIVITY_UPDATE = 1;
    private final static int MSG_RETURN_HOME = 2;
    private final static int MSG_RUN_ON_UI_THREAD = 3;
    private final static int MSG_RETURN_TO_THIRD_PARTY_APP = 4;

    /**
     * Current top activity
     */
    private CoordinatedActivity topActivity;

    /**
     * Queue of pending updates
     */
    private final LinkedList<ActivityUpdate> pendingUpdates;

    /**
     * State for the top activity
     */
    private final ArrayList<ActivityUpdate> topActivityState;

    /**
     * Serves as the Context for launch Intents and for the KeyValuePrefs used in
     * wrkSuggestKeyName.
     */
    private final Context packageContext;

    /**
     * While this is set, onActivityStart closes every non-root screen until the result is taken.
     */
    private ThirdPartyResult thirdPartyResult;  //if set, returnToThirdPartyApp() was invoked

    public ActivityCoordinator(Context packageContext) {
        this.packageContext = packageContext;
        pendingUpdates = new LinkedList<ActivityUpdate>();
        topActivityState = new ArrayList<ActivityUpdate>();
    }

    /**
     * Returns the held result and clears it, so a second call gets null until another third-party
     * return message arrives.
     */
    public ThirdPartyResult takeThirdPartyResult() {
        ThirdPartyResult o = thirdPartyResult;
        thirdPartyResult = null;
        return o;
    }

    /**
     * Handle messages from the worker to update the UI
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RETURN_HOME:
                    //fall-thru..
                case MSG_RETURN_TO_THIRD_PARTY_APP:
                    // Both codes share the finishing logic. The third-party case stores its result
                    // first, so a screen that starts after this message is handled sees it and
                    // closes.
                    if (msg.what == MSG_RETURN_TO_THIRD_PARTY_APP) {
                        thirdPartyResult = (ThirdPartyResult) msg.obj;
                    }
                    // The root activity is never finished here. Queued updates and remembered
                    // state are dropped so nothing replays into the next screen. topActivity is
                    // cleared before finish(), so the later onActivityStop falls into the ignore
                    // branch.
                    if (topActivity != null
                            && ! topActivity.isRootActivity() ) {
                        pendingUpdates.clear();
                        topActivityState.clear();
                        CoordinatedActivity prevActivity = topActivity;
                        topActivity = null;
                        prevActivity.finish();
                    }
                    break;

                case MSG_ACTIVITY_UPDATE: {
                    ActivityUpdate update = (ActivityUpdate) msg.obj;
                    enqueueDistinct(update); //collapse repeated updates of the same kind
                    executeUpdates();
                    break;
                }

                // Runs the posted Runnable on the main thread, as wrkSuggestKeyName relies on.
                case MSG_RUN_ON_UI_THREAD:
                    ((Runnable)msg.obj).run();
                    break;
                default:
                    // Unknown codes are logged and dropped without touching the queue.
                    System.err.println("ActivityCoordinator: Ignoring msg type " + msg.what);
                    break;
            }
        }
    };

    /**
     * Add to the queue and process
     */
    private void enqueueUpdate(ActivityUpdate update) {
        // Safe to call from any thread in the sense that it only posts. Queueing and applying
        // happen later in handleMessage.
        mHandler.obtainMessage(MSG_ACTIVITY_UPDATE, update).sendToTarget();
    }

    /**
     * Run the given runnable in the UI thread
     */
    private void runOnUIThread(Runnable runnable) {
        mHandler.obtainMessage(MSG_RUN_ON_UI_THREAD, runnable).sendToTarget();
    }

    /**
     * Called when "our" top activity is started.
     */
    public void onActivityStart(CoordinatedActivity activity) {
        System.out.println("ActivityCoordinator: onActivityStart: " + activity.getClass().getSimpleName());
        // A screen started while a third-party result waits (its return came as the screen was
        // starting) closes at once, so MainActivity can hand the result over.
        if (thirdPartyResult != null && !activity.isRootActivity()) {
            // Queued updates are discarded, but topActivityState is kept. topActivity is not set,
            // so no update reaches this screen.
            pendingUpdates.clear();
            activity.finish();
            return;
        }
        // Becoming top lets executeUpdates resume, including the update whose class caused this
        // activity to be launched.
        topActivity = activity;

        if (! topActivityState.isEmpty()) {
            System.out.println("Replaying " + topActivityState.size() + " updates");
            for(ActivityUpdate au : topActivityState) {
                // Only entries for the started class are replayed. executeUpdates clears the state
                // whenever it switches class, so a mismatch is just reported.
                if (topActivity.getClass().equals(au.activityClass)) {
                    au.update(activity);    //replay the last known state
                } else {
                    System.err.println("ActivityCoordinator: activityClass mismatch");
                }
            }
        }
        // Applies anything queued while the activity was starting, and may launch yet another
        // activity if the head of the queue needs one.
        executeUpdates();
    }

    /**
     * Called when an activity is stopped.  If it's our top activity, forget it.
     */
    public void onActivityStop(CoordinatedActivity activity) {
        // This is an identity check because a new activity's start can arrive before the old one's
        // stop. The old stop must not clear the new top.
        if (topActivity == activity) {
            topActivity = null;
            System.out.println("ActivityCoordinator: onActivityStop: " + activity.getClass().getSimpleName());
        } else {
            System.out.println("ActivityCoordinator: onActivityStop: ignoring stop of "+activity.getClass().getSimpleName());
        }
    }

    /**
     * Remember the latest state for the given activity type.
     */
    private void recordActivityState(ActivityUpdate update) {
        // Keyed by the update's runtime class, and each wrk* method below creates its own
        // anonymous class. So wrkShowConnectedMenu and wrkShowKeyStats keep separate entries even
        // though both target ConnectedActivity.
        for(int i=0; i < topActivityState.size(); ++i) {
            if (topActivityState.get(i).getClass().equals(update.getClass())) {
                topActivityState.set(i, update);
                return;
            }
        }

        topActivityState.add(update);
    }

    /**
     * Execute the requested updates
     */
    private void executeUpdates() {
        // The loop ends when the queue is empty or when topActivity is null, either because
        // nothing has started yet or because another activity was just launched.
        while(topActivity != null && ! pendingUpdates.isEmpty()) {
            ActivityUpdate update = pendingUpdates.getFirst();
            // Example: with ProgressActivity on top and a queue of [progress, footer, keyReady],
            // the progress and footer updates are applied and recorded. Then KeyReadyActivity is
            // launched while keyReady stays queued.
            if (topActivity.getClass().equals(update.activityClass)) {
                pendingUpdates.removeFirst();
                update.update(topActivity);
                recordActivityState(update);
            } else {
                // Remembered state belongs to the screen being left. Clearing topActivity stops
                // further updates until onActivityStart reports the new activity.
                topActivityState.clear();
                CoordinatedActivity prevActivity = topActivity;
                topActivity = null;

                // A positive requestCode launches for result, so the launching activity receives
                // the new screen's result.
                if (update.requestCode > 0) {
                    prevActivity.startActivityForResult(new Intent(packageContext, update.activityClass), update.requestCode);
                } else {
                    prevActivity.startActivity(new Intent(packageContext, update.activityClass));
                }
                // The root activity stays on the back stack, and any other screen is replaced by
                // the new one.
                if (! prevActivity.isRootActivity()) {
                    prevActivity.finish();
                }
                //Remaining updates run once the new activity starts
                return;
            }
        }
    }

    /**
     * If both updates are for the same class, discard the earlier one.  This is an
     * optimization to reduce UI thrash.
     */
    private void enqueueDistinct(ActivityUpdate update) {
        // Only the last queued entry is compared, so a queue of A, B, A keeps all three. Two
        // wrkProgress updates in a row keep only the newer one.
        ActivityUpdate prev = pendingUpdates.peekLast();
        if (prev != null && prev.getClass().equals(update.getClass())) {
            pendingUpdates.removeLast();
        }
        pendingUpdates.addLast(update);
    }

    //---------------------------------------------- controller callbacks, mostly

    @Override
    public void wrkReturnHome() {
        // Only posts a message. Finishing the screen happens later on the main thread.
        mHandler.obtainMessage(MSG_RETURN_HOME).sendToTarget();
    }

    @Override
    public void wrkReturnToThirdPartyApp(ThirdPartyCommand cmd, JSONObject obj) {
        // The command and its JSON result travel together in one message, to be stored and later
        // collected through takeThirdPartyResult.
        ThirdPartyResult r = new ThirdPartyResult();
        r.cmd = cmd;
        r.result = obj;
        mHandler.obtainMessage(MSG_RETURN_TO_THIRD_PARTY_APP, r).sendToTarget();
    }

    @Override
    public void wrkSuggestKeyName(String keyName, String deviceAddr) {
        // Writes preferences on the main thread without touching the update queue or any activity.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Add the device to persistent memory so that it shows the alias next time.
                KeyValuePrefs keyPrefs = new KeyValuePrefs(packageContext);
                keyPrefs.setDeviceAutoAlias(deviceAddr, keyName);
            }
        });
    }

    @Override
    public void wrkShowConfirm(final String prompt, final String confirmLabel, final String cancelLabel) {
        enqueueUpdate(new ActivityUpdate(ShowConfirmActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkShowConfirm(prompt, confirmLabel, cancelLabel); }
        });
    }

    @Override
    public void wrkOnFatalError(final String html) {
        enqueueUpdate(new ActivityUpdate(ShowErrorActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkOnFatalError(html); }
        });
    }

    @Override
    public void wrkShowConnectedMenu(final KeyBasicInfo info, final String deviceAddr) {
        enqueueUpdate(new ActivityUpdate(ConnectedActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkShowConnectedMenu(info, deviceAddr); }
        });
    }

    @Override
    public void wrkShowKeyStats(final KeyStats stats) {
        // Shares ConnectedActivity with wrkShowConnectedMenu, so when that screen is on top the
        // stats apply to it without a relaunch.
        enqueueUpdate(new ActivityUpdate(ConnectedActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkShowKeyStats(stats); }
        });
    }

    @Override
    public void wrkShowWarning(final String html) {
        enqueueUpdate(new ActivityUpdate(ShowWarningActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkShowWarning(html); }
        });
    }

    @Override
    public void wrkShowInfo(final String html) {
        enqueueUpdate(new ActivityUpdate(ShowInfoActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkShowInfo(html); }
        });
    }

    @Override
    public void wrkReadyForKey(final String html) {
        // ReadyForKey and ReadyForLock are the only updates here built with the extra constructor
        // argument.
        enqueueUpdate(new ActivityUpdate(ReadyForKeyActivity.class, 3) {
            @Override
            void update(WorkerUpdateUI activity) {  activity.wrkReadyForKey(html); }
        });
    }

    @Override
    public void wrkReadyForLock(final String html) {
        enqueueUpdate(new ActivityUpdate(ReadyForLockActivity.class, 4) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkReadyForLock(html); }
        });
    }

    @Override
    public void wrkRequestMode() {
        enqueueUpdate(new ActivityUpdate(RequestModeActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkRequestMode(); }
        });
    }

    @Override
    public void wrkKeyReady(final String html, final boolean showDisabled, final String warningHtml) {
        enqueueUpdate(new ActivityUpdate(KeyReadyActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkKeyReady(html, showDisabled, warningHtml); }
        });
    }

    @Override
    public void wrkLockReady(final DormerexLongId lockId, final int numNewEvents) {
        enqueueUpdate(new ActivityUpdate(LockReadyActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkLockReady(lockId, numNewEvents); }
        });
    }

    @Override
    public void wrkProgress(final String html1, final String html2) {
        // Logged before posting, so the text is recorded even when no ProgressActivity ever shows
        // it.
        if (html2 != null) {
            SupportLog.log(html1 + " / " + html2);
        } else {
            SupportLog.log(html1);
        }
        enqueueUpdate(new ActivityUpdate(ProgressActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkProgress(html1, html2); }
        });
    }

    @Override
    public void wrkProgress(final String html) {
        // Both overloads go through one anonymous update class, so a call to either replaces a
        // queued call to the other in enqueueDistinct.
        wrkProgress(html, null);
    }

    @Override
    public void wrkUpdateFooter(final String html) {
        SupportLog.log("Footer: " + html);
        // Targets ProgressActivity like wrkProgress but is a separate update type, so a footer
        // change neither replaces nor is replaced by a progress update.
        enqueueUpdate(new ActivityUpdate(ProgressActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkUpdateFooter(html); }
        });
    }

    @Override
    public void wrkProgressIncrement(final int seq, final int total) {
        enqueueUpdate(new ActivityUpdate(ProgressActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkProgressIncrement(seq, total); }
        });
    }

    @Override
    public void wrkPromptForDigits(final String message, final String digits, final int minDigits, final int maxDigits, final String btnCancelMsg, final boolean hideInput) {
        enqueueUpdate(new ActivityUpdate(DigitPromptActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkPromptForDigits(message, digits, minDigits, maxDigits, btnCancelMsg, hideInput); }
        });
    }

    @Override
    public void wrkPromptForDigits(String message, String digits, int minDigits, int maxDigits) {
        // Defaults to no cancel-button text and to visible input.
        wrkPromptForDigits(message, digits, minDigits, maxDigits, null, false);
    }

    @Override
    public void wrkPromptCertificate(final UntrustedCertificateEx ex) {
        enqueueUpdate(new ActivityUpdate(UntrustedSSLPromptActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkPromptCertificate(ex); }
        });
    }

    @Override
    public void wrkMoveToLockPage(final String lockInfo, final String errorMsg) {
        enqueueUpdate(new ActivityUpdate(LockViewActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkMoveToLockPage(lockInfo, errorMsg); }
        });
    }

    @Override
    public void wrkLockActivityError(final String html) {
        enqueueUpdate(new ActivityUpdate(LockLoginActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkLockActivityError(html); }
        });
    }

    @Override
    public void wrkMoveToTwoFactor(final String authReply, final String lockID) {
        enqueueUpdate(new ActivityUpdate(LockTwoFactorActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkMoveToTwoFactor(authReply, lockID); }
        });
    }

    @Override
    public void wkrBLEBondSuccess(final String mDeviceAddress) {
        enqueueUpdate(new ActivityUpdate(ScanBLEActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wkrBLEBondSuccess(mDeviceAddress); }
        });
    }

    @Override
    public void wrkSearchSync(final ThirdPartyCommand cmdPkg) {
        enqueueUpdate(new ActivityUpdate(ThirdPartyScanActivity.class) {
            @Override
            void update(WorkerUpdateUI activity) { activity.wrkSearchSync(cmdPkg); }
        });
    }
}
