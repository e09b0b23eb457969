package com.dormerex.cyberlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating "program.audit.timer" alarm; hands the audit to AuditConnectionService.
 */
public class AutoAuditClass extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("program.audit.timer".equals(intent.getAction()))
            new AuditConnectionService().enqueueWork(context);
    }
}
