// Stand-in for Android's activity manager and the device screen, under Robolectric (the app's host
// here). It boots the launcher activity from the manifest, starts each activity the app asks for
// as the new top screen, finishes what the app finishes, hands results back to the caller, runs the
// main looper, and prints what the top screen shows. As Android's alarm manager, it fires a due
// alarm and runs the JobIntentService work its receiver enqueues.
package com.dormerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dormerex.cyberlink.LockLoginActivity;
import com.dormerex.cyberlink.MainActivity;
import com.dormerex.cyberlink.RequestModeActivity;
import com.dormerex.cyberlink.WorkerThread;
import com.dormerex.cyberlink.logic.I18N;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.BooleanSupplier;

public class AppHost {
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /** The back stack, top last. */
    private final List<Screen> stack = new ArrayList<>();
    /** Intents the app started for other apps (mail, settings, camera): recorded, not run. */
    public final List<Intent> external = new ArrayList<>();

    /**
     * A new process: the app's static state from an earlier run in this JVM is dropped.
     */
    public AppHost() {
        WorkerThread.instance = null;
        MainActivity.issueNum = null;
        WorkerThread.loginNumber = null;
        RequestModeActivity.firstDisplay = true;
        LockLoginActivity.lockID = null;
        ReflectionHelpers.setStaticField(I18N.class, "resources", null);
        ShadowJobWorkScheduler.work.clear();
    }

    /** Starts the app as the launcher does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Delivers an intent from outside the app, such as a link or another app's request; returns the screen it started. */
    public Activity start(Intent intent) {
        Activity started = open(intent, null, -1);
        settle();
        return started;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /**
     * Runs the main looper and the activity changes it causes until nothing is left to do.
     */
    public void settle() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            ShadowActivity.IntentForResult next;
            // Robolectric records every activity start in one list, whichever activity made it. As
            // on Android, an activity comes up a while after it is asked for: what the app's worker
            // posts meanwhile (such as a return home right after a result) is handled first.
            while (!stack.isEmpty() && shadowOf(top()).peekNextStartedActivityForResult() != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(top()).getNextStartedActivityForResult();
                open(next.intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), next.requestCode);
                busy = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (s.controller.get().isFinishing()) {
                    close(s, i == stack.size() - 1);
                    busy = true;
                }
            }
        }
    }

    /**
     * Settles again and again, also while other threads work, until the condition holds.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        waitUntil(what, condition, false);
    }

    /**
     * Like waitFor, but runs the main looper only while the app's worker waits for an event, as on
     * Android, where a screen starts well after the worker's next post: a screen the worker shows
     * and at once leaves for home (a result, an error) is not started in between.
     */
    public void waitForIdle(String what, BooleanSupplier condition) {
        waitUntil(what, condition, true);
    }

    private void waitUntil(String what, BooleanSupplier condition, boolean whileWorkerIdle) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            WorkerThread w = WorkerThread.instance;
            if (!whileWorkerIdle || w == null || !w.isAlive() || (w.getState() != Thread.State.RUNNABLE
                    && ((ArrayBlockingQueue<?>) ReflectionHelpers.getField(w, "msgQ")).isEmpty()
                    && Arrays.stream(w.getStackTrace()).anyMatch(e -> e.getClassName().equals(ArrayBlockingQueue.class.getName())))) {
                settle();
                if (condition.getAsBoolean())
                    return;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; screen:\n" + screen());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Android's alarm manager and job scheduler at the next (wall-clock) alarm: once it is due, its
     * PendingIntent's broadcast reaches the receiver, and the work the receiver enqueued for a
     * JobIntentService runs in a new instance of that service (needs ShadowJobWorkScheduler).
     */
    public void fireNextAlarm() throws ClassNotFoundException {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        waitFor("the alarm's time", () -> System.currentTimeMillis() >= next.getTriggerAtMs());
        alarms.fireAlarm(next);
        settle();
        for (JobWorkItem w; (w = ShadowJobWorkScheduler.work.poll()) != null; ) {
            Class<? extends Service> cls = Class.forName(w.getIntent().getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
            ReflectionHelpers.callInstanceMethod(service.get(), "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, w.getIntent()));
            service.destroy();
        }
    }

    /** Waits until the top screen is of the given class. */
    public <T extends Activity> T waitForScreen(Class<T> cls) {
        waitFor(cls.getSimpleName(), () -> cls.isInstance(top()));
        return cls.cast(top());
    }

    private Activity open(Intent intent, Screen caller, int requestCode) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        Class<? extends Activity> cls = null;
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            try {
                cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        if (cls == null) {
            external.add(intent);
            return null;
        }
        Screen s = new Screen(Robolectric.buildActivity(cls, intent), caller, requestCode);
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).controller.pause();
        s.controller.setup();
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).controller.stop();
        stack.add(s);
        return s.controller.get();
    }

    private void close(Screen s, boolean wasTop) {
        stack.remove(s);
        if (wasTop)
            s.controller.pause();
        if (wasTop && !stack.isEmpty()) {
            Screen under = stack.get(stack.size() - 1);
            if (s.caller == under && s.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(s.controller.get());
                shadowOf(under.controller.get()).callOnActivityResult(s.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            under.controller.restart().resume();
        }
        s.controller.stop().destroy();
    }

    /** The top screen's title and visible texts, one per line. */
    public String screen() {
        Activity a = top();
        if (a == null)
            return "(no screen)";
        StringBuilder sb = new StringBuilder();
        CharSequence title = a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null
                ? ((AppCompatActivity) a).getSupportActionBar().getTitle() : a.getTitle();
        sb.append("SCREEN ").append(a.getClass().getSimpleName()).append(" title=").append(title).append('\n');
        collect(a.findViewById(android.R.id.content), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Clicks the visible view showing this text on the top screen. */
    public void click(String text) {
        View v = find(top().findViewById(android.R.id.content), text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" on\n" + screen());
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent(); // a list row's text: the row takes the tap
        v.performClick();
        settle();
    }

    private static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** Picks the item with this title from the top screen's options menu. */
    public void menu(String title) {
        Menu m = shadowOf(top()).getOptionsMenu();
        for (int i = 0; i < m.size(); i++)
            if (title.contentEquals(m.getItem(i).getTitle())) {
                m.performIdentifierAction(m.getItem(i).getItemId(), 0);
                settle();
                return;
            }
        throw new AssertionError("no menu item \"" + title + "\" on\n" + screen());
    }

    /** The user comes back from another app's screen that the top screen started: the top screen was stopped meanwhile and restarts. */
    public void returnFromExternal() {
        stack.get(stack.size() - 1).controller.pause().stop().restart().resume();
        settle();
    }

    /** Presses Back on the top screen. */
    public void back() {
        top().onBackPressed();
        settle();
    }
}
