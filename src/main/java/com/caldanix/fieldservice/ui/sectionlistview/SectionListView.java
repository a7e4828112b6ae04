package com.caldanix.fieldservice.ui.sectionlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Flat list of rows grouped into sections; the section header rows are rows of its adapter. Long
 * presses report an AdapterView.AdapterContextMenuInfo whose id is the row's item id, as for any
 * ListView, so a screen can treat it like its other person lists.
 */
public class SectionListView extends ListView {

    public SectionListView(Context context) {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
