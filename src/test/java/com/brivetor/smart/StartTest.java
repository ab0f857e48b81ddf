/*
 * Checks the launch path: Screens.start builds Splash, follows the activity it starts into
 * Channels and waits for the main looper. The first test uses default preferences and expects the
 * all-channels fragment; the second stores "all" as false first and expects the favourites
 * fragment and title.
 */
package com.brivetor.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Splash hands over to Channels, which opens the screen shown last. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLeadsToAllChannels() {
        Activity channels = Screens.start();
        assertNotNull(channels.getFragmentManager().findFragmentByTag("allChannels"));
        String shown = Screens.screen(channels.findViewById(R.id.cont));
        System.out.println(shown);
        // Screens.screen gives the title, then the three image buttons as bracketed resource
        // names, then the all-channels error text, each line ending in a newline.
        assertEquals("Channels\n[favorite]\n[playlist]\n[rate]\n" + channels.getString(R.string.error_all) + "\n", shown);
    }

    @Test
    public void favouritesOpenWhenAllIsOff() {
        // commit() writes synchronously, so the value is stored before Screens.start builds any
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences(AdController.settingKey, 0).edit()
                .putBoolean("all", false).commit();
        Activity channels = Screens.start();
        assertNotNull(channels.getFragmentManager().findFragmentByTag("favoriteChannels"));
        TextView title = channels.findViewById(R.id.title);
        assertEquals(channels.getString(R.string.favorite), title.getText().toString());
    }
}
