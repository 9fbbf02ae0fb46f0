/*
 * Checks the battery optimization Request block on a real Form under Robolectric: it should start
 * the system action that asks to ignore battery optimizations, with this app's package as its
 * data, and start nothing when no activity can take that action.
 */
package com.cyreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaifunBatteryOptimizationTest {
    private final Form form = Robolectric.buildActivity(Form.class).setup().get();

    @Test
    public void requestStartsTheBatteryOptimizationSettingsForThisApp() {
        new TaifunBatteryOptimization(form).Request();

        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        // The data is a package URI, "package:" followed by the app's own package name.
        assertEquals("package:" + form.getPackageName(), started.getDataString());
    }

    @Test
    public void requestOnlyLogsWhenNothingCanStartTheAction() {
        // With this set, Robolectric refuses intents that no activity resolves, so Request gets
        // nothing to start and the test expects no started activity and no exception.
        shadowOf(form.getApplication()).checkActivities(true);

        new TaifunBatteryOptimization(form).Request();

        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
