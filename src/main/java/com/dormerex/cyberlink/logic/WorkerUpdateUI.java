package com.dormerex.cyberlink.logic;

import org.json.JSONObject;

/**
 * Callbacks a worker uses to drive the UI: messages, prompts, progress, page changes and results
 * for locks, keys and third-party callers.
 */
public interface WorkerUpdateUI {
    // worker
    void wrkOnFatalError(String msg);

    void wrkShowInfo(String text);

    void wrkShowWarning(String text);

    void wrkShowConfirm(String title, String text, String action);

    void wrkMoveToTwoFactor(final String title, final String hint);

    void wrkMoveToLockPage(String wrkCommand, String lockId);

    void wrkLockReady(DormerexLongId lockID, int battery);

    void wrkRequestMode();

    void wrkProgress(String title);

    void wrkProgress(String title, String text);

    /**
     * Progress is passed as the amount done so far against a total length.
     */
    void wrkProgressIncrement(int datLen, int totalLen);

    void wrkShowConnectedMenu(KeyBasicInfo lockInfo, String name);

    void wrkShowKeyStats(KeyStats keyStats);

    void wkrBLEBondSuccess(String JobFunction);

    void wrkReadyForLock(String lockMetaJSON);

    void wrkLockActivityError(String error);

    void wrkReadyForKey(String cawUrl);

    void wrkKeyReady(String keyID, boolean isKnob, String prevKeyID);

    void wrkSuggestKeyName(String keyID, String prevKeyID);

    /**
     * Two overloads. This one also takes a second minimum, a default value and whether that
     * default is hidden.
     */
    void wrkPromptForDigits(String prompt, String hint, int digits, int minDigits2, String defValue, boolean isDefHidden);

    void wrkPromptForDigits(String title, String prompt, int digits, int minDigits);

    void wrkReturnHome();

    void wrkUpdateFooter(String text);

    /**
     * Hands a JSON response back to the third-party app named by the command.
     */
    void wrkReturnToThirdPartyApp(ThirdPartyCommand command, JSONObject jResponse);

    void wrkSearchSync(ThirdPartyCommand thirdPartyCommand);

    void wrkPromptCertificate(UntrustedCertificateEx utEx);
}
