package com.lanviro.ImageListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.RecordingForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageListViewTest {
    private final RecordingForm form = Robolectric.buildActivity(RecordingForm.class).setup().get();
    private final LinearLayout arrangement = new LinearLayout(form);
    private final ImageListView list = new ImageListView(form);

    private static AndroidViewComponent around(View view) {
        return new AndroidViewComponent() {
            @Override
            public View getView() {
                return view;
            }
        };
    }

    @Before
    public void setUp() {
        form.setContentView(arrangement);
        list.Initialize(around(arrangement));
    }

    private ListView listView() {
        return (ListView) arrangement.getChildAt(0);
    }

    /** Runs an action that fills the list off the main thread, and waits until it is shown. */
    private void awaitShown(Runnable action) throws InterruptedException {
        ListAdapter before = listView().getAdapter();
        action.run();
        for (int i = 0; i < 500 && listView().getAdapter() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        return listView().getAdapter().getView(position, null, listView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void filterShowsEachMatchingRowWithItsOwnSubtitle() throws Exception {
        list.AddItem("Apple", "", "");
        list.AddItem("Apricot", "fruit", "");
        list.AddItem("Banana", "yellow", "");

        awaitShown(() -> list.FilterList("Ap", false));

        assertEquals(2, listView().getAdapter().getCount());
        assertEquals("Apple", text(row(0), 2));
        assertEquals("", text(row(0), 3));
        assertEquals("Apricot", text(row(1), 2));
        assertEquals("fruit", text(row(1), 3));
    }
}
