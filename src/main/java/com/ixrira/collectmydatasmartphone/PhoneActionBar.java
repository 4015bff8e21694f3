/*
 * Phone variant of the action bar; its only difference is that it applies the phone rule for title
 * visibility.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;

public class PhoneActionBar extends TabletteActionBarBase {

	public PhoneActionBar(Context context) {
		super(context);
	}

	@Override
	protected void setTitreVisibility() {
		setTitreVisibilityPhoneImpl();
	}
}
