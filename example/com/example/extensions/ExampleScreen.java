/*
 * Builds the Screen activity under Robolectric so that its onCreate runs the extension blocks in
 * order: first the list is placed in the arrangement and filled, then the battery request, then
 * the player's conversions and calls. Screen overrides startActivity and dispatchEvent, so each
 * intent and event the components produce is printed as it happens.
 */
package com.example.extensions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.cyreza.TaifunBatteryOptimization;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.lanviro.ImageListView.ImageListView;

import elralor.player.joedevplayer.JoeDevPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * An example app: one screen that creates the three extensions on itself, as App Inventor does,
 * and runs a few of their blocks. It prints each event that it receives and what the blocks
 * return or start. Run it under Robolectric with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleScreen {

    public static class Screen extends Form {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Android requires super.onCreate before the activity is used, and components are only
            // made on the screen after it.
            super.onCreate(savedInstanceState);
            LinearLayout arrangement = new LinearLayout(this);
            setContentView(arrangement);

            TaifunBatteryOptimization battery = new TaifunBatteryOptimization(this);
            JoeDevPlayer player = new JoeDevPlayer(this);
            ImageListView list = new ImageListView(this);

            // Initialize takes a component wrapping a ViewGroup and puts the list inside it, so
            // the arrangement must already be the content view.
            list.Initialize(new AndroidViewComponent() {
                @Override
                public View getView() {
                    return arrangement;
                }
            });
            list.AddItem("Apple", "A red fruit", "");
            list.AddItem("Banana", "A yellow fruit", "");
            // Indices in these blocks start at 1, so 2 checks Banana.
            list.CheckAt(2);
            System.out.println("ImageListView.GetTitles() = " + list.GetTitles());

            // The settings intent this starts reaches the startActivity override below.
            battery.Request();

            // "03:25" is 3 × 60 + 25 = 205 seconds, so 205000; 61000 comes back as "01:01".
            System.out.println("JoeDevPlayer.ConvertToMilliseconds(\"03:25\") = "
                    + player.ConvertToMilliseconds("03:25"));
            System.out.println("JoeDevPlayer.ConvertToMinutesAndSeconds(61000) = "
                    + player.ConvertToMinutesAndSeconds(61000));
            player.GetAllAssetMusicFiles();
            player.Stop();
        }

        @Override
        public void startActivity(Intent intent) {
            System.out.println("started: " + intent + " data=" + intent.getData());
            super.startActivity(intent);
        }

        @Override
        public void dispatchEvent(Component component, String eventName, Object... args) {
            // Not calling super means events are only printed; deepToString also prints nested
            // lists and arrays.
            System.out.println("event " + component.getClass().getSimpleName() + "." + eventName
                    + Arrays.deepToString(args));
        }
    }

    @Test
    public void run() {
        // setup drives create through resume, which runs onCreate above.
        Robolectric.buildActivity(Screen.class).setup();
    }
}
