package com.dormerex.cyberlink.logic.fob;

import com.google.gson.JsonObject;
import com.dormerex.cyberlib.common.ICancellable;
import com.dormerex.cyberlib.http.HttpProtocol;
import com.dormerex.cyberlink.logic.ServerHttpEx;
import com.dormerex.cyberlink.logic.UntrustedCertificateEx;
import com.dormerex.cyberlink.KeyValuePrefs;
import com.dormerex.cyberlink.R;
import com.dormerex.cyberlink.WorkerThread;
import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.CertificateSignatureChangedEx;
import com.dormerex.cyberlink.logic.CustomHostnameVerifier;
import com.dormerex.cyberlink.logic.CustomX509TrustManager;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.IREncoder10;
import com.dormerex.cyberlink.logic.ProgramScriptableKey;
import com.dormerex.cyberlink.logic.SupportLog;
import com.dormerex.cyberlink.logic.Util;
import com.dormerex.cyberlink.logic.WorkerContext;

import java.io.IOException;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Drives one fob through a full server sync: authenticate, sync, report status and events, write
 * the configuration, then report the outcome. State passes between steps through mSyncResult and
 * mAuthResult, so the steps must run in this order on one instance.
 */
public class FobWebService {
    private final WorkerContext mWorkerContext;
    /**
     * This is replaced by each server step, and later steps read the latest one.
     */
    WebSyncResult mSyncResult;
    WebUpdateResult mAuthResult;
    //holds all the SSL details
    private SSLContext sslContext;
    private final String acceptedCertSignatureHex;
    private final KeyValuePrefs appSettings;
    private HostnameVerifier hostNameVerifier;
    CustomX509TrustManager trustManager;
    /**
     * Set by syncFob from the fob status and shown on the success screen.
     */
    private int fobEventCount;

    /**
     * Constructor for the controller
     *
     * @param workerContext The caw context.
     */
    public FobWebService(WorkerContext workerContext, KeyValuePrefs keyValuePrefs) {
        mWorkerContext = workerContext;
        // The pinned signature is looked up once, by the server's origin, at construction.
        // buildRequest reads the server on every call, so a changed server setting needs a new
        // instance to keep pin and host in step.
        acceptedCertSignatureHex = keyValuePrefs.getTrustedCertSignature(Util.getURLWithoutPath("https://" + keyValuePrefs.getServer()));
        appSettings = keyValuePrefs;
        fobEventCount = 0;
    }

    /**
     * Sets up the SSL certificate trust to be the trusted certificate signature.
     *
     * @throws GeneralSecurityException If there is some error with initializing the SSL context or verifying the server.
     */
    private void setupSSLTrust() throws GeneralSecurityException {
        sslContext = SSLContext.getInstance("TLS");
        // The trust manager is built from acceptedCertSignatureHex, not from the keyPin argument
        // of processRequest; keyPin only decides whether this setup runs.
        trustManager = new CustomX509TrustManager(acceptedCertSignatureHex);
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        hostNameVerifier = new CustomHostnameVerifier();
    }


    // *------------------------------------------------*
    // |                                                |
    // |            Fob Task Master Functions           |
    // |                                                |
    // *------------------------------------------------*


    /**
     * This controls all communication with the FOB
     *
     * @param irEncoder10 The comm class
     */
    public void configFob(IREncoder10 irEncoder10) throws ICancellable.CancelException, DeviceCmdFailedException {
        SyncTaskResult result;

        try {
            // A null fob info ends the method without error, and a master fob is only logged and
            // left untouched.
            FobInfo fobInfo = FobHelper.readFobInfo(irEncoder10);

            if (fobInfo != null) {
                if (fobInfo.isMaster()) {
                    SupportLog.log("Cannot configure master fob");
                } else {
                    WorkerThread.instance.getCoordinator().wrkProgress("Authenticating device");

                    // Authentication comes first because every request below needs its cookie.
                    authenticateSession();

                    WorkerThread.instance.getCoordinator().wrkProgress("Syncing fob");

                    result = syncFob(fobInfo, irEncoder10);
                    // syncFob returns null only when the sync request failed with an IO or
                    // authentication error.
                    if (result == null) {
                        throw new DeviceCmdFailedException("Sync result was null");
                    } else if (mSyncResult.getError() != null) {
                        if (mSyncResult.getError().getCode() != null) {
                            if (mSyncResult.getError().getCode().equals("missing_fob")) {
                                String prevErrorMsg = null;

                                // Keep prompting until the fob has been added
                                while (true) {
                                    SyncTaskResult tempResult = executeAddDevice(promptForAdminNumber(mWorkerContext, prevErrorMsg), irEncoder10);
                                    if (tempResult.isSuccess()) {
                                        mSyncResult = tempResult.getSyncResult();
                                        // The recursive call starts over from reading the fob,
                                        // authenticating and syncing, so the newly added fob runs
                                        // through the normal path.
                                        configFob(irEncoder10);
                                        return;
                                    }
                                    prevErrorMsg = tempResult.getErrorMessage();
                                    SupportLog.log(prevErrorMsg);
                                }
                            }
                        }
                    }
                    // Any other failed sync, or a firmware upgrade that did not load, ends here.
                    if (!result.isSuccess()) {
                        throw new DeviceCmdFailedException(result.getErrorMessage());
                    }

                    getFobSyncState(result.getResultInfo().getFobInfo().getDeviceId());

                    // The status report runs before configuration, so events are uploaded and
                    // cleared and the clock is set before any settings are written. Its sync
                    // result replaces mSyncResult and supplies the serial, config ID and access
                    // codes that configureFob uses.
                    result = reportFobStatus(irEncoder10, fobInfo);
                    if (result.isSuccess()) {
                        mSyncResult = result.getSyncResult();

                        SyncTaskResult configureResult = configureFob(irEncoder10, fobInfo);

                        // The configure result is reported to the server whether or not it
                        // succeeded; an incomplete configuration from the server has none.
                        if (configureResult.getResultInfo().getFobConfigurationResult() == null) {
                            throw new DeviceCmdFailedException(configureResult.getErrorMessage());
                        }
                        SyncTaskResult configReportResult = reportFobConfig(configureResult.getResultInfo());
                        if (!configureResult.isSuccess()) {
                            throw new DeviceCmdFailedException(configureResult.getErrorMessage());
                        } else if (configReportResult.isSuccess()) {
                            // The success screen uses the status-report result, so the firmware
                            // and voltage it shows come from the fob info the status report read,
                            // after any firmware update.
                            showKeyReady(result, getFobEventCount());
                        } else {
                            throw new DeviceCmdFailedException(configReportResult.getErrorMessage());
                        }
                    } else {
                        throw new DeviceCmdFailedException(result.getErrorMessage());
                    }
                }
            }
         }
         catch(AuthenticationException ae) {
            SupportLog.log("IO EXCEPTION: " + ae.getMessage() + "\n" + Arrays.toString(ae.getStackTrace()));
            throw new DeviceCmdFailedException(ae.getMessage());
        }
    }


    // *------------------------------------------------*
    // |                                                |
    // |           Web Task Processing Methods          |
    // |                                                |
    // *------------------------------------------------*


    /**
     * Authenticate the session.
     * <p>
     * Makes sure that the session has the correct permissions to add or update the fob.
     *
     * @throws DeviceCmdFailedException If anything in the authentication is not successful.
     */
    private void authenticateSession() throws DeviceCmdFailedException {
        WebSyncResult syncResult = new WebSyncResult();
        okhttp3.Response response;

        final Request request = buildAuthenticateRequest();
        if (request == null) {
            syncResult.setError(new FlashLockError("auth_error", "no valid session"));
            SupportLog.log("Could not sync fob no valid session");
        } else {
            try {
                response = processRequest(request);
                if (response == null) {
                    throw new DeviceCmdFailedException("Auth response null");
                }

                if (!response.isSuccessful()) {
                    String body = "";

                    if (response.body() != null) {
                        // The error body is decoded as UTF-8 and included in the exception
                        // message.
                        body = new String(response.body().bytes(), StandardCharsets.UTF_8);
                    }

                    SupportLog.log(body);

                    throw new DeviceCmdFailedException("Could not authenticate device: " + body);
                }

                // mAuthResult holds the session cookies that buildRequest attaches to every later
                // request, so authentication must finish before the sync, report and configure
                // calls.
                mAuthResult = WebUtil.parseUpdateResult(response);

            } catch (IOException | AuthenticationException e) {
                SupportLog.log("Exception: " + e.getMessage());
                throw new DeviceCmdFailedException("Could not authenticate device: " + e.getMessage());
            }
        }
    }

    /**
     * Sync the fob.
     * <p>
     * Requests the server for the fobs configuration by sending it the fob configuration thats read directly from the communicator
     *
     * @param fobInfo The information on the current status/configuration of the fob.
     * @throws DeviceCmdFailedException The FOB communication failed.
     */
    private SyncTaskResult syncFob(FobInfo fobInfo, IREncoder10 irEncoder10) throws DeviceCmdFailedException, ICancellable.CancelException {
        String fid;
        WebSyncResult syncResult;

        // The hex of vid's eight bytes is sent as param[serial].
        fid = com.dormerex.cyberlib.common.Util.bytes2hex(fobInfo.getConfigure().vid.getEight());

        syncResult = new WebSyncResult();
        final Request request = buildFobSyncRequest(fid);

        // The event count comes from the status read at the start, before the events are uploaded
        // and cleared. The success screen shows this number. A fob below firmware 3.00 has no
        // status, and counts none.
        fobEventCount = fobInfo.getStatus() == null ? 0 : fobInfo.getStatus().eventCount;

        try (okhttp3.Response firstResponse = processRequest(request)) {

            syncResult = WebUtil.parseSyncResult(firstResponse);
            SyncTaskResult result = processSyncResponse(syncResult, fobInfo, irEncoder10);
            mSyncResult = result.getSyncResult();
            return result;
        } catch (IOException | AuthenticationException e) {
            syncResult.setError(new FlashLockError("auth_error", "no valid session"));
            SupportLog.log("Could not sync fob no valid session");
        }
        // Callers treat null as a failed sync.
        return null;
    }

    public FobInfoFragmentState getFobSyncState(String deviceId) {
        FobInfoFragmentState fobInfo = new FobInfoFragmentState();
        fobInfo.setSerial(deviceId);
        fobInfo.setName(mSyncResult.getName());
        // The timestamp is in milliseconds since the epoch and is taken from this device's clock.
        fobInfo.setDateUpdatedTs(new Date().getTime());

        String owner = mSyncResult.getOwner();
        // The literal text "null" is treated like a missing owner. In either case the state shows
        // "Not assigned" and "No Expiration".
        boolean ownerIsNullOrEmpty = owner == null || owner.equals("null");

        if (mSyncResult.getOwner() == null || ownerIsNullOrEmpty) {
            fobInfo.setOwner("Not assigned");
            fobInfo.setExpires("No Expiration");
        } else {
            fobInfo.setOwner(mSyncResult.getOwner());
            fobInfo.setExpires(mSyncResult.getExpires());
        }

        return fobInfo;
    }

    /**
     * This will process the result from the syncFob method.
     * <p>
     * If there is an action from the server it should take care of it.
     *
     * @param syncResult The SyncResult from the sync. Should contain an action from the server
     * @param fobInfo    The info on the fob.
     * @throws DeviceCmdFailedException The FOB communication failed.
     */
    private SyncTaskResult processSyncResponse(WebSyncResult syncResult, FobInfo fobInfo, IREncoder10 irEncoder10) throws DeviceCmdFailedException, ICancellable.CancelException {
        SyncTaskResult result = null;
        ResultInfo resultInfo = new ResultInfo(fobInfo);

        // The result starts as successful and is only downgraded by a server error or a failed
        // firmware load.
        result = new SyncTaskResult(TaskActionTypes.SyncDevice, true, SyncErrors.None, "", "", syncResult, resultInfo);

        if (syncResult.getError() != null) {
            result.setSuccess(false);
            result.setError(SyncErrors.SyncDeviceError);

            if (syncResult.getError().getCode().equals("missing_fob")) {
                // The "missing_fob" code is what makes configFob start the add-device prompt.
                result.setError(SyncErrors.MissingDevice);
                result.setErrorMessage("Missing Fob");
            } else {
                result.setErrorMessage(syncResult.getErrorMessage());
            }
        } else {
            // Only the "FIRMWARE" action is acted on; any other action leaves the result
            // successful.
            if (syncResult.getAction().equals("FIRMWARE")) {
                FobFirmwareResult fobFWResult = loadFobFW(syncResult, irEncoder10);
                if (fobFWResult.isLoaded()) {
                    SupportLog.log("Set fob info");

                    //if we downloaded new firmware then store it in result
                    resultInfo.setFobInfo(FobHelper.readFobInfo(irEncoder10));
                } else {
                    result.setSuccess(false);
                    result.setError(SyncErrors.FirmwareError);
                    result.setErrorMessage("Could not upgrade firmware");
                }

                resultInfo.setFobFirmwareResult(fobFWResult);

            }
        }

        return result;
    }

    /**
     * Uploads the events from the fob to the server.
     * <p>
     * Takes the events from the fob and uploads them along with the current fob configuration to the server.
     *
     * @param irEncoder10
     * @param fobInfo                  The information on the fob.
     * @return If the upload was successful.
     * @throws DeviceCmdFailedException The FOB communication failed.
     */
    private SyncTaskResult reportFobStatus(IREncoder10 irEncoder10, FobInfo fobInfo) throws DeviceCmdFailedException, AuthenticationException {
        ResultInfo resultInfo = new ResultInfo(fobInfo);

        FobSettingsHelper fobSettingsHelper = new FobSettingsHelper(irEncoder10, fobInfo);
        // Settings are verified before anything else is read from the fob, and a failed
        // verification is returned unchanged.
        SyncTaskResult localResult = fobSettingsHelper.verifyFobSettings(mSyncResult);
        if (!localResult.isSuccess()) {
            // something went wrong with verifying fob settings
            return localResult;
        }

        String fid = com.dormerex.cyberlib.common.Util.bytes2hex(fobInfo.getConfigure().getFobID().getEight());

        WorkerThread.instance.getCoordinator().wrkProgress("Getting Fob events");

        WebSyncResult reportResult = new WebSyncResult();

        // The fob is re-read so the reported status and events reflect it now rather than at the
        // start.
        final FobInfo newFobInfo = FobHelper.readFobInfo(irEncoder10);


        if (newFobInfo != null) {
            resultInfo.setFobInfo(newFobInfo);

            final byte[] fobEventsBytes = FobHelper.getFobEventsBytes(irEncoder10, newFobInfo);
            final FobMeta fobStatuses = FobSettingsHelper.getFobStatus(newFobInfo);

            // The expiry comes from the server's sync result, not from the fob.
            fobStatuses.setExpires(mSyncResult.getExpires());
            final Request reportStatusRequest = buildReportFobStatusRequest(newFobInfo, fobStatuses, fobEventsBytes, fid);

            if (reportStatusRequest != null) {
                try (final okhttp3.Response response = processRequest(reportStatusRequest)) {
                    reportResult = WebUtil.parseSyncResult(response);
                } catch (IOException e) {
                    reportResult.setError(new FlashLockError("io_error", e.getMessage()));
                }
            } else {
                reportResult.setError(new FlashLockError("auth_error", "Invalid Request"));
            }

            if (reportResult.getError() == null) {
                // Events are cleared from the fob only after the server accepted the upload
                // without error. On any failure they stay on the fob and are uploaded again on the
                // next sync.
                FobHelper.clearFobEvents(irEncoder10);

                //get the server time and user timezone and write them the fob
                JsonObject serverTime = reportResult.getServerTime();
                Integer userTimezone = reportResult.getTZ();
                Integer userDST = reportResult.getDST();
                boolean userDSTReversed = reportResult.getDSTReversed();
                int loopCount = 0;
                boolean gotClockSet = false;
                boolean gotDstReversalSet = false;
                boolean clockSyncCancelled = false;

                // If the server omits the time, timezone or DST value, the clock is left alone and
                // the report still succeeds.
                if (serverTime != null && userTimezone != null && userDST != null) {
                    // add extra fields to serverTime JSONObject
                    serverTime.addProperty("UserTimezone", userTimezone);
                    serverTime.addProperty("IsDST", userDST);
                    WorkerThread.instance.getCoordinator().wrkProgress("Syncing Fob clock");

                    // Makes up to three attempts. Each setting is sent until it succeeds once,
                    // device errors are ignored, and a cancel stops the loop at once.
                    do {
                        loopCount++;
                        try {
                            if (!gotClockSet) {
                                gotClockSet = FobHelper.setFobClock(irEncoder10, serverTime);
                            }
                            if (!gotDstReversalSet) {
                                gotDstReversalSet = FobHelper.setDSTReversed(irEncoder10, userDSTReversed);
                            }
                            if (gotClockSet && gotDstReversalSet) {
                                break;
                            }
                        } catch (DeviceCmdFailedException dTex) {
                            // do nothing, let loop try again
                        } catch (ICancellable.CancelException e) {
                            clockSyncCancelled = true;
                            break;
                        }
                    } while (loopCount < 3);

                    // A cancel is not reported as a clock failure
                    if (!clockSyncCancelled && (!gotClockSet || !gotDstReversalSet)) {
                        // The events were already cleared from the fob by this point, so a clock
                        // failure does not bring them back.
                        return new SyncTaskResult(TaskActionTypes.ReportStatus, false, SyncErrors.CommandError, "Failed to set the fobs clock", null, reportResult, resultInfo);
                    }
                }
            } else {
                String errorMessage = reportResult.getErrorMessage();
                SupportLog.log(errorMessage);
                SupportLog.log(reportResult.getError().getCode());

                // The server's "configuration not found" text is replaced by a clearer message;
                // all other errors pass through as sent.
                if (reportResult.getError().getCode().equals("missing_data") && reportResult.getError().getMessage().contains("configuration not found")) {
                    errorMessage = "Failed to get the fob configuration from the server";
                }

                return new SyncTaskResult(TaskActionTypes.ReportStatus, false, SyncErrors.UpdateServerError, errorMessage, "", reportResult, resultInfo);
            }
        } else {
            // An unreadable fob fails the report, so configFob stops before configuring.
            return new SyncTaskResult(TaskActionTypes.ReportStatus, false, SyncErrors.SyncDeviceError, "Could not find fob", null, reportResult, resultInfo);
        }

        return new SyncTaskResult(TaskActionTypes.ReportStatus, true, SyncErrors.None, null, null, reportResult, resultInfo);
    }

    private SyncTaskResult configureFob(IREncoder10 irEncoder10, FobInfo fobInfo) throws ICancellable.CancelException, DeviceCmdFailedException {
        SyncTaskResult result;
        ResultInfo resultInfo = new ResultInfo(fobInfo);
        String fid = com.dormerex.cyberlib.common.Util.bytes2hex(fobInfo.getConfigure().getFobID().getEight());
        String fobSerialNumber = mSyncResult.getSerial();
        Long configID = mSyncResult.getConfigID();
        Boolean wantReset = mSyncResult.getWantReset();
        Boolean wantDelete = mSyncResult.getDelete();
        MasterMeta serverMaster = new MasterMeta();
        serverMaster.setAccessIdBytes(mSyncResult.getServerAccessID());
        serverMaster.setMasterPw(mSyncResult.getServerAccessCode());
        MasterMeta currentMaster = new MasterMeta();
        currentMaster.setAccessIdBytes(mSyncResult.getCurrentAccessID());
        currentMaster.setMasterPw(mSyncResult.getCurrentAccessCode());
        ArrayList<byte[]> configFiles;
        boolean knownFob = mSyncResult.getKnownFob();
        // The server master needs both its access-ID bytes and its password; the current master
        // may be absent.
        boolean fobConfigIsIncomplete = serverMaster.getAccessIdBytes() == null || serverMaster.getMasterPw() == null;

        // Any missing required value stops here, before anything is written to the fob.
        if (configID == null || fobSerialNumber == null || wantReset == null || wantDelete == null || fobConfigIsIncomplete) {
            result = new SyncTaskResult(TaskActionTypes.ConfigureDevice, false, SyncErrors.ConfigError, "Server sent an incomplete configuration. Please contact your system administrator if the problem persists.", "", mSyncResult, resultInfo);
            return result;
        }

        // Compile the configuration.
        FobConfiguration fobConfiguration;

        FobConfiguration.Builder builder = new FobConfiguration.Builder();
        builder.setHardwareSerial(fid)
                .setSerial(fobSerialNumber)
                .setConfigId(configID)
                .setKnownFob(knownFob)
                .setServerMaster(serverMaster)
                .setCurrentMaster(currentMaster)
                .setReset(wantReset)
                .setDelete(wantDelete);

        // Compile the config files.
        List<Integer> configFileTypes = mSyncResult.getConfigFileTypesFound();
        configFiles = new ArrayList<>();

        for (Integer configFileType : configFileTypes) {
            byte[] configFile = mSyncResult.getFile(configFileType);

            // Null or empty files are skipped, and the rest keep the order of
            // getConfigFileTypesFound.
            if (configFile != null && configFile.length > 0) {
                configFiles.add(configFile);
            }
        }

        fobConfiguration = builder
                .setConfigFiles(configFiles)
                .build();

        // This is created before writing so a failed write still reports the hardware serial and
        // config ID.
        FobConfigurationResult fobConfigResult = new FobConfigurationResult(fid, configID);
        resultInfo.setFobConfigurationResult(fobConfigResult);

        result = new SyncTaskResult(TaskActionTypes.ConfigureDevice, true, SyncErrors.None, null, null, mSyncResult, resultInfo);

        // The access code is written first; if that fails, no config files are written.
        if (!updateAccessCode(irEncoder10, fobInfo, fobConfiguration)) {
            result.setSuccess(false);
            result.setErrorMessage("Failed to update fob access code");
            result.setError(SyncErrors.ConfigError);
            return result;
        }

        if (!updateFobConfig(irEncoder10, fobConfiguration)) {
            result.setSuccess(false);
            result.setError(SyncErrors.ConfigError);
            result.setErrorMessage("Failed to configure fob. Please contact your system administrator if the problem persists.");

            return result;
        }

        // The fob is re-read after writing so the reported fob info reflects the new
        // configuration.
        resultInfo.setFobInfo(FobHelper.readFobInfo(irEncoder10));

        fobConfigResult.setFobInfo(resultInfo.getFobInfo());
        fobConfigResult.setReset(wantReset);
        fobConfigResult.setDelete(wantDelete);
        fobConfigResult.setSuccess(true);
        resultInfo.setFobConfigurationResult(fobConfigResult);
        result.setResultInfo(resultInfo);

        return result;
    }

    /**
     * This function reports the config status of the fob to the server.
     *
     * @param resultInfo The results from the configuration process.
     * @throws AuthenticationException
     */
    private SyncTaskResult reportFobConfig(ResultInfo resultInfo) throws AuthenticationException {
        SyncTaskResult result;
        WebUpdateResult reportConfigResult = new WebUpdateResult();

        final Request request = buildFobConfigRequest(resultInfo);
        try (final okhttp3.Response response = processRequest(request)) {
            reportConfigResult = WebUtil.parseUpdateResult(response);

        } catch (IOException e) {
            // Network errors become an io_error result, while AuthenticationException propagates
            // to configFob.
            reportConfigResult.setError(new FlashLockError("io_error", e.getMessage()));
        }

        if (reportConfigResult.getError() != null) {
            final String errorMessage = reportConfigResult.getErrorMessage();
            result = new SyncTaskResult(TaskActionTypes.ReportConfig, false, SyncErrors.UpdateServerError, errorMessage, "", mSyncResult, resultInfo);
        } else {
            result = new SyncTaskResult(TaskActionTypes.ReportConfig, true, SyncErrors.None, "", "", mSyncResult, resultInfo);
        }

        return result;
    }

    /**
     * Loads the firmware on the fob
     *
     * @throws DeviceCmdFailedException The FOB communication failed.
     */
    private FobFirmwareResult loadFobFW(WebSyncResult syncResult, IREncoder10 irEncoder10) throws ICancellable.CancelException, DeviceCmdFailedException {
        SupportLog.log("Attempting to load fob firmware...");
        // This starts true, so missing or empty firmware counts as loaded and the reboot wait
        // still runs.
        boolean loadedFW = true;
        FobFirmwareResult firmwareResult = new FobFirmwareResult();
        byte[] firmware = syncResult.getFobFW();

        if (firmware != null && firmware.length > 0) {
            WorkerThread.instance.getCoordinator().wrkProgress("Updating Fob Firmware");
            loadedFW = FobHelper.sendFirmwarePacket(irEncoder10, firmware);
        }

        if (loadedFW) {
            // Give the fob time to reboot, checking for cancellation.
            WorkerThread.instance.getCoordinator().wrkProgress("Rebooting fob");
            for (int i = 0; i < 23; i++) {
                WorkerThread.instance.CheckCancel(500);
            }
        }

        firmwareResult.setLoaded(loadedFW);

        return firmwareResult;
    }

    /**
     * This function updates the access codes on the fob.
     *
     * @param fobInfo            Information on the fob.
     * @param currentFobSettings The fobs current settings.
     * @return If the access code was successfully wrote.
     */
    private boolean updateAccessCode(IREncoder10 irEncoder10, FobInfo fobInfo, FobConfiguration currentFobSettings) {
        WorkerThread.instance.getCoordinator().wrkProgress("Updating access code");

        // Fob wants to be reset but is not programmed
        if (currentFobSettings.getReset() && !fobInfo.isProgrammed()) {
            // A reset of an unprogrammed fob has nothing to clear, so it counts as done.
            return true;
        }

        // Check whether the server sent the access codes needed for a reset or for programming
        boolean resetButNoServerOrCurrentMasterCode = currentFobSettings.getReset() && currentFobSettings.isCurrentMasterNull() && currentFobSettings.isServerMasterNull();
        boolean programmableButNoServerMasterCode = !currentFobSettings.getReset() && currentFobSettings.isServerMasterNull();

        // This only logs; the attempt below still runs and reports its own failure.
        if (resetButNoServerOrCurrentMasterCode || programmableButNoServerMasterCode) {
            if (currentFobSettings.getReset()) {
                SupportLog.log("Fob needs to be reset, but server sent no access codes");
            } else {
                SupportLog.log("Fob needs to be programmed, but server sent no access codes");
            }
        }

        int retries = 0;
        do {
            try {
                // Make sure the access codes have been wrote.
                boolean wipeOldMasterCode = false;
                boolean writeNewMasterCode = false;

                // For a reset the current code is tried first and then the server code. The fob
                // counts as cleared if either one works.
                if (currentFobSettings.getReset()) {
                    if (!currentFobSettings.isCurrentMasterNull()) {
                        wipeOldMasterCode = FobHelper.clearFobMPW(irEncoder10, currentFobSettings.getCurrentMaster());
                    }

                    // Only try the server codes if the current codes did not clear the fob
                    if (!wipeOldMasterCode && !currentFobSettings.isServerMasterNull()) {
                        wipeOldMasterCode = FobHelper.clearFobMPW(irEncoder10, currentFobSettings.getServerMaster());
                    }

                    if (!wipeOldMasterCode) {
                        throw new DeviceCmdFailedException("failed to reset access codes");
                    }
                } else {

                    // Fob is programmed
                    if (fobInfo.isProgrammed()) {

                        // If the current code is absent or does not verify, nothing is cleared and
                        // the server code is written directly.
                        if (!currentFobSettings.isCurrentMasterNull()) {

                            // Fob is programmed and matching again, if not clear access codes first.
                            if (FobHelper.verifyFobMPW(irEncoder10, currentFobSettings.getCurrentMaster(), false)) {
                                //we have access, we don't need to update access code
                                if (currentFobSettings.mastersMatch()) {
                                    return true;
                                }
                                // clear the old code
                                if (!FobHelper.clearFobMPW(irEncoder10, currentFobSettings.getCurrentMaster()))
                                    // we failed to clear the fob
                                    throw new DeviceCmdFailedException("failed to reset current access codes");
                            }
                        }
                    }

                    // Fob is unprogrammed with no knowledge of key, or we got here because was able to clear the old master and need to write the new one
                    writeNewMasterCode = FobHelper.verifyFobMPW(irEncoder10, currentFobSettings.getServerMaster(), true);

                    if (!writeNewMasterCode) {
                        throw new DeviceCmdFailedException("failed to set server access code");
                    }
                }
                return true;
            } catch (DeviceCmdFailedException dcfe) {
                SupportLog.log("Error while updating fob access codes: " + dcfe.getMessage());
                // Three attempts are made in all, and each retry starts again from the clearing
                // steps.
                if (++retries >= 3) {
                    return false; //failed
                }
            }
        } while (true);
    }

    /**
     * This function updates the fob configuration.
     *
     * @param currentFobSettings Settings for the fob, also included the fob configuration.
     * @return If the configuration was successful.
     */
    private boolean updateFobConfig(IREncoder10 irEncoder10, FobConfiguration currentFobSettings) throws ICancellable.CancelException {
        // Update the fob info.
        int configFileProgress = 1;
        int retries = 0;
        int configFilesTotal = currentFobSettings.getConfigFiles().size();
        boolean setConfigId = false;

        WorkerThread.instance.getCoordinator().wrkProgress("Updating Fob configuration");

        // A reset writes config ID 0. Otherwise the cast keeps the low 32 bits, so an ID of
        // 4294967297 is written as 1.
        int configId = !currentFobSettings.getReset() ? (int) currentFobSettings.getConfID() : 0;

        do {
            try {
                // Attempt to set the new config id.
                if (!setConfigId && !FobHelper.setFobConfigId(irEncoder10, configId)) {
                    throw new DeviceCmdFailedException("failed to set config ID [" + configId + "]");
                } else {
                    setConfigId = true;
                }
                WorkerThread.instance.getCoordinator().wrkProgressIncrement(0, configFilesTotal);
                configFileProgress = 1;

                // Process the config files.
                for (byte[] file : currentFobSettings.getConfigFiles()) {
                    Response response = FobHelper.processConfigFile(irEncoder10, file);
                    // A null success flag counts as success.
                    if (response.getSuccess() == null || response.getSuccess()) {
                        WorkerThread.instance.getCoordinator().wrkProgressIncrement(configFileProgress, configFilesTotal);
                        configFileProgress++;
                    } else {
                        throw new DeviceCmdFailedException("failed to load config file");
                    }
                }
                break;
            } catch (DeviceCmdFailedException dcfe) {
                SupportLog.log("Error while updating fob configuration: " + dcfe.getMessage());
                // Three attempts are made in all before giving up.
                if (++retries >= 3) {
                    return false;
                }
            }
        } while (true);

        return true;
    }

    /**
     * Processes the http requests
     *
     * @param request The http request.
     * @return The http response from the server.
     * @throws IOException
     */
    private okhttp3.Response processRequest(Request request) throws IOException {
        // Uses a 5000 ms connect timeout and a 10000 ms read timeout, with the stored signature as
        // the pin.
        return processRequest(request, 5000, 10000, acceptedCertSignatureHex);
    }

    public okhttp3.Response processRequest(Request request, int connTimeout, int readTimeout, final String keyPin) throws IOException {
        // The SSL context is built once and then reused for every later call, whatever keyPin is
        // passed. With no context and a null keyPin, the client keeps OkHttp's default trust.
        if (sslContext == null && keyPin != null) {
            /** If the SSL has not been initialized and we should enforce a certificate. */
            try {
                setupSSLTrust();
            } catch (GeneralSecurityException e) {
                throw new ServerHttpEx(request.url().toString(), e.toString());
            }
        }

        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // A value of -1 leaves OkHttp's default timeout in place.
            if (connTimeout != -1) {
                builder.connectTimeout(connTimeout, TimeUnit.MILLISECONDS);
            }

            if (readTimeout != -1) {
                builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            }

            if (sslContext != null) {
                // OkHttp needs the trust manager that backs the socket factory, so both come from
                // the same setupSSLTrust call.
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                builder.hostnameVerifier(hostNameVerifier);
            }

            OkHttpClient client = builder.build();

            // The caller owns the returned response and must close it; the sync, report and add
            // calls do so with try-with-resources.
            return client.newCall(request).execute();

        } catch (SSLHandshakeException e) {
            // Only handshake failures are mapped here. A pin mismatch or a single-certificate
            // chain becomes UntrustedCertificateEx carrying the certificate, and anything
            // else becomes ServerHttpEx. Other IOExceptions pass through unchanged.
            X509Certificate cert = isSelfSignedCertificateProblem(e);
            if (cert != null) {
                throw new UntrustedCertificateEx(request.url().toString(), cert);
            } else {
                throw new ServerHttpEx(request.url().toString(), e.getMessage());
            }
        }
    }

    /**
     * Check the reason for an SSL handshake exception. If this was a problem with a self-signed certificate, we extract the
     * single certificate for better presentation.
     *
     * @param e A exception from a OkHttp client.
     * @return The single, offending certificate if this was a self-signed certificate problem, null otherwise.
     */
    private X509Certificate isSelfSignedCertificateProblem(SSLHandshakeException e) {
        // Two shapes are recognised: a CertificateSignatureChangedEx directly under the handshake
        // exception, or a CertificateException wrapping a CertPathValidatorException.
        Throwable cause = e.getCause();
        if (cause instanceof CertificateSignatureChangedEx) {
            CertificateSignatureChangedEx sigChangeEx = (CertificateSignatureChangedEx) cause;
            return sigChangeEx.cert;
        } else if (cause instanceof CertificateException) {
            Throwable innerCause = cause.getCause();
            if (innerCause instanceof CertPathValidatorException) {
                CertPathValidatorException certPathEx = (CertPathValidatorException) innerCause;
                CertPath certPath = certPathEx.getCertPath();
                if (certPath != null) {
                    List<? extends Certificate> certs = certPath.getCertificates();
                    // Only a path of exactly one certificate counts as self-signed; longer chains
                    // return null.
                    if (certs.size() == 1) {
                        Certificate cert = certs.get(0);
                        if (cert instanceof X509Certificate) {
                            return (X509Certificate) cert;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Prompts the user to enter an administrator's login number.
     */
    public static String promptForAdminNumber(WorkerContext workerCtx, String prevErrMsg) {
        String scrnTitle = I18N._T(R.string.please_enter_a_valid_login_number_to_add_this_lock_to_the_system);
        // The reason the previous number was refused is shown above the request.
        WorkerThread.instance.getCoordinator().wrkPromptForDigits(prevErrMsg == null ? scrnTitle : prevErrMsg + "\n" + scrnTitle, null, 8, 8);

        // Blocks until a DIGITS event arrives, then returns the digits entered.
        return ProgramScriptableKey.waitForEventAndKeepKeyAwake(workerCtx, null, AppEventType.DIGITS, false).digitsFromPrompt;
    }

    /**
     * Executes the add device command, if the admin is allowed to add a fob then it will be added.
     * <p>
     * The add device command is a force add.
     */
    private SyncTaskResult executeAddDevice(String adminNumber, IREncoder10 irEncoder10) throws DeviceCmdFailedException, AuthenticationException {
        WorkerThread.instance.getCoordinator().wrkProgress("Finding device");

        FobInfo fobInfo = FobHelper.readFobInfo(irEncoder10);
        if (fobInfo == null) {
            // A fob that cannot be read aborts with an exception rather than a failed result.
            throw new DeviceCmdFailedException("Could not find fob");
        }

        String hwSerialNumber = fobInfo.getDeviceHwId();

        WorkerThread.instance.getCoordinator().wrkProgress("Adding Fob");

        SyncTaskResult result = new SyncTaskResult(TaskActionTypes.AddDevice);
        WebSyncResult syncResult = new WebSyncResult();
        WebUpdateResult updateResult = new WebUpdateResult();

        final Request request = buildAddDeviceRequest(hwSerialNumber, adminNumber);

        if (request == null) {
            syncResult.setError(new FlashLockError("auth_error", "no valid session"));
            return new SyncTaskResult(TaskActionTypes.SyncDevice, false, SyncErrors.SyncDeviceError, syncResult.getErrorMessage(), "", syncResult, null);
        }

        try (okhttp3.Response response = processRequest(request)) {
            updateResult = WebUtil.parseUpdateResult(response);
        } catch (IOException e) {
            syncResult.setError(new FlashLockError("io_error", e.getMessage()));
        }

        // Read the fob info of the new fob.
        ResultInfo resultInfo = new ResultInfo(FobHelper.readFobInfo(irEncoder10));

        if (!syncResult.hasError())
            syncResult.setError(updateResult.getError());
        // A failed request or an error from the server fails the add.
        result.setSuccess(!syncResult.hasError());
        result.setError(syncResult.hasError() ? SyncErrors.AddError : SyncErrors.None);

        if (syncResult.getError() != null) {
            // Add error information
            int errorCode = -1;
            String errorMsg = syncResult.getError().getMessage();

            try {
                // The first three characters of the server message are taken as a numeric code, so
                // "555 ..." gives 555. A shorter or non-numeric message leaves -1 and produces the
                // generic text.
                String codeStr = errorMsg.substring(0, 3);
                errorCode = Integer.parseInt(codeStr);
            } catch (NumberFormatException e) {
                // if the issue was a number format then error code remains -1
            } catch (IndexOutOfBoundsException iofbe) {
                // if we didn't find the error code then error code remains -1
            }

            if (errorCode == 555) {
                result.setErrorMessage("Login number does not exist");
            } else if (errorCode == 434) {
                result.setErrorMessage("Login number does not have the correct permissions");
            } else {
                result.setErrorMessage("Invalid login number");
            }
        }

        result.setResultInfo(resultInfo);
        result.setSyncResult(syncResult);

        return result;
    }

    /**
     * Build the authenticate endpoint request.
     *
     * @return The authenticate request.
     */
    private Request buildAuthenticateRequest() {
        Map<String, Object> data = initFormDataMap();

        data.put("action", "AUTHENTICATE_CYBERLINK");

        data.put("account_name", appSettings.getAccount());
        String authToken;
        // The auth token is stored per account GUID.
        authToken = appSettings.getAuthToken(appSettings.getAccountGUID());
        data.put("param[auth_token]", authToken);

        return buildRequest("/endpoint/services/flashlock/update", data);
    }

    /**
     * Builds the add device request.
     * <p>
     * Contains the request parameters.
     *
     * @param hardwareSerialNumber The hardware serial number from the fob.
     * @param adminNumber          The admins number.
     * @return A fully constructed http request.
     */
    private Request buildAddDeviceRequest(String hardwareSerialNumber, String adminNumber) {
        Map<String, Object> form = initFormDataMap();

        form.put("action", "ADD_DEVICE");
        form.put("param[serial]", hardwareSerialNumber);
        form.put("param[login_number]", adminNumber);
        form.put("account_name", appSettings.getAccount());

        return buildRequest("/endpoint/services/flashlock/update", form);
    }

    /**
     * Build the report fob endpoint request.
     *
     * @param fobInfo         Info from the fob.
     * @param fobMeta         Fob configuration information.
     * @param eventBytes      The uploaded fob events.
     * @param fobHardwareSerial the fob hardware serial from the event json that gets added to reports
     * @return The endpoint request.
     */
    private Request buildReportFobStatusRequest(FobInfo fobInfo, FobMeta fobMeta, byte[] eventBytes, String fobHardwareSerial) {
        Request request = null;

        // Masking with 0xffffffffL keeps the low 32 bits as an unsigned number, so an access ID of
        // -1 (0xFFFFFFFF) goes out as "4294967295" rather than "-1".
        final String accessIdStr = Long.toString(fobMeta.getAccessId() & 0xffffffffL);
        String fobConfigId = Long.toString(fobMeta.getFobConfigId() & 0xffffffffL);

        final String lowBatteryFlagAsString = Boolean.toString(fobInfo.getStatus().statusBits.lowBattery);
        double batteryVoltage = fobInfo.getBatteryVoltage();
        final String batteryVoltageAsString = CawContext.instance().getFloatingPointFormatUS().format(batteryVoltage);

        // Without events no request is built, and reportFobStatus turns the null into an "Invalid
        // Request" error.
        if (eventBytes == null) {
            SupportLog.log("Fob Events being returned was null.");
            return null;
        }

        // Events go as a binary part named fobEvents. The device time is sent in UTC alongside the
        // fob's timezone offset.
        request = buildRequest("/endpoint/services/flashlock/sync", initFormDataMultipart()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("events", "fobEvents", RequestBody.create(MediaType.parse("application/octet-stream"), eventBytes))
                .addFormDataPart("cyberlink", "")
                .addFormDataPart("param[serial]", fobHardwareSerial)
                .addFormDataPart("param[status][access_id]", accessIdStr)
                .addFormDataPart("param[status][config_id]", fobConfigId)
                .addFormDataPart("param[status][device_time]", fobInfo.getStatus().RTC.getTimeStrUTC())
                .addFormDataPart("param[status][voltage]", batteryVoltageAsString)
                .addFormDataPart("param[status][low_battery]", lowBatteryFlagAsString)
                .addFormDataPart("param[status][utc_offset]", Integer.toString(fobInfo.getStatus().RTC.getTimezoneOffset()))
                .build());

        return request;
    }

    /**
     * Build the sync endpoint request.
     * <p>
     * Populates the request parameters.
     *
     * @return The request for the fobs sync endpoint.
     */
    private Request buildFobSyncRequest(String fid) {
        Map<String, Object> data = initFormDataMap();

        data.put("param[serial]", fid);

        return buildRequest("/endpoint/services/flashlock/sync", data);
    }

    /**
     * Builds the report fob config request object.
     * <p>
     * The request contains whether or not the fob configuration was successfully written.
     *
     * @param resultInfo The result info from the request.
     * @return A fully constructed request object.
     */
    private Request buildFobConfigRequest(ResultInfo resultInfo) {
        FobConfigurationResult fobConfigResult = resultInfo.getFobConfigurationResult();

        FormBody.Builder flBuilder = initFormData().add("action", "CONFIGURE")
                .add("param[serial]", fobConfigResult.getHWSerial())
                .add("param[success]", fobConfigResult.getSuccess())
                .add("param[reset]", fobConfigResult.getReset())
                .add("param[config_id]", fobConfigResult.getConfigID());

        if (!fobConfigResult.getSuccessBool()) {
            flBuilder.add("param[canceled]", fobConfigResult.getCanceled());
        }

        RequestBody formBody = flBuilder.build();

        return buildRequest("/endpoint/services/flashlock/update", formBody);
    }

    /**
     * Gets the number of events uploaded.
     *
     * @return The number of uploaded events.
     */
    public int getFobEventCount() {
        return fobEventCount;
    }

    /**
     * Create the request with all of the constant parameters.
     *
     * @param action         The main action of the request.
     * @param formDataSource Map of the form data.
     * @return A HTTP request object.
     */
    public Request buildRequest(String action, Map<String, Object> formDataSource) {
        FormBody.Builder formDataBuilder = new FormBody.Builder();

        Object value;
        String valueStr;

        // HashMap does not keep insertion order, so the form fields go out in no fixed order.
        for (String key : formDataSource.keySet()) {
            value = formDataSource.get(key);

            // Null values are left out rather than sent as empty strings.
            if (value != null) {
                valueStr = value.toString();

                formDataBuilder.add(key, valueStr);
            }
        }

        return buildRequest(action, formDataBuilder.build());
    }

    /**
     * Method to construct the request object.
     *
     * @param action path
     * @param formBody request data
     * @return the request object
     */
    public Request buildRequest(String action, RequestBody formBody) {
        // The server is read from settings on every call, and the path is appended after it.
        String url = HttpProtocol.HTTPS + appSettings.getServer();
        Request.Builder builder = new Request.Builder()
                .url(url + action)
                .post(formBody);

        // If the auth cookie exists then attach it
        if (mAuthResult != null) {
            final HttpCookie httpCookie = WebUtil.getSessionCookie(mAuthResult.getCookies());
            if (httpCookie != null) {
                builder.header("Cookie", httpCookie.toString());
            }
        }
        return builder.build();
    }

    public FormBody.Builder initFormData() {
        FormBody.Builder fb = new FormBody.Builder();

        fb.add("comm_serial", appSettings.getCommunicatorSerial());

        fb.add("cyberlink", "");

        // An empty account GUID falls back to the account name; otherwise only the GUID is sent.
        if (appSettings.getAccountGUID().equals("")) {
            fb.add("account_name", appSettings.getAccount());
        } else {
            fb.add("account_guid", appSettings.getAccountGUID());
        }

        return fb;
    }

    public Map<String, Object> initFormDataMap() {
        // Unlike initFormData, this adds no account field, so callers put one in themselves where
        // needed.
        Map<String, Object> fb = new HashMap<>();

        fb.put("comm_serial", appSettings.getCommunicatorSerial());

        fb.put("cyberlink", "");

        return fb;
    }

    public MultipartBody.Builder initFormDataMultipart() {
        // Unlike initFormDataMap, this adds no "cyberlink" field; the status report adds its own.
        MultipartBody.Builder mpb = new MultipartBody.Builder()
                .addFormDataPart("comm_serial", appSettings.getCommunicatorSerial());

        if (appSettings.getAccountGUID().equals(""))
        {
            mpb.addFormDataPart("account_name", appSettings.getAccount());
        }
        else
        {
            mpb.addFormDataPart("account_guid", appSettings.getAccountGUID());
        }

        return mpb;
    }

    private void showKeyReady(SyncTaskResult result, int eventCount) {
        String title = I18N._T(R.string.success);

        String msg = "\u2022" + I18N._T(R.string.key_has_latest_settings_from_server) + "\n" +
                     "\u2022" + I18N._T(R.string.uploaded_fob_events, eventCount) + "\n" +
                     "\u2022" + result.getSyncResult().getExpires() + "\n";

        final double fobBatteryVoltage = result.getResultInfo().getFobInfo().getBatteryVoltage();
        final int firmwareMajVer = result.getResultInfo().getFobInfo().getConfigure().vid.firmwareMajor;
        final int firmwareMinVer = result.getResultInfo().getFobInfo().getConfigure().vid.firmwareMinor;
        // Locale.US keeps a '.' separator, so a voltage of 3.04 becomes "3.0v".
        final String fobVoltage = String.format(Locale.US, "%2.1fv", fobBatteryVoltage);

        msg += "\u2022" + I18N._T(R.string.firmware_battery, firmwareMajVer, firmwareMinVer, fobVoltage);

        // A deleted fob gets the removed title and no detail message.
        if (result.getSyncResult().getDelete()) {
            title = I18N._T(R.string.fob_is_removed);
            WorkerThread.instance.getCoordinator().wrkKeyReady(title, true, "");
        } else {
            WorkerThread.instance.getCoordinator().wrkKeyReady(title, false, msg);
        }
    }
}
