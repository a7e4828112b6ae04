/*
 * Adds a tap target to section headers: when a header layout contains a view with id headerButton,
 * tapping it reports the adapter and the header's position in the full list to an optional
 * listener. Mapping positions to headers and rows works as in the parent's getView.
 */
package com.caldanix.fieldservice.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.caldanix.fieldservice.R;

public class SeparatedButtonListAdapter extends SeparatedListAdapter {

    public interface OnButtonTapListener {
        void onTap(SeparatedButtonListAdapter adapter, int position);
    }

    /**
     * Optional; while it is null, taps on header buttons are ignored.
     */
    private SeparatedButtonListAdapter.OnButtonTapListener mListner;

    public SeparatedButtonListAdapter(Context context, int headerLayoutId, int headerTextViewId) {
        super(context, headerLayoutId, headerTextViewId);
    }

    public void setOnButtonTapListner(SeparatedButtonListAdapter.OnButtonTapListener aListner) {
        mListner = aListner;
    }

    /**
     * pos stays fixed so the click listener can capture it, while position is the working copy
     * that is reduced section by section.
     */
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        int position = pos;
        int sectionnum = 0;

        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) {

                View header = this.headers.getView(sectionnum, convertView, parent);
                header.setTag("Header");
                header.setFocusable(false);

                View buttonView = header.findViewById(R.id.headerButton);

                if (buttonView != null) {
                    // The listener is set again on every bind, so a recycled header reports its
                    // current position; mListner is read at tap time, so setting it later also
                    // covers headers already on screen.
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (mListner != null) {
                                mListner.onTap(SeparatedButtonListAdapter.this, pos);
                            }

                        }
                    });

                }
                return header;
            }

            // Row r of a section sits at position r + 1 within that section, because the header
            // takes slot 0.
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
}
