/*
 * Drives ImageListView on a RecordingForm under Robolectric and checks it through the rows its
 * adapter builds and the events the form records. Each test starts with the list initialized into
 * a LinearLayout that is the screen's content. Helpers fetch the ListView from that layout, build
 * a row for a 0-based adapter position, read the row's views by id (1 image, 2 title, 3 subtitle,
 * 4 checkbox) and run the main looper's queued work. The blocks count items from 1. SetList and
 * FilterList finish off the main thread, so their tests wait until the result is shown.
 */
package com.lanviro.ImageListView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.RecordingForm;
import com.google.appinventor.components.runtime.util.YailList;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ImageListViewTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own form, arrangement and list.
     */
    private final RecordingForm form = Robolectric.buildActivity(RecordingForm.class).setup().get();
    private final LinearLayout arrangement = new LinearLayout(form);
    private final ImageListView list = new ImageListView(form);

    /**
     * Initialize accepts only a component, so plain views are wrapped here.
     */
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
        // The arrangement is attached first, and Initialize then adds the ListView as its child,
        // which listView relies on.
        form.setContentView(arrangement);
        list.Initialize(around(arrangement));
    }

    private ListView listView() {
        // Holds only while this arrangement is the one the list was last initialized into.
        return (ListView) arrangement.getChildAt(0);
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as posted adapter updates and image
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs an action that fills the list off the main thread, and waits until it is shown. */
    private void awaitShown(Runnable action) throws InterruptedException {
        // A different adapter object is taken as the sign that the new items are shown. The loop
        // gives up after 500 tries of 10 ms, about 5 seconds, and the asserts that follow then
        // fail.
        ListAdapter before = listView().getAdapter();
        action.run();
        for (int i = 0; i < 500 && listView().getAdapter() == before; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private View row(int position) {
        // No recycled view is passed, so the row reflects the current items and properties.
        return listView().getAdapter().getView(position, null, listView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Object lastArg(String event) {
        // The first argument of the latest dispatch of that event, such as the message of OnError.
        return form.lastArgs.get(event)[0];
    }

    @Test
    public void initializeMovesTheListIntoTheArrangementAndRefusesAView() {
        LinearLayout other = new LinearLayout(form);
        // Initializing again with another arrangement moves the ListView out of the first one.
        list.Initialize(around(other));
        assertEquals(0, arrangement.getChildCount());
        assertTrue(other.getChildAt(0) instanceof ListView);

        // A TextView is not a ViewGroup, so OnError fires instead of the list being placed.
        list.Initialize(around(new TextView(form)));
        assertEquals("The provided component is not a ViewGroup.", lastArg("OnError"));
    }

    @Test
    public void itemsAreAddedUpdatedRemovedAndCleared() {
        list.AddItem("A", "a", "a.png");
        list.AddItem("B", "b", "b.png");
        list.AddItem("C", "c", "c.png");
        // Positions count from 1: UpdateAt(2) turns B into X and RemoveAt(1) drops A, which leaves
        // X and C.
        list.UpdateAt(2, "X", "x", "x.png");
        list.RemoveAt(1);

        assertEquals(List.of("X", "C"), list.GetTitles());
        assertEquals(List.of("x", "c"), list.GetSubTitles());
        assertEquals(List.of("x.png", "c.png"), list.GetImages());
        assertEquals(2, listView().getAdapter().getCount());

        list.ClearList();
        assertEquals(List.of(), list.GetTitles());
        assertEquals(0, listView().getAdapter().getCount());
    }

    @Test
    public void setListFillsTheListOffTheMainThread() throws Exception {
        list.AddItem("Old", "", "");
        // Lets the first item's display work finish before SetList starts.
        idle();
        list.SetList(YailList.makeList(List.of("A", "B")),
                YailList.makeList(List.of("a", "b")), YailList.makeList(List.of()));
        // Waits until the background fill posts work to the main looper, for up to about 5
        // seconds.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Until the new items are shown, a layout finds the shown ones unchanged.
        listView().layout(0, 0, 100, 100);
        // Running that work shows the new items.
        idle();

        assertEquals(List.of("A", "B"), list.GetTitles());
        // Adapter position 1 is the second item, B.
        assertEquals("B", text(row(1), 2));
        assertEquals("b", text(row(1), 3));
    }

    @Test
    public void anIndexOutsideTheListFiresOnError() {
        list.AddItem("A", "a", "");

        // Index 0 is below the 1-based range and 2 is past the single item; neither call changes
        // the list.
        list.UpdateAt(0, "X", "x", "");
        assertEquals("Invalid index provided for updating item.", lastArg("OnError"));
        list.RemoveAt(2);
        assertEquals("Invalid index provided for removing item.", lastArg("OnError"));
        assertEquals(List.of("A"), list.GetTitles());
    }

    @Test
    public void rowsShowTheDesignerProperties() {
        // Every property is set before AddItem, and row(0) builds its view afterwards, so each one
        // shows in the row.
        list.TitleFontSize(20);
        list.TitleColor(Color.RED);
        list.TitleBold(true);
        list.TitleMaxLines(2);
        list.TitleHTML(true);
        list.TitlePaddings("1,2,3,4");
        list.SubtitleColor(Color.BLUE);
        list.SubTitleVisible(false);
        list.FontTypeface("font.ttf");
        list.ImageSize(50);
        list.ImageSide("right");
        list.ImagePaddings("5,6,7,8");
        list.BackgroundColor(Color.YELLOW);
        list.CornerRadius(8);
        list.Elevation(3);
        list.ListPaddings("9,9,9,9");
        list.TouchFeedback(true);
        list.DividerHeight(4);
        list.Scrollbar(true);
        list.AddItem("<b>Title</b>", "Sub", "");

        View row = row(0);
        TextView title = row.findViewById(2);
        // With TitleHTML on, the bold tags are rendered and not shown as text.
        assertEquals("Title", title.getText().toString());
        // The font size is taken in sp and converted with the display metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                form.getResources().getDisplayMetrics()), title.getTextSize(), 0f);
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(2, title.getMaxLines());
        // Paddings are read as left, top, right, bottom, so "1,2,3,4" gives a right padding of 3.
        assertEquals(3, title.getPaddingRight());
        assertEquals(Typeface.createFromAsset(form.getAssets(), "font.ttf"), title.getTypeface());
        TextView subtitle = row.findViewById(3);
        assertEquals(Color.BLUE, subtitle.getCurrentTextColor());
        assertEquals(View.GONE, subtitle.getVisibility());

        // ImagePaddings become margins on the image's layout params, so "5,6,7,8" gives a top
        // margin of 6. ImageSide "right" aligns the image to the parent's right.
        RelativeLayout.LayoutParams image = (RelativeLayout.LayoutParams) row.findViewById(1).getLayoutParams();
        assertEquals(50, image.width);
        assertEquals(6, image.topMargin);
        assertEquals(RelativeLayout.TRUE, image.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        // BackgroundColor and CornerRadius end up in a GradientDrawable that is the row's
        // background.
        GradientDrawable background = (GradientDrawable) row.getBackground();
        assertEquals(Color.YELLOW, background.getColor().getDefaultColor());
        assertEquals(8f, background.getCornerRadius(), 0f);
        assertEquals(3f, row.getElevation(), 0f);
        assertEquals(9, row.getPaddingLeft());
        // TouchFeedback puts a ripple in the row's foreground.
        assertTrue(row.getForeground() instanceof RippleDrawable);
        // DividerHeight and Scrollbar act on the ListView itself, not on rows.
        assertEquals(4, listView().getDividerHeight());
        assertTrue(listView().isVerticalScrollBarEnabled());
    }

    @Test
    public void rowImagesLoadFromAnAssetAndAUrlEachIntoItsOwnRow() throws Exception {
        byte[] png = form.getAssets().open("cover.png").readAllBytes();
        CompletableFuture<Void> serve = new CompletableFuture<>();
        // Port 0 takes any free port. The handler blocks on serve, so the URL image is held back
        // until the test releases it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            serve.join();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            list.AddItem("Asset", "", "cover.png");
            list.AddItem("Web", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
            // Lays out the rows so that getChildAt returns them.
            idle();
            ImageView asset = listView().getChildAt(0).findViewById(1);
            ImageView web = listView().getChildAt(1).findViewById(1);
            // The web row's view is bound to the asset row before its image arrives.
            listView().getAdapter().getView(0, listView().getChildAt(1), listView());
            // Both views get the asset image here, the web one through its rebinding, and wait up
            // to about 5 seconds.
            for (int i = 0; i < 500 && (asset.getDrawable() == null || web.getDrawable() == null); i++) {
                Thread.sleep(10);
                idle();
            }
            Drawable own = web.getDrawable();
            // Releasing the server lets the URL image from the first binding arrive about a second
            // later. The view is now bound to the asset row, so the assert expects its drawable to
            // stay the same.
            serve.complete(null);
            for (int i = 0; i < 100; i++) {
                Thread.sleep(10);
                idle();
            }
            assertSame(own, web.getDrawable());

            // Binding the view back to its own row loads the URL image into it.
            listView().getAdapter().getView(1, listView().getChildAt(1), listView());
            for (int i = 0; i < 500 && web.getDrawable() == null; i++) {
                Thread.sleep(10);
                idle();
            }
            assertNotNull(asset.getDrawable());
            assertNotNull(web.getDrawable());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void clickPicksARowAndLongClickReportsIt() {
        list.AddItem("A", "a", "a.png");
        list.AddItem("B", "b", "b.png");

        row(1).performClick();
        // AfterPicking carries title, subtitle, image and the 1-based index, so B is reported as
        // 2.
        assertArrayEquals(new Object[]{"B", "b", "b.png", 2}, form.lastArgs.get("AfterPicking"));
        assertEquals("B", list.SelectedTitle());
        assertEquals(2, list.SelectedIndex());

        row(0).performLongClick();
        assertArrayEquals(new Object[]{"A", "a", "a.png", 1}, form.lastArgs.get("LongClick"));
    }

    @Test
    public void checkboxesReportTheCheckedIndices() {
        list.AddItem("A", "", "");
        list.AddItem("B", "", "");
        list.AddItem("C", "", "");
        list.CheckboxVisible(true);

        CheckBox box = row(1).findViewById(4);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Each change fires OnCheckboxChanged with every checked index, in ascending order: [2],
        // then [2, 3], then [3].
        box.performClick();
        assertEquals(List.of(2), lastArg("OnCheckboxChanged"));
        list.CheckAt(3);
        assertEquals(List.of(2, 3), lastArg("OnCheckboxChanged"));
        list.UncheckAt(2);
        assertEquals(List.of(3), lastArg("OnCheckboxChanged"));
        list.CheckAll();
        assertEquals(List.of(1, 2, 3), list.GetCheckedItems());
        list.UncheckAll();
        assertEquals(List.of(), lastArg("OnCheckboxChanged"));
    }

    @Test
    public void filterShowsEachMatchingRowWithItsOwnSubtitle() throws Exception {
        list.AddItem("Apple", "", "");
        list.AddItem("Apricot", "fruit", "");
        list.AddItem("Banana", "yellow", "");

        // "Ap" keeps Apple and Apricot. Each keeps its own subtitle, so Apple's row has an empty
        // subtitle and Apricot's has "fruit".
        awaitShown(() -> list.FilterList("Ap", false));

        assertEquals(2, listView().getAdapter().getCount());
        assertEquals("Apple", text(row(0), 2));
        assertEquals("", text(row(0), 3));
        assertEquals("Apricot", text(row(1), 2));
        assertEquals("fruit", text(row(1), 3));
    }

    @Test
    public void filterMatchesCaseAsAskedAnyColumnAndEmptyTextShowsAll() throws Exception {
        list.AddItem("Apple", "red", "apple.png");
        list.AddItem("Cherry", "Red", "cherry.png");
        list.AddItem("Lime", "green", "lime.png");

        // Matching by case, "Red" matches only Cherry's subtitle "Red" and not Apple's "red".
        awaitShown(() -> list.FilterList("Red", true));
        assertEquals(1, listView().getAdapter().getCount());
        assertEquals("Cherry", text(row(0), 2));
        // Checking the one filtered row records 2, Cherry's index in the full list, not its
        // filtered position.
        row(0).findViewById(4).performClick();
        assertEquals(List.of(2), list.GetCheckedItems());
        awaitShown(() -> list.FilterList("RED", false));
        assertEquals(2, listView().getAdapter().getCount());
        // The image column is searched too.
        awaitShown(() -> list.FilterList("lime.png", false));
        assertEquals("Lime", text(row(0), 2));
        // Empty text shows every item again.
        awaitShown(() -> list.FilterList("", false));
        assertEquals(3, listView().getAdapter().getCount());
    }

    @Test
    public void reverseListReversesOnceAndBackAndSetListHonoursIt() throws Exception {
        list.AddItem("A", "a", "");
        list.AddItem("B", "b", "");
        list.AddItem("C", "c", "");
        list.CheckAt(1);

        // ReverseList(true) sets a state rather than toggling, so a second call leaves the list
        // reversed once.
        list.ReverseList(true);
        list.ReverseList(true);
        assertEquals(List.of("C", "B", "A"), list.GetTitles());
        assertEquals(List.of("c", "b", "a"), list.GetSubTitles());
        // A was checked as item 1 and, now last, is reported as 3.
        assertEquals(List.of(3), list.GetCheckedItems());
        list.ReverseList(false);
        assertEquals(List.of("A", "B", "C"), list.GetTitles());

        list.ReverseList(true);
        // With reversal on, SetList shows its items reversed.
        awaitShown(() -> list.SetList(YailList.makeList(List.of("X", "Y")),
                YailList.makeList(List.of()), YailList.makeList(List.of())));
        assertEquals(List.of("Y", "X"), list.GetTitles());
    }

    @Test
    public void scrollingReportsTheEdgesAndRefusesABadIndex() {
        list.AddItem("A", "", "");
        list.AddItem("B", "", "");
        // After layout, both ReachTop and ReachBottom have been recorded.
        idle();
        assertTrue(form.events.contains("ReachTop"));
        assertTrue(form.events.contains("ReachBottom"));

        list.SmoothScrollTo(1);
        assertFalse(form.events.contains("OnError"));
        // Position 3 is past the two items, so OnError fires.
        list.SmoothScrollTo(3);
        assertEquals("Invalid position provided for scrolling.", lastArg("OnError"));
    }

    @Test
    public void paddingsTakeFourIntegers() {
        // Each setter accepts spaces around the values. Three values, or a part that is not a
        // number, throw IllegalArgumentException (NumberFormatException is one) instead of firing
        // an event.
        List<Consumer<String>> setters = List.of(
                list::ListPaddings, list::ImagePaddings, list::TitlePaddings, list::SubtitlePaddings);
        for (Consumer<String> setter : setters) {
            setter.accept(" 1, 2,3 ,4");
            assertThrows(IllegalArgumentException.class, () -> setter.accept("1,2,3"));
            assertThrows(IllegalArgumentException.class, () -> setter.accept("1,2,x,4"));
        }
    }
}
