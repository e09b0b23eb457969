/*
 * Displays the worker's progress: the worker calls wrkProgress, wrkUpdateFooter and
 * wrkProgressIncrement on this screen, and each one rewrites its views in the layout set in
 * onCreate.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows what the worker is doing: a heading, a status line, a step bar and a footer.
 */
public class ProgressActivity extends CoordinatedActivity {

    public ProgressActivity() {
        super(R.string.please_wait);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
    }

    @Override
    public void wrkProgress(String title, String msg) {
        ((TextView) findViewById(R.id.lblHeader1)).setText(title);
        TextView lblStatus = findViewById(R.id.lblStatus);
        lblStatus.setText(msg);
        // A null message hides the status line, leaving only the heading; any later text shows the
        // line again.
        lblStatus.setVisibility(msg == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void wrkUpdateFooter(String msg) {
        ((TextView) findViewById(R.id.lblFooter)).setText(msg);
    }

    @Override
    public void wrkProgressIncrement(int stepNumber, int totalSteps) {
        ProgressBar progBar = findViewById(R.id.progBar);
        // The max is set before the progress so that a step past the old max is not clipped; step
        // 3 of 5, for example, fills three fifths of the bar.
        progBar.setMax(totalSteps);
        progBar.setProgress(stepNumber);
    }
}
