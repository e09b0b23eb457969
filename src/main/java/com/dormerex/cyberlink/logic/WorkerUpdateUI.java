/*
 * Lets a worker drive the UI: fatal errors, info and warnings, confirmations, progress, page
 * moves, key and lock results, digit and certificate prompts, and returning a JSON response to a
 * third-party app.
 */
package com.dormerex.cyberlink.logic;

import org.json.JSONObject;

public interface WorkerUpdateUI {
    // worker
    void wrkOnFatalError(String msg);

    void wrkShowInfo(String text);

    void wrkShowWarning(String text);

    void wrkShowConfirm(String title, String text, String action);

    void wrkMoveToTwoFactor(final String title, final String hint);

    void wrkMoveToLockPage(String wrkCommand, String lockId);

    void wrkLockReady(DormerexLongId lockID, int numNewEvents);

    void wrkRequestMode();

    void wrkProgress(String title);

    /**
     * The progress overloads take a title alone or a title plus body text.
     */
    void wrkProgress(String title, String text);

    /**
     * Takes the length just processed and the total length, so the UI can advance a progress
     * indicator.
     */
    void wrkProgressIncrement(int datLen, int totalLen);

    void wrkShowConnectedMenu(KeyBasicInfo key, String deviceAddr);

    void wrkShowKeyStats(KeyStats keyStats);

    void wkrBLEBondSuccess(String deviceAddress);

    void wrkReadyForLock(String lockMetaJSON);

    void wrkLockActivityError(String error);

    void wrkReadyForKey(String cawUrl);

    void wrkKeyReady(String title, boolean showDisabled, String summary);

    void wrkSuggestKeyName(String keyName, String deviceAddr);

    void wrkPromptForDigits(String promptText, String suggestedNumber, int digitsMin, int digitsMax, String btnCancelOverride, boolean numberIsSecret);

    /**
     * Shorter form of the digit prompt, with no cancel-button override and no secrecy flag.
     */
    void wrkPromptForDigits(String promptText, String suggestedNumber, int digitsMin, int digitsMax);

    void wrkReturnHome();

    void wrkUpdateFooter(String text);

    void wrkReturnToThirdPartyApp(ThirdPartyCommand command, JSONObject jResponse);

    void wrkSearchSync(ThirdPartyCommand thirdPartyCommand);

    void wrkPromptCertificate(UntrustedCertificateEx utEx);
}
