/*
 * Builds an alert dialog whose title is the application's label and whose message is its version
 * name from the package manager, with one button that only closes it.
 */
package com.priririo.priririo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

// Dialog of the about_us menu item: the app's name and version
public class AboutDialog extends AlertDialog {

	public AboutDialog(Context context) {
		super(context);
		PackageManager packageManager = context.getPackageManager();
		// Stays empty if the package lookup fails, so the message then shows only the prefix.
		String version = "";
		try {
			version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setTitle(context.getApplicationInfo().loadLabel(packageManager));
		setMessage("Versión " + version);
		setButton(BUTTON_POSITIVE, "Aceptar", (OnClickListener) null);
	}
}
