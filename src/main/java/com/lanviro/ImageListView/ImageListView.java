/*
 * Keeps a scrollable list of rows for an App Inventor app and shows it in an Android ListView
 * placed inside a chosen arrangement. Each row is built from a title, subtitle and image string
 * plus a checkbox flag. These are held in four parallel lists that a private ArrayAdapter subclass
 * reads by index to build each row and load its image on a background thread. Block methods take
 * 1-based indexes and convert them to 0-based before touching the lists; the methods that remove,
 * update, clear, reverse or set flags raise OnCheckboxChanged and then ask the adapter to redraw.
 * Initialize must run before anything is visible, because only it attaches the ListView and
 * installs the listener that raises ReachTop and ReachBottom. SetList and FilterList do their work
 * on a worker thread and install a new adapter on the main thread.
 */
package com.lanviro.ImageListView;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@DesignerComponent(version = 3,
        description = "An extension to create a fully customisable list view with image, title and subtitle." +
                " Developed by Sample Works.",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "https://assets.sample-works.example/list.png",
        helpUrl = "https://help.sample-works.example/u/sample_works")

@SimpleObject(external = true)
public class ImageListView extends AndroidNonvisibleComponent {
    // Basic Properties
    private Context context;
    /**
     * The single ListView built in the constructor. Initialize moves it into an arrangement, and
     * several property setters change it directly.
     */
    private ListView listView;
    /**
     * Parallel lists indexed together with checkedStatus. The subtitle or image list may be empty
     * as a whole, and the adapter then skips or hides that part of every row. SetList replaces
     * these references instead of editing the lists.
     */
    private List<Object> titles, images, subTitles;
    /**
     * Replaced by SetList and FilterList. After a non-empty filter, it holds filtered lists while
     * the fields above still hold the full lists.
     */
    private CustomAdapter adapter;
    /**
     * One flag per title at the same 0-based index. The CustomAdapter constructor pads it with
     * false when it is shorter than the titles list.
     */
    private List<Boolean> checkedStatus;
    /**
     * Null until FontTypeface runs. While it is null, getView leaves the TextView typefaces as the
     * bold settings made them.
     */
    private Typeface customTypeface;

    // Designer Properties
    private boolean scrollbar, checkboxVisible, reverseList, isListReversed,
            titleBold, subtitleBold, touchFeedback,
            subtitleVisible, titleHTML, subtitleHTML;
    /**
     * Pixel sizes, text sizes, line counts and ARGB colors, read by newView and getView whenever a
     * row is built or bound. An imageSize of 0 means the image wraps its content.
     */
    private int imageSize, dividerHeight, dividerColor, backgroundColor, scrollbarColor, cornerRadius,
            elevation, titleMaxLines, subtitleMaxLines, titleFontSize, subtitleFontSize,
            titleColor, subtitleColor, checkboxColor, touchFeedbackColor;
    /**
     * Each list holds exactly four integers in the order left, top, right, bottom. The setters
     * reject any other count, and newView and getView read indexes 0 to 3.
     */
    private List<Integer> listPaddings, imagePaddings, titlePaddings, subtitlePaddings;
    /**
     * Compared with "left" and "right" in newView. Any other value adds no alignment rule to the
     * image or the text column.
     */
    private String imageSide;

    // Information Properties
    private String selectedTitle, selectedSubTitle, selectedImage;
    /**
     * The 1-based position of the last clicked or long-clicked row within the list the adapter
     * shows, which is the filtered list while a filter is active. It stays 0 until the first
     * click.
     */
    private int selectedIndex;

    /**
     * Sets the defaults, then builds the empty lists, the adapter and the ListView. The ListView
     * gets no parent here, so nothing appears until Initialize adds it to an arrangement.
     */
    public ImageListView(ComponentContainer container) {
        super(container.$form());

        // Defaults used until the designer applies its property values through the setters below.
        imageSize = 120;
        titleFontSize = 16;
        subtitleFontSize = 14;
        titleColor = Color.BLACK;
        subtitleColor = Color.DKGRAY;
        titleBold = false;
        subtitleBold = false;
        dividerColor = Color.LTGRAY;
        dividerHeight = 1;
        touchFeedbackColor = Color.LTGRAY;
        touchFeedback = false;
        subtitleVisible = true;
        titleHTML = false;
        subtitleHTML = false;
        scrollbar = false;
        reverseList = false;
        isListReversed = false;
        scrollbarColor = Color.GRAY;
        backgroundColor = Color.WHITE;
        cornerRadius = 0;
        elevation = 0;
        titleMaxLines = 1;
        subtitleMaxLines = 3;
        selectedTitle = "";
        selectedSubTitle = "";
        selectedImage = "";
        selectedIndex = 0;
        imageSide = "left";
        // Arrays.asList gives fixed-size lists, which is enough because the padding setters
        // replace these lists whole instead of editing them.
        listPaddings = Arrays.asList(10, 10, 10, 10);
        imagePaddings = Arrays.asList(20, 20, 20, 20);
        titlePaddings = Arrays.asList(10, 10, 10, 5);
        subtitlePaddings = Arrays.asList(10, 5, 10, 10);
        checkboxVisible = false;
        checkboxColor = Color.BLACK;

        context = container.$context();
        titles = new ArrayList<>();
        images = new ArrayList<>();
        subTitles = new ArrayList<>();
        checkedStatus = new ArrayList<>();
        // The adapter is given these same list objects, so AddItem, RemoveAt and the other
        // in-place edits are visible to it once notifyDataSetChanged runs.
        adapter = new CustomAdapter(context, titles, subTitles, images, checkedStatus);
        listView = new ListView(context);
        listView.setAdapter(adapter);
    }

    /**
     * Installs the single scroll listener that turns scroll positions into the ReachTop and
     * ReachBottom events. Both checks compare pixel edges as well as item positions, so a partly
     * visible first or last row does not count.
     */
    private void setupScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Not needed
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no items there are no children, and the checks below would compare against
                // views that do not exist.
                if (totalItemCount == 0) return; // List is empty

                // Check if reached the top
                if (firstVisibleItem == 0) {
                    // getChildAt counts only the rows on screen, so child 0 is the row at
                    // firstVisibleItem, which is item 0 here.
                    View firstItem = listView.getChildAt(0);
                    // A top of exactly 0 means the first row is fully scrolled in. If it is
                    // shifted up by even one pixel, no event fires.
                    if (firstItem != null && firstItem.getTop() == 0) {
                        ReachTop();
                    }
                }

                // Check if reached the bottom
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // The last on-screen row is child visibleItemCount - 1, which is child 4 in
                    // the example above.
                    View lastItem = listView.getChildAt(visibleItemCount - 1);
                    // The event fires only when that row's bottom edge lines up with the list's
                    // height, meaning it is fully scrolled in.
                    if (lastItem != null && lastItem.getBottom() == listView.getHeight()) {
                        ReachBottom();
                    }
                }
            }
        });
    }

    // Events
    @SimpleEvent(description = "Event raised after an item is picked from the list")
    public void AfterPicking(String title, String subTitle, String image, int index) {
        // Raised from the row click listener in CustomAdapter with the row's values and its
        // 1-based position in the shown list.
        EventDispatcher.dispatchEvent(this, "AfterPicking", title, subTitle, image, index);
    }

    @SimpleEvent(description = "Event raised when a list item is long-clicked")
    public void LongClick(String title, String subTitle, String image, int index) {
        // Raised from the row long-click listener with the same arguments as AfterPicking.
        EventDispatcher.dispatchEvent(this, "LongClick", title, subTitle, image, index);
    }

    @SimpleEvent(description = "Event raised when the list view reaches the top.")
    public void ReachTop() {
        EventDispatcher.dispatchEvent(this, "ReachTop");
    }

    @SimpleEvent(description = "Event raised when the list view reaches the bottom.")
    public void ReachBottom() {
        EventDispatcher.dispatchEvent(this, "ReachBottom");
    }

    @SimpleEvent(description = "Event raised when an error occurs")
    public void OnError(String message) {
        EventDispatcher.dispatchEvent(this, "OnError", message);
    }

    @SimpleEvent(description = "Event triggered when a checkbox is checked or unchecked")
    public void OnCheckboxChanged(YailList checkedIndices) {
        // The list holds 1-based indexes into the full checkedStatus list, as built by
        // GetCheckedItems, even while a filter shows fewer rows.
        EventDispatcher.dispatchEvent(this, "OnCheckboxChanged", checkedIndices);
    }

    // Methods
    @SimpleFunction(description = "Initialize the ListView in the given Android view component")
    public void Initialize(AndroidViewComponent arrangement) {
        // Every failure in this method, including a component that is not a ViewGroup, is reported
        // through OnError instead of being thrown to the caller.
        try {
            if (!(arrangement.getView() instanceof ViewGroup)) {
                throw new IllegalArgumentException("The provided component is not a ViewGroup.");
            }

            // The cast is safe at this point because of the instanceof check above.
            ViewGroup viewGroup = (ViewGroup) arrangement.getView();

            // Ensure the ListView is not already added to a parent
            if (listView.getParent() != null) {
                ((ViewGroup) listView.getParent()).removeView(listView);
            }

            // Add ListView to the view group
            viewGroup.addView(listView);

            // Configure divider and scroll bar settings
            listView.setDivider(new ColorDrawable(dividerColor));
            // The divider and scrollbar values stored so far are applied here, once the ListView
            // is in place. Later calls to DividerColor, DividerHeight and Scrollbar apply their
            // values directly.
            listView.setDividerHeight(dividerHeight);
            listView.setVerticalScrollBarEnabled(scrollbar);

            // Set scrollbar color
            ColorDrawable scrollBarColor = new ColorDrawable(scrollbarColor);
            // setVerticalScrollbarThumbDrawable exists from API level 29 (Q). On those versions
            // only the thumb is recolored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listView.setVerticalScrollbarThumbDrawable(scrollBarColor);
            } else {
                // Fallback for earlier versions
                try {
                    // On older versions, reflection reaches View's private scroll cache and
                    // replaces both the thumb and the track drawable with the same ColorDrawable.
                    // A missing field or a null cache throws, and the inner catch reports it
                    // through OnError; Initialize then goes on to install the scroll listener.
                    Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
                    scrollCacheField.setAccessible(true);
                    Object scrollCache = scrollCacheField.get(listView);

                    // The scroll bar object's class is read at run time, so the field lookups
                    // depend on the platform's own field names.
                    Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
                    scrollBarField.setAccessible(true);
                    Object scrollBar = scrollBarField.get(scrollCache);

                    Field verticalThumbField = scrollBar.getClass().getDeclaredField("mVerticalThumb");
                    verticalThumbField.setAccessible(true);
                    verticalThumbField.set(scrollBar, scrollBarColor);

                    Field verticalTrackField = scrollBar.getClass().getDeclaredField("mVerticalTrack");
                    verticalTrackField.setAccessible(true);
                    verticalTrackField.set(scrollBar, scrollBarColor);
                } catch (Exception e) {
                    // Errors from this fallback are reported without stopping Initialize, so the
                    // listener below is still installed.
                    OnError(e.getMessage());
                }
            }

            // Setup scroll listener
            setupScrollListener();
        } catch (Exception e) {
            OnError(e.getMessage());
        }
    }

    @SimpleFunction(description = "Smoothly scroll the ListView to the specified position")
    public void SmoothScrollTo(int index) {
        // The index is 1-based and is checked against the number of titles. Example: with 5
        // titles, index 5 scrolls to position 4, and index 6 raises OnError.
        try {
            if (index < 1 || index > titles.size()) {
                throw new IllegalArgumentException("Invalid position provided for scrolling.");
            }

            if (listView != null) {
                // The scroll is animated, and the list can stop short when a row's height changes
                // during the scroll.
                listView.smoothScrollToPosition(index - 1);
            } else {
                throw new NullPointerException("ListView is null. Make sure it's initialized.");
            }
        } catch (Exception e) {
            OnError(e.getMessage());
        }
    }

    @SimpleFunction(description = "Add an item with its associated image and subitem to the List")
    public void AddItem(String title, String subTitle, String image) {
        // Each call adds one entry to all four lists, which keeps them the same length. Unlike the
        // other edit methods, it raises no OnCheckboxChanged.
        titles.add(title);
        images.add(image);
        subTitles.add(subTitle);
        checkedStatus.add(false);
        // The adapter shares the titles list, so this refresh makes it recount the rows and rebind
        // them.
        adapter.notifyDataSetChanged();
    }

    @SimpleFunction(description = "Remove an item from the List at the given index")
    public void RemoveAt(int index) {
        try {
            // The range is 1 to titles.size(). Example: index 2 removes element 1 from each list,
            // and the rows after it shift down, so a checked row 3 is reported as 2 afterwards.
            if (index < 1 || index > titles.size()) {
                throw new IllegalArgumentException("Invalid index provided for removing item.");
            }
            titles.remove(index - 1);
            images.remove(index - 1);
            subTitles.remove(index - 1);
            checkedStatus.remove(index - 1);
            // The event goes out before the redraw, with the shifted indexes.
            OnCheckboxChanged(GetCheckedItems());
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            OnError(e.getMessage());
        }
    }

    @SimpleFunction(description = "Update an item at the given index in the List")
    public void UpdateAt(int index, String newTitle, String newSubTitle, String newImage) {
        // Replaces the three strings at the 1-based index. An index outside 1 to titles.size() is
        // reported through OnError and changes nothing.
        try {
            if (index < 1 || index > titles.size()) {
                throw new IllegalArgumentException("Invalid index provided for updating item.");
            }
            titles.set(index - 1, newTitle);
            subTitles.set(index - 1, newSubTitle);
            images.set(index - 1, newImage);
            // The updated row always comes back unchecked, whatever its flag was before.
            checkedStatus.set(index - 1, false);
            OnCheckboxChanged(GetCheckedItems());
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            OnError(e.getMessage());
        }
    }

    @SimpleFunction(description = "Clear all items from the List")
    public void ClearList() {
        // Empties the lists in place, so the adapter still holds the same objects.
        // OnCheckboxChanged then reports an empty list.
        titles.clear();
        subTitles.clear();
        images.clear();
        checkedStatus.clear();
        OnCheckboxChanged(GetCheckedItems());
        adapter.notifyDataSetChanged();
    }

    @SimpleFunction(description = "Set the list items with titles, subtitles, and images. Set empty list if not required.")
    public void SetList(YailList itemTitles, YailList itemSubTitles, YailList itemImages) {
        // Builds the new lists on a worker thread and installs them on the main thread. The flag
        // count follows itemTitles, while the subtitle and image lists keep whatever lengths they
        // were given; an empty list stays empty, so rows skip or hide that part.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A Handler bound to the main Looper makes the posted Runnables run on the UI thread, the
        // only thread that may change the adapter and the ListView.
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The new items go into lists of their own, which replace the shown ones on
                    // the main thread, so the adapter never reads lists that change under it.
                    final List<Object> titles = new ArrayList<>();
                    final List<Object> subTitles = new ArrayList<>();
                    final List<Object> images = new ArrayList<>();
                    final List<Boolean> checkedStatus = new ArrayList<>();

                    // Initialize checkedStatus with false for all status values
                    for (int i = 0; i < itemTitles.size(); i++) {
                        checkedStatus.add(false);
                    }

                    // Populate titles
                    if (!itemTitles.isEmpty()) {
                        // A null element becomes "" and any other element becomes its toString, so
                        // every stored value is a String.
                        for (Object obj : itemTitles.toArray()) {
                            titles.add(obj != null ? obj.toString() : "");
                        }
                    }

                    // Populate subtitles
                    if (!itemSubTitles.isEmpty()) {
                        for (Object obj : itemSubTitles.toArray()) {
                            subTitles.add(obj != null ? obj.toString() : "");
                        }
                    }

                    // Populate images
                    if (!itemImages.isEmpty()) {
                        for (Object obj : itemImages.toArray()) {
                            images.add(obj != null ? obj.toString() : "");
                        }
                    }

                    // Reverse the new lists if reversing is enabled
                    if (reverseList) {
                        if (!titles.isEmpty()) {
                            Collections.reverse(titles);
                        }
                        if (!subTitles.isEmpty()) {
                            Collections.reverse(subTitles);
                        }
                        if (!images.isEmpty()) {
                            Collections.reverse(images);
                        }
                        if (!checkedStatus.isEmpty()) {
                            // The flags are reversed together with the items so each flag stays on
                            // its row.
                            Collections.reverse(checkedStatus);
                        }
                        isListReversed = true;
                    }

                    // Switch to the main thread to notify adapter
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // These fields change on the main thread, together with the adapter
                            // below, so code running there never sees new lists next to an old
                            // adapter.
                            ImageListView.this.titles = titles;
                            ImageListView.this.subTitles = subTitles;
                            ImageListView.this.images = images;
                            ImageListView.this.checkedStatus = checkedStatus;
                            // A new adapter is needed to pick up the replaced list references. Its
                            // checkbox visibility must be restored, because the constructor leaves
                            // it false.
                            adapter = new CustomAdapter(context, titles, subTitles, images, checkedStatus);
                            // The adapter is created without this setting, so the component's
                            // stored value is copied onto it.
                            adapter.setCheckboxVisible(checkboxVisible);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });

                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Worker-thread failures are sent to the main thread so that OnError
                            // is dispatched from the UI thread.
                            OnError(e.getMessage());
                        }
                    });
                }
            }
        });
        // shutdown lets the one queued task finish and then ends the worker thread, so each call
        // uses its own thread just once.
        executor.shutdown();
    }

    @SimpleFunction(description = "Filter list items based on the provided search text")
    public void FilterList(String searchText, boolean caseSensitive) {
        // Keeps the rows where searchText occurs in the title, the subtitle or the image string,
        // and shows them through a new adapter while the full lists stay as they are. Without
        // caseSensitive, both sides are lowercased first. Example: "ab" matches the title "Cabin".
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The worker filters copies taken here, as the items may change on the main thread
        // meanwhile.
        final List<Object> allTitles = new ArrayList<>(titles);
        final List<Object> allSubTitles = new ArrayList<>(subTitles);
        final List<Object> allImages = new ArrayList<>(images);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Object> filteredTitles = new ArrayList<>();
                    List<Object> filteredSubTitles = new ArrayList<>();
                    List<Object> filteredImages = new ArrayList<>();
                    List<Integer> filteredIndices = new ArrayList<>();

                    // If filter text is empty, reset to original list
                    if (searchText.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new CustomAdapter(context, titles, subTitles, images, checkedStatus);
                                listView.setAdapter(adapter);
                                adapter.setCheckboxVisible(checkboxVisible);
                                // The event is raised again so the blocks get the current checked
                                // indexes after the view changes.
                                OnCheckboxChanged(GetCheckedItems());
                                adapter.notifyDataSetChanged();
                            }
                        });
                        return;
                    }

                    // Filter items based on the filter text
                    for (int i = 0; i < allTitles.size(); i++) {
                        // The copies are Strings after SetList or AddItem, so toString only reads
                        // each value.
                        String title = allTitles.get(i).toString();
                        // A subtitle or image missing at this index becomes "", so a shorter list
                        // never causes an out-of-range read here.
                        String subTitle = (!allSubTitles.isEmpty() && i < allSubTitles.size()) ? allSubTitles.get(i).toString() : "";
                        String image = (!allImages.isEmpty() && i < allImages.size()) ? allImages.get(i).toString() : "";

                        boolean titleMatches = caseSensitive
                                ? title.contains(searchText)
                                : title.toLowerCase().contains(searchText.toLowerCase());

                        boolean subTitleMatches = caseSensitive
                                ? subTitle.contains(searchText)
                                : subTitle.toLowerCase().contains(searchText.toLowerCase());

                        boolean imageMatches = caseSensitive
                                ? image.contains(searchText)
                                : image.toLowerCase().contains(searchText.toLowerCase());

                        // Add matching items
                        if (titleMatches || (subTitleMatches && !subTitle.isEmpty()) || (imageMatches && !image.isEmpty())) {
                            filteredTitles.add(allTitles.get(i));
                            // Each matching row keeps its own subtitle and image, so the filtered
                            // lists stay aligned with filteredTitles. A list that is empty as a
                            // whole stays empty.
                            if (!allSubTitles.isEmpty()) filteredSubTitles.add(subTitle);
                            if (!allImages.isEmpty()) filteredImages.add(image);
                            // Records the full-list index of each row that is kept. Example:
                            // keeping rows 0 and 3 gives [0, 3].
                            filteredIndices.add(i);
                        }
                    }

                    // The filtered rows' checkboxes read and write the flags of the full list.
                    List<Boolean> filteredCheckedStatus = new AbstractList<Boolean>() {
                        @Override
                        public Boolean get(int index) {
                            // Reads the component's checkedStatus field as it is when called, not
                            // a copy taken at filter time.
                            return checkedStatus.get(filteredIndices.get(index));
                        }

                        @Override
                        public Boolean set(int index, Boolean checked) {
                            return checkedStatus.set(filteredIndices.get(index), checked);
                        }

                        @Override
                        public int size() {
                            // The size follows the number of kept rows, so the adapter asks for
                            // positions 0 to size - 1 only.
                            return filteredIndices.size();
                        }
                    };

                    // Switch to the main thread to update UI
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is built on the main thread from the lists the worker
                            // filled. The worker no longer touches them after posting.
                            adapter = new CustomAdapter(context, filteredTitles, filteredSubTitles, filteredImages, filteredCheckedStatus);
                            listView.setAdapter(adapter);
                            // A new adapter starts with its checkboxes hidden, so the component's
                            // setting is applied after setAdapter.
                            adapter.setCheckboxVisible(checkboxVisible);
                            // GetCheckedItems reads the master checkedStatus, so the reported
                            // indexes refer to the full list.
                            OnCheckboxChanged(GetCheckedItems());
                            adapter.notifyDataSetChanged();
                        }
                    });

                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnError(e.getMessage());
                        }
                    });
                }
            }
        });
        // As in SetList, the single-use executor ends its thread once the filter task has run.
        executor.shutdown();
    }

    @SimpleFunction(description = "Check all checkboxes")
    public void CheckAll() {
        // Sets every flag in the full list, including rows that an active filter hides.
        for (int i = 0; i < checkedStatus.size(); i++) {
            checkedStatus.set(i, true);
        }
        OnCheckboxChanged(GetCheckedItems());
        adapter.notifyDataSetChanged();
    }

    @SimpleFunction(description = "Uncheck all checkboxes")
    public void UncheckAll() {
        // Clears every flag in the full list, including rows hidden by a filter.
        for (int i = 0; i < checkedStatus.size(); i++) {
            checkedStatus.set(i, false);
        }
        OnCheckboxChanged(GetCheckedItems());
        adapter.notifyDataSetChanged();
    }

    @SimpleFunction(description = "Check checkbox at the specified position (1-based index)")
    public void CheckAt(int index) {
        // Example: index 1 becomes position 0. Any position outside the list is ignored without
        // calling OnError, unlike RemoveAt.
        int position = index - 1;
        if (position >= 0 && position < checkedStatus.size()) {
            checkedStatus.set(position, true);
            OnCheckboxChanged(GetCheckedItems());
            adapter.notifyDataSetChanged();
        }
    }

    @SimpleFunction(description = "Uncheck checkbox at the specified position (1-based index)")
    public void UncheckAt(int index) {
        // Same 1-based conversion and silent bounds check as CheckAt.
        int position = index - 1;
        if (position >= 0 && position < checkedStatus.size()) {
            checkedStatus.set(position, false);
            OnCheckboxChanged(GetCheckedItems());
            adapter.notifyDataSetChanged();
        }
    }

    @SimpleFunction(description = "Get the list of checked item indices")
    public YailList GetCheckedItems() {
        // Scans the full flag list and converts each position to 1-based. Example: flags [true,
        // false, true] give [1, 3].
        List<Integer> checkedIndices = new ArrayList<>();
        for (int i = 0; i < checkedStatus.size(); i++) {
            if (checkedStatus.get(i)) {
                checkedIndices.add(i + 1);
            }
        }
        return YailList.makeList(checkedIndices);
    }

    // Designer and Information Properties
    // General Properties

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "false")
    @SimpleProperty(description = "Set to true if you want to reverse the lists.")
    public void ReverseList(boolean reverse) {
        // Reverses the four lists in place only when the requested order differs from
        // isListReversed, so repeated calls with the same value do nothing. Because the lists are
        // reversed in place, the adapter keeps its references and a refresh is enough.
        this.reverseList = reverse;

        boolean itemsReversed = false;

        // If the reverse property is enabled
        if (reverse) {
            // The list is already reversed, so the method returns without raising an event or
            // refreshing.
            if (isListReversed) {
                return; // Already reversed, do nothing
            }

            if (!titles.isEmpty()) {
                Collections.reverse(titles);
            }
            if (!subTitles.isEmpty()) {
                Collections.reverse(subTitles);
            }
            if (!images.isEmpty()) {
                Collections.reverse(images);
            }
            if (!checkedStatus.isEmpty()) {
                // Flags are reversed with the items so each stays on its row. Example: checked row
                // 1 of [A, B, C] becomes checked row 3 of [C, B, A].
                Collections.reverse(checkedStatus);
            }
            itemsReversed = true;

        } else { // If the reverse property is disabled
            // The list is already in its original order, so the method returns without raising an
            // event or refreshing.
            if (!isListReversed) {
                return; // Already in original order, do nothing
            }

            if (!titles.isEmpty()) {
                Collections.reverse(titles);
            }
            if (!subTitles.isEmpty()) {
                Collections.reverse(subTitles);
            }
            if (!images.isEmpty()) {
                Collections.reverse(images);
            }
            if (!checkedStatus.isEmpty()) {
                Collections.reverse(checkedStatus);
            }
            itemsReversed = false;
        }

        // Records the order now on screen. Example: true then false turns [A, B, C] into [C, B, A]
        // and back, ending with the flag false.
        isListReversed = itemsReversed;

        // Checked indexes change when the order flips, so the new ones are reported before the
        // redraw.
        OnCheckboxChanged(GetCheckedItems());
        adapter.notifyDataSetChanged();
    }


    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "true")
    @SimpleProperty(description = "Enable or disable the touch feedback for the ListView")
    public void TouchFeedback(boolean enable) {
        // newView reads this flag when it creates a row view and then adds a ripple foreground.
        this.touchFeedback = enable;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR, defaultValue = "&HFF808080")
    @SimpleProperty(description = "Set the touch feedback color for the ListView.")
    public void TouchFeedbackColor(int color) {
        // Used as the ripple color by newView when touch feedback is on.
        this.touchFeedbackColor = color;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR, defaultValue = "&HFFFFFFFF")
    @SimpleProperty(description = "Set the color for the divider")
    public void DividerColor(int color) {
        // Applied to the ListView at once and stored so that Initialize sets the same divider
        // again.
        this.dividerColor = color;
        listView.setDivider(new ColorDrawable(color));
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER, defaultValue = "1")
    @SimpleProperty(description = "Set the height for the divider")
    public void DividerHeight(int height) {
        // Applied to the ListView at once and stored so that Initialize sets it again. The value
        // is in pixels.
        this.dividerHeight = height;
        listView.setDividerHeight(height);
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR, defaultValue = "&HFFFFFFFF")
    @SimpleProperty(description = "Set the background color for the ListView.")
    public void BackgroundColor(int color) {
        // Colors each row's GradientDrawable in newView, not the ListView itself.
        this.backgroundColor = color;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER, defaultValue = "0")
    @SimpleProperty(description = "Set the corner radius of list view.")
    public void CornerRadius(int radius) {
        // Corner radius in pixels for each row's GradientDrawable, set in newView.
        this.cornerRadius = radius;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER, defaultValue = "0")
    @SimpleProperty(description = "Set the elevation (shadow effect) of list view.")
    public void Elevation(int value) {
        // Passed to setElevation on each row view in newView.
        this.elevation = value;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING, defaultValue = "10,10,10,10")
    @SimpleProperty(description = "Set the paddings for the list items (left, top, right, bottom)")
    public void ListPaddings(String paddings) {
        // Example: "10, 5,10,0" trims to [10, 5, 10, 0]. String.split drops trailing empty parts,
        // so "1,2,3," has 3 parts and is rejected. These errors are thrown to the caller and do
        // not go through OnError.
        String[] parts = paddings.split(",");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid number of padding values. Expected format: left,top,right,bottom");
        }
        List<Integer> paddingList = new ArrayList<>();
        for (String part : parts) {
            try {
                paddingList.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // A non-integer part such as "a" or "" is reported with its own message.
                throw new IllegalArgumentException("Invalid padding value. All values must be integers.");
            }
        }
        this.listPaddings = paddingList;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = "choices", defaultValue = "left", editorArgs = {"left", "right"})
    @SimpleProperty(description = "Set the alignment of the image (left or right)")
    public void ImageSide(String side) {
        // newView reads this when it aligns the image and the text column.
        this.imageSide = side;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER, defaultValue = "120")
    @SimpleProperty(description = "Set the size of the image")
    public void ImageSize(int size) {
        // Width and height of the square image in pixels. 0 makes newView use wrap content
        // instead.
        this.imageSize = size;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING, defaultValue = "20,20,20,20")
    @SimpleProperty(description = "Set the paddings for the image (left, top, right, bottom)")
    public void ImagePaddings(String paddings) {
        // Same parsing and rejection rules as ListPaddings. The values become the image's margins,
        // not padding.
        String[] parts = paddings.split(",");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid number of padding values. Expected format: left,top,right,bottom");
        }
        List<Integer> paddingList = new ArrayList<>();
        for (String part : parts) {
            try {
                paddingList.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid padding value. All values must be integers.");
            }
        }
        this.imagePaddings = paddingList;
        adapter.notifyDataSetChanged();
    }

    // Title Properties

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER, defaultValue = "1")
    @SimpleProperty(description = "Set the elevation (shadow effect) of list view.")
    public void TitleMaxLines(int value) {
        // Passed to setMaxLines on the title in getView.
        this.titleMaxLines = value;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING, defaultValue = "10,10,10,5")
    @SimpleProperty(description = "Set the paddings for the title text view (left, top, right, bottom)")
    public void TitlePaddings(String paddings) {
        // Same parsing rules as ListPaddings. getView applies the values as padding on the title
        // TextView.
        String[] parts = paddings.split(",");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid number of padding values. Expected format: left,top,right,bottom");
        }
        List<Integer> paddingList = new ArrayList<>();
        for (String part : parts) {
            try {
                paddingList.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid padding value. All values must be integers.");
            }
        }
        this.titlePaddings = paddingList;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "false")
    @SimpleProperty(description = "Enable HTML formatting for the title text view")
    public void TitleHTML(boolean enabled) {
        // When enabled, getView parses the title with HtmlCompat in legacy mode instead of showing
        // it as plain text.
        this.titleHTML = enabled;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER, defaultValue = "16")
    @SimpleProperty(description = "Set the font size for the title text")
    public void TitleFontSize(int size) {
        // TextView.setTextSize(float) reads the value in sp, so this is a scaled size, not pixels.
        this.titleFontSize = size;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR, defaultValue = "&HFF000000")
    @SimpleProperty(description = "Set the text color for the title text")
    public void TitleColor(int color) {
        this.titleColor = color;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "false")
    @SimpleProperty(description = "Set whether the title text should be bold")
    public void TitleBold(boolean bold) {
        // getView chooses bold or normal style from this flag each time it binds a row.
        this.titleBold = bold;
        adapter.notifyDataSetChanged();
    }

    // Sub Title Properties

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "true")
    @SimpleProperty(description = "Enable or disable the visibility of Sub title.")
    public void SubTitleVisible(boolean enable) {
        // Takes effect only when the subtitle list has entries. With an empty list the subtitle
        // view keeps the GONE state that newView gives it.
        this.subtitleVisible = enable;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER, defaultValue = "3")
    @SimpleProperty(description = "Set the elevation (shadow effect) of list view.")
    public void SubtitleMaxLines(int value) {
        // Passed to setMaxLines on the subtitle in getView.
        this.subtitleMaxLines = value;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING, defaultValue = "10,5,10,10")
    @SimpleProperty(description = "Set the paddings for the subtitle text view (left, top, right, bottom)")
    public void SubtitlePaddings(String paddings) {
        // Same parsing rules as ListPaddings, applied as padding on the subtitle TextView.
        String[] parts = paddings.split(",");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid number of padding values. Expected format: left,top,right,bottom");
        }
        List<Integer> paddingList = new ArrayList<>();
        for (String part : parts) {
            try {
                paddingList.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid padding value. All values must be integers.");
            }
        }
        this.subtitlePaddings = paddingList;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "false")
    @SimpleProperty(description = "Enable HTML formatting for the subtitle text view")
    public void SubtitleHTML(boolean enabled) {
        // When enabled, getView parses subtitles with HtmlCompat in legacy mode.
        this.subtitleHTML = enabled;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_INTEGER, defaultValue = "14")
    @SimpleProperty(description = "Set the font size for the subtitle text")
    public void SubtitleFontSize(int size) {
        // Read in sp by setTextSize(float) in getView.
        this.subtitleFontSize = size;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR, defaultValue = "&HFF808080")
    @SimpleProperty(description = "Set the text color for the subtitle text")
    public void SubtitleColor(int color) {
        // Applied with setTextColor on the subtitle in getView.
        this.subtitleColor = color;
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "false")
    @SimpleProperty(description = "Set whether the subtitle text should be bold")
    public void SubtitleBold(boolean bold) {
        // getView chooses bold or normal style for the subtitle from this flag.
        this.subtitleBold = bold;
        adapter.notifyDataSetChanged();
    }

    // Scrollbar properties
    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "false")
    @SimpleProperty(description = "Enable or disable the scrollbar for the ListView")
    public void Scrollbar(boolean enable) {
        // Applied to the ListView at once and stored so that Initialize sets it again.
        this.scrollbar = enable;
        listView.setVerticalScrollBarEnabled(enable);
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR, defaultValue = "&HFF808080")
    @SimpleProperty(description = "Set the color for the ListView scrollbar")
    public void ScrollbarColor(int color) {
        // Stored only. Initialize builds the scrollbar drawable from this value when it runs.
        this.scrollbarColor = color;
        adapter.notifyDataSetChanged();
    }


    // Checkbox properties

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN, defaultValue = "False")
    @SimpleProperty(description = "Toggle checkbox visibility in the list items.")
    public void CheckboxVisible(boolean enable) {
        // Stored on the component so SetList and FilterList can pass it to the adapters they
        // create, and passed to the current adapter now.
        this.checkboxVisible = enable;
        adapter.setCheckboxVisible(enable);
        adapter.notifyDataSetChanged();
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_COLOR, defaultValue = "&HFF000000")
    @SimpleProperty(description = "Set the color of the checkboxes.")
    public void CheckboxColor(int color) {
        // getView sets the checkbox tint from this on every bind.
        this.checkboxColor = color;
        adapter.notifyDataSetChanged();
    }

    // Typeface

    @DesignerProperty(
            defaultValue = "",
            editorType = PropertyTypeConstants.PROPERTY_TYPE_ASSET)
    @SimpleProperty(description = "Sets the typeface for the custom list picker dialog text.")
    public void FontTypeface(String assetName) {
        // Typeface.createFromAsset throws a RuntimeException when the asset is missing or
        // unreadable, and the catch below falls back to the default. No refresh is called here, so
        // the typeface shows on rows bound after this.
        AssetManager assets = context.getAssets();
        try {
            customTypeface = Typeface.createFromAsset(assets, assetName);
        } catch (RuntimeException e) {
            // Fall back to the default typeface if the font asset can't be loaded.
            customTypeface = Typeface.DEFAULT;
        }
    }


    // Information Properties
    @SimpleProperty(description = "Get the selected title after picking a list item")
    public String SelectedTitle() {
        // Set by the row click and long-click listeners. Empty until the first pick.
        return selectedTitle;
    }

    @SimpleProperty(description = "Get the selected subtitle after picking a list item")
    public String SelectedSubTitle() {
        return selectedSubTitle;
    }

    @SimpleProperty(description = "Get the selected image after picking a list item")
    public String SelectedImage() {
        return selectedImage;
    }

    @SimpleProperty(description = "Get the selected index after picking a list item")
    public int SelectedIndex() {
        // Position in the list shown at the time of the pick, 1-based. 0 before any pick.
        return selectedIndex;
    }

    @SimpleProperty(description = "Get the items in the ListView.")
    public Object GetTitles() {
        // Returns the full title list even while a filter shows fewer rows.
        return YailList.makeList(titles.toArray());
    }

    @SimpleProperty(description = "Get the items in the ListView.")
    public Object GetSubTitles() {
        // Returns the full subtitle list, which may be empty when subtitles were left out.
        return YailList.makeList(subTitles.toArray());
    }

    @SimpleProperty(description = "Get the image file paths in the ListView.")
    public Object GetImages() {
        // Returns the full image list in the same order as the titles.
        return YailList.makeList(images.toArray());
    }

    /**
     * A non-static inner class, so it reads the component's style fields on every bind and the
     * style setters need only call notifyDataSetChanged. It keeps its own references to the lists
     * it was given, which are either the component's own lists or filtered ones.
     */
    private class CustomAdapter extends ArrayAdapter<Object> {
        private List<Object> titles, images, subTitles;
        private List<Boolean> checkedStatus;
        private boolean checkboxVisible;
        private Context context;

        public CustomAdapter(Context context, List<Object> titles, List<Object> subtitles, List<Object> images, List<Boolean> checkedStatus) {
            // Passing titles to ArrayAdapter makes getCount and getItem follow that list. The
            // resource id 0 is never used, because getView is overridden.
            super(context, 0, titles);
            this.context = context;
            this.titles = titles;
            this.images = images;
            this.subTitles = subtitles;
            this.checkedStatus = checkedStatus;
            this.checkboxVisible = checkboxVisible;

            // Ensure that checkedStatus contains elements for all items in the list
            if (checkedStatus.size() != titles.size()) {
                int diff = titles.size() - checkedStatus.size();
                for (int i = 0; i < diff; i++) {
                    checkedStatus.add(false);
                }
            }
        }

        /**
         * Builds one row: a RelativeLayout holding the image, a vertical text column and a
         * checkbox at the end. It tags the image, title, subtitle and checkbox with ids 1 to 4,
         * which getView uses to find them again. Style values are read here only when a row view
         * is created.
         */
        private View newView(ViewGroup parent) {
            // Create the main RelativeLayout
            RelativeLayout relativeLayout = new RelativeLayout(context);

            // Create a GradientDrawable for rounded corners with background color
            GradientDrawable gradientDrawable = new GradientDrawable();
            // A rectangle drawable lets the background color and the corner radius be set
            // together.
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius(cornerRadius);

            // Set background and elevation for the RelativeLayout
            relativeLayout.setBackground(gradientDrawable);
            relativeLayout.setElevation(elevation);

            // Set paddings for the RelativeLayout
            relativeLayout.setPadding(listPaddings.get(0), listPaddings.get(1), listPaddings.get(2), listPaddings.get(3));

            //Sets touch feedback for the List View
            if (touchFeedback) {
                // With no content or mask, the ripple fills the row bounds and is drawn over the
                // row as its foreground when the row is pressed.
                ColorStateList colorStateList = ColorStateList.valueOf(touchFeedbackColor);
                RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, null, null);
                relativeLayout.setForeground(rippleDrawable);
            }

            // The row fills the list's width and takes the height of its tallest child.
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            relativeLayout.setLayoutParams(relativeLayoutParams);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // Create and configure the ImageView
            ImageView imageView = new ImageView(context);


            // The image is a square imageSize pixels wide, placed vertically in the middle of the
            // row.
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
            imageViewParams.setMargins(imagePaddings.get(0), imagePaddings.get(1), imagePaddings.get(2), imagePaddings.get(3));
            imageViewParams.addRule(RelativeLayout.CENTER_VERTICAL);


            imageView.setLayoutParams(imageViewParams);
            // Fixed ids only need to be unique within a row, because getView looks them up from
            // each row view.
            imageView.setId(1);
            // A size of 0 switches both sides to wrap content, so the image shows at its own size.
            if (imageSize == 0) {
                imageViewParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                imageViewParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }

            imageView.setLayoutParams(imageViewParams);

            // The image is placed at the start or the end of the row, and the text column is
            // placed next to it below.
            if (imageSide.equals("left")) {
                imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            } else if (imageSide.equals("right")) {
                imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            }

            relativeLayout.addView(imageView);

            // Create and configure the LinearLayout
            LinearLayout linearLayout = new LinearLayout(context);

            // These params are placeholders; linearParams replaces them before the column is
            // added.
            linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            ));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            // setGravity replaces the whole gravity value, so the column ends up with LEFT
            // gravity.
            linearLayout.setGravity(Gravity.LEFT);

            // Create and add the title TextView
            TextView titleTextView = new TextView(context);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            titleTextView.setLayoutParams(titleParams);
            titleTextView.setId(2);
            linearLayout.addView(titleTextView);

            // Create and add the subtitle TextView
            TextView subTitleTextView = new TextView(context);
            LinearLayout.LayoutParams subTitleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            subTitleTextView.setLayoutParams(subTitleParams);
            subTitleTextView.setId(3);
            // The subtitle starts hidden. getView shows it only when subtitles exist and
            // SubTitleVisible is on.
            subTitleTextView.setVisibility(View.GONE);
            linearLayout.addView(subTitleTextView);

            // Add LinearLayout to the RelativeLayout
            RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            // The text column starts after the image or ends before it, depending on the image
            // side. It uses the image's id 1.
            if (imageSide.equals("left")) {
                linearParams.addRule(RelativeLayout.END_OF, imageView.getId());
            } else if (imageSide.equals("right")) {
                linearParams.addRule(RelativeLayout.START_OF, imageView.getId());
            }

            linearParams.addRule(RelativeLayout.CENTER_VERTICAL);
            linearLayout.setLayoutParams(linearParams);

            relativeLayout.addView(linearLayout);


            // Every row gets a checkbox at the end. getView shows or hides it on each bind.
            CheckBox checkBox = new CheckBox(context);
            RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            checkBoxParams.addRule(RelativeLayout.CENTER_VERTICAL);

            checkBox.setLayoutParams(checkBoxParams);
            checkBox.setId(4);
            // The tint is set here for new rows and again in getView for rows that are reused.
            CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(checkboxColor));
            relativeLayout.addView(checkBox);

            return relativeLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binds the row at position, reusing convertView when the ListView offers one so that
            // newView runs only for new rows.
            View view = convertView;

            if (view == null) {
                view = newView(parent);
            }

            // Ids 1 to 4 are the ones newView gave the image, title, subtitle and checkbox.
            ImageView imageView = view.findViewById(1);
            TextView titleTextView = view.findViewById(2);
            TextView subTitleTextView = view.findViewById(3);
            CheckBox checkBox = view.findViewById(4);

            // An empty image list hides the image in every row.
            if (images.isEmpty()) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
            }

            if (!images.isEmpty()) {
                // toString is used because the lists are typed as Object.
                final String imagePath = images.get(position).toString();
                // The ImageView's tag names the image it is to show. A recycled view drops the
                // image of its earlier row.
                if (!imagePath.equals(imageView.getTag())) imageView.setImageDrawable(null);
                imageView.setTag(imagePath);

                // A new single-thread executor is made for each bind, and it is shut down once its
                // one task is queued. The loaded bitmap is posted back to the captured imageView,
                // which takes it only if it has not been bound to another image since.
                ExecutorService executorService = Executors.newSingleThreadExecutor();

                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap finalBitmap;

                            // Three sources, chosen by prefix: an http or https URL is fetched
                            // with HttpURLConnection, a path starting with "/storage" is decoded
                            // from a file, and anything else is opened as an asset name. Example:
                            // "cat.png" is read from the app's assets.
                            if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                                // Load image from URL
                                URL url = new URL(imagePath);
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                // BitmapFactory returns null for data it cannot decode.
                                // setImageBitmap(null) below then leaves the image empty.
                                finalBitmap = BitmapFactory.decodeStream(input);
                                input.close();
                                connection.disconnect();
                            } else if (imagePath.startsWith("/storage")) {
                                // Load image from local storage
                                finalBitmap = BitmapFactory.decodeFile(imagePath);
                            } else {
                                // Load image from assets
                                AssetManager assetManager = context.getAssets();
                                InputStream assetInput = assetManager.open(imagePath); // imagePath should be the asset file name
                                finalBitmap = BitmapFactory.decodeStream(assetInput);
                                assetInput.close();
                            }

                            // Update the ImageView on the UI thread
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The view's tag may have changed while the bitmap loaded, and
                                    // then this bitmap belongs to a row the view no longer shows.
                                    if (imagePath.equals(imageView.getTag())) {
                                        imageView.setImageBitmap(finalBitmap);
                                    }
                                }
                            });

                        } catch (IOException e) {
                            // An IOException from the network, the file or the asset is only
                            // printed, and the image stays empty.
                            e.printStackTrace();
                        }
                    }
                });

                executorService.shutdown();
            }

            // With an empty title list, the title view is left as it was set before.
            if (!titles.isEmpty()) {
                // Set title
                titleTextView.setText(titles.get(position).toString());
                titleTextView.setTextSize(titleFontSize);
                titleTextView.setTextColor(titleColor);
                titleTextView.setMaxLines(titleMaxLines);

                // this allows for bolding of text
                if (titleBold) {
                    // setTypeface with a null family applies bold or normal to the default font.
                    // The custom typeface set below replaces this typeface.
                    titleTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    titleTextView.setTypeface(null, Typeface.NORMAL);
                }

                // In HTML mode the text is parsed and shown as styled text. Otherwise the raw
                // string is set.
                if (titleHTML) {

                    @SuppressWarnings("deprecation")
                    Spanned spanned = HtmlCompat.fromHtml(titles.get(position).toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
                    titleTextView.setText(spanned);
                } else {
                    titleTextView.setText(titles.get(position).toString());
                }
                titleTextView.setGravity(Gravity.LEFT);
                // Padding is set on every bind, so changed title padding reaches reused rows as
                // well.
                titleTextView.setPadding(titlePaddings.get(0), titlePaddings.get(1), titlePaddings.get(2), titlePaddings.get(3));
                if (customTypeface != null) {
                    titleTextView.setTypeface(customTypeface);
                }
            }
            // With an empty subtitle list, the subtitle view keeps the GONE state from newView.
            if (!subTitles.isEmpty()) {
                // Set subtitle
                subTitleTextView.setText(subTitles.get(position).toString());
                subTitleTextView.setTextSize(subtitleFontSize);
                subTitleTextView.setTextColor(subtitleColor);
                subTitleTextView.setMaxLines(subtitleMaxLines);

                // Bold subtitle text
                if (subtitleBold) {
                    subTitleTextView.setTypeface(null, Typeface.BOLD);
                } else {
                    subTitleTextView.setTypeface(null, Typeface.NORMAL);
                }
                if (subtitleHTML) {
                    @SuppressWarnings("deprecation")
                    Spanned spanned = HtmlCompat.fromHtml(subTitles.get(position).toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
                    subTitleTextView.setText(spanned);
                } else {
                    subTitleTextView.setText(subTitles.get(position).toString());
                }
                subTitleTextView.setGravity(Gravity.LEFT);
                subTitleTextView.setPadding(subtitlePaddings.get(0), subtitlePaddings.get(1), subtitlePaddings.get(2), subtitlePaddings.get(3));
                subTitleTextView.setVisibility(View.VISIBLE);
                // The final visibility follows SubTitleVisible, which can hide the subtitle after
                // the line above showed it.
                if (subtitleVisible) {
                    subTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    subTitleTextView.setVisibility(View.GONE);
                }
                if (customTypeface != null) {
                    subTitleTextView.setTypeface(customTypeface);
                }
            }
            // The listener is removed before setChecked, so that setting the box for this position
            // does not fire the previous bind's listener. That listener would write into the old
            // row's flag and raise OnCheckboxChanged.
            checkBox.setOnCheckedChangeListener(null);
            // Reads this adapter's flag list, which is the filtered view over the full flags while
            // a filter is active.
            checkBox.setChecked(checkedStatus.get(position));
            CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(checkboxColor));
            // Visibility comes from this adapter's own flag, which starts false until
            // setCheckboxVisible is called.
            checkBox.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // position is captured from this bind. After FilterList, this adapter's
                    // checkedStatus writes through to the row's flag in the master list.
                    checkedStatus.set(position, isChecked);
                    OnCheckboxChanged(GetCheckedItems());
                }
            });

            // The tag holds the row's 1-based position, so the listeners below read the position
            // from the view at click time.
            view.setTag(position + 1);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: a tag of 3 gives pos 2. Because titles is this adapter's list, the
                    // picked values come from the filtered list while a filter is active.
                    int pos = (int) v.getTag() - 1;
                    selectedTitle = titles.isEmpty() ? "" : titles.get(pos).toString();
                    selectedSubTitle = subTitles.isEmpty() ? "" : subTitles.get(pos).toString();
                    selectedImage = images.isEmpty() ? "" : images.get(pos).toString();
                    // Stored 1-based to match the other block methods.
                    selectedIndex = pos + 1;
                    AfterPicking(selectedTitle, selectedSubTitle, selectedImage, selectedIndex);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                // The long click reads the position the same way as the click listener and fills
                // the same selection fields.
                public boolean onLongClick(View v) {
                    int pos = (int) v.getTag() - 1;
                    selectedTitle = titles.isEmpty() ? "" : titles.get(pos).toString();
                    selectedSubTitle = subTitles.isEmpty() ? "" : subTitles.get(pos).toString();
                    selectedImage = images.isEmpty() ? "" : images.get(pos).toString();
                    selectedIndex = pos + 1;
                    LongClick(selectedTitle, selectedSubTitle, selectedImage, selectedIndex);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire for it.
                    return true;
                }
            });

            return view;
        }


        /**
         * The setting applies to this adapter only. The component copies its own checkboxVisible
         * into each new adapter it creates.
         */
        public void setCheckboxVisible(boolean visible) {
            this.checkboxVisible = visible;
            // Redraws at once, so checkboxes appear or disappear without waiting for the caller's
            // next refresh.
            notifyDataSetChanged();
        }
    }
}
