/*
 * Installs the app host before each test and launches the app's entry point. It then checks that
 * the main screen is Activity000 with four entries in its screen list, and that choosing
 * Audio538970 opens that screen with its own title string.
 */
package com.mivorio.dev856641.app980248;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void host() {
        AppHost.install();
    }

    @Test
    public void theLauncherOpensTheMainScreenWhichOpensEachAudioScreen() throws Exception {
        Activity main = StartApp.launch();
        assertTrue(main instanceof Activity000);
        assertEquals(4, ((ListView) main.findViewById(R.id.screen_list)).getCount());
        Activity screen = StartApp.choose(main, "Audio538970");
        assertTrue(screen instanceof Audio538970);
        assertEquals(main.getString(R.string.Audio538970_activity_title), screen.getTitle());
    }
}
