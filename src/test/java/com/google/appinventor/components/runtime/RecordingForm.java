package com.google.appinventor.components.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A screen for the tests that records the events its components dispatch. */
public class RecordingForm extends Form {
    public final List<String> events = new ArrayList<>();
    public final Map<String, Object[]> lastArgs = new HashMap<>();

    @Override
    public void dispatchEvent(Component component, String eventName, Object... args) {
        events.add(eventName);
        lastArgs.put(eventName, args);
    }
}
