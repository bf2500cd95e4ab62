package ru.nordelix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric as the host: the stand-in server runs, the launcher activity of the
 * manifest opens, and what its screen shows (texts and controls) is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The screen's background work (stored modes, the update check) answers within a second.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            // Robolectric's main looper, unlike a device's, runs queued work only when idle() is
            // called, so the loop sleeps and then drains the queue twenty times, 50 ms apart.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CompoundButton) {
            CompoundButton choice = (CompoundButton) view;
            System.out.println((choice.isChecked() ? "[x] " : "[ ] ") + choice.getText());
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("<" + field.getText() + "> (" + field.getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
