package com.brivetor.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Splash hands over to Channels, which opens the screen shown last. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Activity start() {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Channels.class.getName(), next.getComponent().getClassName());
        Activity channels = Robolectric.buildActivity(Channels.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return channels;
    }

    /** What a person sees: texts, and the names of the word buttons. */
    static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ViewGroup) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screen(((ViewGroup) view).getChildAt(i)));
            }
            return text.toString();
        }
        if (view instanceof TextView && !(view instanceof Edit)) {
            String text = ((TextView) view).getText().toString();
            return text.isEmpty() ? "" : text + "\n";
        }
        if (view instanceof Image) {
            return "[" + view.getResources().getResourceEntryName(view.getId()) + "]\n";
        }
        return "";
    }

    @Test
    public void splashLeadsToAllChannels() {
        Activity channels = start();
        assertNotNull(channels.getFragmentManager().findFragmentByTag("allChannels"));
        String shown = screen(channels.findViewById(R.id.cont));
        System.out.println(shown);
        assertEquals("Channels\n[favorite]\n[playlist]\n[rate]\n" + channels.getString(R.string.error_all) + "\n", shown);
    }

    @Test
    public void favouritesOpenWhenAllIsOff() {
        RuntimeEnvironment.getApplication().getSharedPreferences(AdController.settingKey, 0).edit()
                .putBoolean("all", false).commit();
        Activity channels = start();
        assertNotNull(channels.getFragmentManager().findFragmentByTag("favoriteChannels"));
        TextView title = channels.findViewById(R.id.title);
        assertEquals(channels.getString(R.string.favorite), title.getText().toString());
    }
}
