/*
 * Provides a runnable start and the helpers the other tests use to reach screens. launch asks the
 * package manager for the launcher intent and builds that activity. choose clicks the main list's
 * entries in turn until a started intent names the wanted screen, then builds that activity from
 * the intent. start combines the two according to the screen property, prints the visible text
 * tree and, in native graphics mode only, draws the window to a PNG.
 */
package com.mivorio.dev856641.app980248;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;

/**
 * The start (see README.md): opens the launcher's screen under Robolectric, or, with
 * -Dscreen=NAME, the audio screen NAME chosen on it; prints what the screen shows and saves a
 * PNG of it as target/NAME.png where Robolectric's native graphics run (the pom's start profile
 * picks them). Not a test: surefire runs it only in the start profile.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.install();
        Activity shown = launch();
        // An unset or empty screen property leaves the launcher screen as the one shown.
        String screen = System.getProperty("screen", "");
        if (screen.length() > 0) {
            shown = choose(shown, screen);
        }
        AppHost.pump();
        View root = shown.getWindow().getDecorView().getRootView();
        System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
        print(root, "");
        // The PNG is written only in native graphics mode; in any other mode the run ends after
        // the text dump.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("== no PNG: Robolectric's native graphics have no library for this machine");
            return;
        }
        // The bitmap takes the decor view's laid-out size. The target folder must already exist,
        // or the stream constructor throws FileNotFoundException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + shown.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
    }

    /** Starts the activity the launcher starts for this package. */
    static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent names its activity only by class name, so the class is loaded by
        // reflection; asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        AppHost.pump();
        return activity;
    }

    /** Taps the main screen's entries until one starts the screen named screen, and opens it. */
    static Activity choose(Activity main, String screen) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.screen_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Each click's intent is taken off the queue, so intents from non-matching entries do
            // not pile up. If a click starts nothing, started is null and the next line throws
            // NullPointerException.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(main).getNextStartedActivity();
            // Matching on "." plus the name requires the whole simple name, so "Audio538968"
            // cannot match a class named XAudio538968.
            if (started.getComponent().getClassName().endsWith("." + screen)) {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, started).setup().get();
                AppHost.pump();
                return activity;
            }
        }
        throw new IllegalArgumentException("No entry on the main screen opens " + screen);
    }

    private static void print(View view, String indent) {
        // Skips hidden subtrees whole, both INVISIBLE and GONE; each level of depth indents its
        // text by two more spaces.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
