package com.midavel.android.helpers;

import android.widget.BaseAdapter;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * The live table adapters by table id; whoever creates a table adapter puts it here.
 */
@Singleton
public class AdapterHelper {
    /**
     * A plain map returned as it is. Callers add and remove entries through getAdapters directly.
     */
    private final Map<String, BaseAdapter> adapters = new HashMap<String, BaseAdapter>();

    public Map<String, BaseAdapter> getAdapters() {
        return adapters;
    }
}
