/*
 * Checkbox preference whose title can wrap over several lines instead of being cut to one, while
 * keeping the standard constructors and binding.
 */
package com.Jalteria.djkupandangkelipbintangygjauhdisana;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder){
        // The superclass binds the view first, so the single-line setting here overrides what its
        // binding set.
        super.onBindViewHolder(holder);
        final TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        // The title view is looked up by the platform id and may be absent in a custom layout, in
        // which case nothing changes.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
