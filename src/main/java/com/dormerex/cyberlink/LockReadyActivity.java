/*
 * Shows the summary screen once a lock is ready. wrkLockReady records the lock ID and fills in its
 * short form with the count of new events. OK posts CANCEL to WorkerThread.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormerex.cyberlink.logic.AppEventType;
import com.dormerex.cyberlink.logic.I18N;
import com.dormerex.cyberlink.logic.DormerexLongId;

public class LockReadyActivity extends CoordinatedActivity {

    public LockReadyActivity() {
        super(R.string.key_ready_title);
    }

    public static DormerexLongId lastLockId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_ready);
    }

    @Override
    public void wrkLockReady(DormerexLongId lockId, int numNewEvents) {
        lastLockId = lockId;
        // This short form also becomes LockLoginActivity.lockID, which that screen sends as
        // lastLockID.
        LockLoginActivity.lockID = lockId.ToShortId('L');

        TextView locksListTitle = findViewById(R.id.lock_ready_info);
        locksListTitle.setPadding(50, 0, 0, 100);
        locksListTitle.setText(I18N._T(R.string.lock_download_summary_up_to_date, lastLockId.ToShortId('L'), numNewEvents));
    }

    public void onBtnOK(View btnOK) {
        WorkerThread.instance.postAppEvent(AppEventType.CANCEL);
    }
}
