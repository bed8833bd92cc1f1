/*
 * A row layout that keeps its own checked flag for ListView's choice modes and mirrors it into the
 * activated state, so selectors keyed on activated draw checked rows.
 */
package com.ralvera.als.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that can be checked; a checked row shows as activated.
 */
public class CheckableLayout extends LinearLayout implements Checkable {
	private boolean checked;

	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setActivated(checked);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
