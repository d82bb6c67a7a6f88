// Stand-in for the Facebook SDK's app events (an ad/analytics service): activation is accepted
// and nothing is sent.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context, String applicationId) {
	}
}
