/*
 * Wraps a styled text view in a popup window sized to its content. The constructor builds the
 * popup once, and show() drops it below whatever anchor view it is given.
 */
package com.priririo.priririo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

// A hint bubble shown below a view; a tap outside it closes it
public class ChromeHelpPopup {
	private final PopupWindow window;

	public ChromeHelpPopup(Context context, String text) {
		TextView hint = new TextView(context);
		hint.setText(text);
		hint.setTextColor(Color.WHITE);
		hint.setBackgroundColor(Color.rgb(38, 174, 144));
		hint.setPadding(24, 16, 24, 16);
		window = new PopupWindow(hint, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// On older Android versions, outside taps dismiss a popup only when it has a background
		// drawable; a transparent one lets the text view's green show.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
