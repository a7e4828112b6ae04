/*
 * Section list adapter whose header rows may contain a button with id btn_section. Tapping that
 * button calls the registered OnButtonTapListener with this adapter and the header's position in
 * the whole list. Item rows are delegated to each section's own adapter.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.caldanix.fieldservice.R;

public class SeparatedButtonListAdapter extends SeparatedListAdapter
{
	private OnButtonTapListener mListner;

	public void setOnButtonTapListner(OnButtonTapListener listner)
	{
		mListner = listner;
	}

	public SeparatedButtonListAdapter(Context context, int iHeaderLayoutID, int iItemLayoutID)
	{
		super(context, iHeaderLayoutID, iItemLayoutID);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		String sSection;
		Adapter adapter;
		int size;

		int iPos = position;
		int iSection = 0;
		for(Object obj : this.sections.keySet())
		{
			sSection = (String) obj;
			adapter = this.sections.get(sSection);
			// Each section takes its item count plus one header row. Example: sections of 2 and 3
			// items put headers at 0 and 3, and position 4 is item 0 of the second section.
			size = adapter.getCount() + 1;
			// check if position inside this section
			if(iPos == 0)
			{
				View view = this.headers.getView(iSection, convertView, parent);
				view.setTag("Header");
				view.setFocusable(false);
				View btn = view.findViewById(R.id.btn_section);
				if(btn != null)
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(mListner != null)
								mListner.onTap(SeparatedButtonListAdapter.this, position);
						}
					});
				return view;
			}
			if(iPos < size)
				return adapter.getView(iPos - 1, convertView, parent);

			// otherwise jump into next section
			iPos -= size;
			iSection++;
		}
		return null;
	}

	public interface OnButtonTapListener
	{
		void onTap(SeparatedButtonListAdapter adapter, int position);
	}

}
