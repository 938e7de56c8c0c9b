/*
 * Styles each preference category header as white 16sp text with padding on a red background, then
 * adds a leading icon picked by the exact title text. The context is kept from construction
 * because onBindView needs it for the color lookup and the version string.
 */
package com.lorvotra.smartdna6.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorvotra.smartdna6.R;

public class MyPreferenceCategory extends PreferenceCategory {
	private Context context;

	public MyPreferenceCategory(Context context) {
		super(context);
		this.context = context;
	}

	public MyPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView titleView = view.findViewById(android.R.id.title);

		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(16);
		titleView.setPaddingRelative(20, 16, 0, 14);
		titleView.setBackgroundColor(ContextCompat.getColor(context, R.color.red_color));

		// The cases match the whole title including its two leading spaces, so a title without
		// them reaches the default branch and gets no icon.
		String title = (String) titleView.getText();

		switch (title){
			case "  Special Operation Configuration":
				titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.operational_icon, 0, 0, 0);
				break;
			case "  Additional Operational Configuration":
				titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.security_audit_icon, 0, 0, 0);
				break;
			case "  Quick Settings":
				titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.functional, 0, 0, 0);
				String version = Utils.getVersion(context);
				// Only the text shown in this view changes; the preference's own title is not set
				// here.
				titleView.setText("  Quick Settings   [App Version - " + version + "]");
				break;
			default:
				Log.i("NO CAT", "There is no matching category of pref");
		}
	}
}
