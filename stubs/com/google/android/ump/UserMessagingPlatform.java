// Stand-in for the User Messaging Platform (not on Maven Central): no consent form is ever
// required, so loading one dismisses at once without an error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform
{
	public interface OnConsentFormDismissedListener
	{
		void onConsentFormDismissed(FormError error);
	}

	private static final ConsentInformation consentInformation = new ConsentInformation();

	public static ConsentInformation getConsentInformation(Context context)
	{
		return consentInformation;
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener)
	{
		// This stub never shows a form, unlike the library when consent is required.
		listener.onConsentFormDismissed(null);
	}
}
