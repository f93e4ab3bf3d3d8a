/*
 * A checkbox preference whose title may wrap over several lines instead of being cut to one. Its
 * four constructors pass their arguments straight to the base class.
 */
package com.caldedex.lagukeroncong;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
				extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
						int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// The title is found by the platform title id after the base class has bound the view. If
		// the layout has no such view, nothing changes.
		TextView textView = (TextView)holder.findViewById(android.R.id.title);

		if (textView != null) {
			textView.setSingleLine(false);
		}
	}
}
