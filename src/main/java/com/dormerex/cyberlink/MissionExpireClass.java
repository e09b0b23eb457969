/*
 * Reacts to the "program.set.timer" broadcast. When the action matches and the "interval" extra,
 * used as the lock ID, is present, it logs and enqueues work on BlueToothConnectionService with
 * that ID plus the "name" and "addr" extras. Any other broadcast is ignored.
 */
package com.dormerex.cyberlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormerex.cyberlink.logic.SupportLog;

public class MissionExpireClass extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String lockID = intent.getStringExtra("interval");
        String lockName = intent.getStringExtra("name");
        String lockSerial = intent.getStringExtra("addr");

        if (lockID != null && intent.getAction() != null && intent.getAction().equals("program.set.timer")) {
            SupportLog.log("TIME'S UP FOR: " + lockID);
            BlueToothConnectionService mBlueToothConnectionService = new BlueToothConnectionService();
            mBlueToothConnectionService.enqueueWork(context, lockID, lockName, lockSerial);
        }

    }
}
