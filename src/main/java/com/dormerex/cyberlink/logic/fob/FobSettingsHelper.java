/*
 * Checks a connected fob against access codes from a web sync, then unblocks it, keeping the
 * latest FobInfo snapshot in mFobInfo. verifyFobSettings builds the code pair the fob holds now
 * and the pair the server sends, then rejects master fobs. It next runs verifyAccessCode, and only
 * on success checkBlockedFob. Both helpers replace mFobInfo with a fresh read after a successful
 * fob command, and their loop conditions test that snapshot.
 */
package com.dormerex.cyberlink.logic.fob;

import android.util.Log;

import com.dormerex.cyberlink.logic.IREncoder10;

public class FobSettingsHelper {
  private static final String TAG = "FobSettingsHelper";

  private final IREncoder10 mEncoder;
  private FobInfo mFobInfo;

  public FobSettingsHelper(IREncoder10 encoder, FobInfo oldFob) {
    mEncoder = encoder;
    mFobInfo = oldFob;
  }

  public SyncTaskResult verifyFobSettings(WebSyncResult syncResult) throws DeviceCmdFailedException {
    boolean isVerifyAccess = false;
    // The result starts as successful; each check below may switch it to failure.
    SyncTaskResult result = new SyncTaskResult(TaskActionTypes.ReportStatus, true, SyncErrors.None, null, null, syncResult, null);

    // master of the fob, this fob is currently programmed
    MasterMeta oldMaster = new MasterMeta();
    oldMaster.setAccessIdBytes(syncResult.getCurrentAccessID());
    oldMaster.setMasterPw(syncResult.getCurrentAccessCode());

    // build master representation from server
    MasterMeta newMaster = new MasterMeta();
    newMaster.setAccessIdBytes(syncResult.getServerAccessID());
    newMaster.setMasterPw(syncResult.getServerAccessCode());
    // Missing server codes fail at once, before any fob command.
    if (newMaster.getAccessIdBytes() == null ||
        newMaster.getMasterPw() == null) {
      result.setSuccess(false);
      result.setErrorMessage("Server failed to send a fob access code. Please contact your system administrator if the problem persists.");
      return result;
    }

    // Exceptions thrown by verifyAccessCode are not caught here and reach the caller.
    if (mFobInfo.isMaster()) {
      result.setSuccess(false);
      result.setErrorMessage("Fob is a master fob, cannot continue");
    } else if (!verifyAccessCode(syncResult, oldMaster, newMaster)) {
      result.setSuccess(false);
      result.setErrorMessage("Fob belongs to another account");
    } else {
      isVerifyAccess = true;
    }

    // Unblocking runs only after access is verified, and its outcome replaces the success flag.
    if (isVerifyAccess) {
      // clear the blocked mode
      result.setSuccess(checkBlockedFob());
    }

    return result;
  }

  private boolean checkBlockedFob() {
    int retryCount = 0;
    // The condition reads the cached mFobInfo, which changes only after a successful unblock and
    // re-read, so failed attempts loop until the fourth failure returns false; a success returns
    // true without testing isBlocked again.
    while (mFobInfo.getConfigure().opMode.isBlocked) {
      retryCount++;

      try {
        boolean ok = FobHelper.clearBlockedFob(mEncoder);
        if (ok) {
          FobInfo newFobInfo = FobHelper.readFobInfo(mEncoder);
          if (null == newFobInfo) {
            throw new DeviceCmdFailedException("fobinfo was null");
          }

          mFobInfo = newFobInfo;
          return true;
        } else {
          if (retryCount > 3) {
            throw new DeviceCmdFailedException("too many tries to unblock fob");
          }
        }
      } catch (DeviceCmdFailedException ex) {
        Log.d(TAG, "checkBlockedFob: " + ex.getMessage());
        if (retryCount > 3) {
          return false;
        }
      }
    }

    return true;
  }

  private boolean verifyAccessCode(WebSyncResult webResults, MasterMeta oldMaster, MasterMeta newMaster) throws DeviceCmdFailedException {
    webResults.getKnownFob();
    int retryCount = 0;

    // Without a stored old code pair, verification starts with the server codes.
    boolean useServerCode = oldMaster.getAccessIdBytes() == null || oldMaster.getMasterPw() == null;
    // An unprogrammed or already verified fob returns true at once; a fob below firmware 3.00 has no
    // status and counts as not verified. An exception repeats the same step, and the fourth is
    // thrown.
    while (mFobInfo.isProgrammed() && (mFobInfo.getStatus() == null || !mFobInfo.isVerified())) {
      try {
        boolean ok;
        boolean changeCodes = false;
        // A failed check with the old codes only switches to the server codes; the loop then runs
        // again because mFobInfo is unchanged.
        if (!useServerCode) {
          ok = FobHelper.verifyFobMPW(mEncoder, oldMaster, false);
          if (!ok) {
            useServerCode = true;
          }
        } else {
          ok = FobHelper.verifyFobMPW(mEncoder, newMaster, false);
          if (!ok) {
            changeCodes = true;
          }
        }

        if (ok) {
          FobInfo newFobInfo = FobHelper.readFobInfo(mEncoder);
          if (null == newFobInfo) {
            throw new DeviceCmdFailedException("lockInfo was null");
          }
          mFobInfo = newFobInfo;
          return true;
        } else if (changeCodes) {

          ok = FobHelper.verifyFobMPW(mEncoder, newMaster, true);
          if (ok) {
            FobInfo newFobInfo = FobHelper.readFobInfo(mEncoder);
            if (null == newFobInfo) {
              throw new DeviceCmdFailedException("lockInfo was null");
            }
            mFobInfo = newFobInfo;
            return true;
          }

          return false;
        }
      } catch (DeviceCmdFailedException e) {
        Log.d(TAG, "verifyAccessCode: " + e.getMessage());
        if (++retryCount > 3) {
          throw e;
        }
      }
    }

    return true;
  }

  /**
   * Only the config id and access id come from the fob's configuration; the other FobMeta fields
   * keep their defaults.
   */
  public static FobMeta getFobStatus(FobInfo fob) {
    FobMeta meta = new FobMeta();
    meta.setFobConfigId(fob.getConfigure().configID);
    meta.setAccessId((int) fob.getConfigure().accessID);
    return meta;
  }
}
