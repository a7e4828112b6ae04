/*
 * Shows several child adapters as sections, each one a header row followed by that adapter's rows.
 * The sections are kept in insertion order in a LinkedHashMap keyed by title, and the headers
 * adapter holds the same titles in the same order, so a section's index is also its header's
 * index. Every position method walks the sections and subtracts each child's count plus one for
 * its header. A list of header objects can be filled alongside the sections when the
 * three-argument addSection is used.
 */
package com.caldanix.fieldservice.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * List adapter that shows several adapters as sections, each preceded by a header row
 */
@SuppressWarnings({"WeakerAccess", "MismatchedReadAndWriteOfArray"})
public class SeparatedListAdapter extends BaseAdapter {

    // A title that is already present replaces that section's adapter and keeps its place, while
    // headers still gains another entry.
    public final Map<String, Adapter> sections = new LinkedHashMap<>();
    public final ArrayAdapter<String> headers;
    // Filled only by the three-argument addSection; getHeaderItem indexes it by section number, so
    // it expects every section to have been added that way.
    public final ArrayList<Object> objects;
    // Set to false in both constructors and changed nowhere here, so header rows report as
    // disabled.
    private boolean mbEnableClick;

    // With only a layout ID, ArrayAdapter expects the whole layout to be a TextView.
    public SeparatedListAdapter(Context context, int headerLayoutId) {
        headers = new ArrayAdapter<>(context, headerLayoutId);
        objects = new ArrayList<>();
        mbEnableClick = false;
    }

    // headerTextViewId names the TextView inside the header layout that shows the title.
    public SeparatedListAdapter(Context context, int headerLayoutId, int headerTextViewId) {
        headers = new ArrayAdapter<>(context, headerLayoutId, headerTextViewId);
        objects = new ArrayList<>();
        mbEnableClick = false;
    }


    public void addSection(String section, Adapter adapter) {
        this.headers.add(section);
        this.sections.put(section, adapter);
    }

    public void addSection(String section, Adapter adapter, Object headerItem) {
        this.headers.add(section);
        this.sections.put(section, adapter);
        this.objects.add(headerItem);
    }

    // Example: with sections A (2 rows) and B (3 rows), position 0 is the title "A", 1 and 2 are
    // A's rows 0 and 1, 3 is "B", and position 5 becomes 5 - 3 = 2, which is B's row 1.
    @Override
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Index in this section.
            if (position == 0)
                return section;

            // It's within section.
            if (position < size) {
                return adapter.getItem(position - 1);
            }

            // Otherwise jump into next section.
            position -= size;
        }

        return null;
    }

    // Returns an object only for header positions. With the example sizes, position 3 gives
    // objects[1]; position 4 goes negative after the subtraction, never reaches 0, and ends with
    // null.
    public Object getHeaderItem(int position) {

        int section = 0;
        for (Object sect : this.sections.keySet()) {
            Adapter adapter = sections.get(sect);
            int size = adapter.getCount() + 1;

            // Index in this section.
            if (position == 0)
                return objects.get(section);

            section++;

            position -= size;

        }

        return null;
    }

    // With the example sizes the count is (2 + 1) + (3 + 1) = 7.
    @Override
    public int getCount() {
        // Total together all sections, plus one for each section header.
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    // One type for headers plus the type count of every child adapter.
    @Override
    public int getViewTypeCount() {
        int total = 1;

        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();

        return total;
    }

    // Headers are type 0 and child types start at 1. Example: if A has 1 type and B has 2, A's
    // rows get type 1 and B's rows get type 2 or 3.
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Inside this section.
            if (position == 0)
                return 0;

            if (position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            // Otherwise jump into next section.
            position -= size;
            type += adapter.getViewTypeCount();
        }

        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Inside this section.
            if (position == 0)
                return mbEnableClick;

            if (position < size) {
                // Each child adapter must be a BaseAdapter; any other Adapter causes a
                // ClassCastException here.
                return ((BaseAdapter) adapter).isEnabled(position - 1);
            }

            // Otherwise jump into next section.
            position -= size;
        }

        return true;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {

        // BaseAdapter's version returns getView, so drop-down rows look the same as list rows.
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;

        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) {

                // Headers have type 0, so ListView passes only a header view as convertView here;
                // sectionnum selects the title from headers.
                View header = this.headers.getView(sectionnum, convertView, parent);
                header.setTag("Header");
                header.setFocusable(false);
                return header;
            }

            if (position < size) {

                position--;
                return adapter.getView(position, convertView, parent);
            }

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Header rows and positions past the end both return -1; other rows return the child
        // adapter's own ID.
        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            // Inside this section.
            if (position == 0)
                return -1;

            if (position < size) {

                position--;
                return adapter.getItemId(position);
            }

            // Otherwise jump into next section.
            position -= size;
        }

        return -1;
    }

    // Counts the distinct titles, which is the number of header rows shown only when no title was
    // added twice.
    public int getNumSections() {
        return this.sections.size();
    }

}
