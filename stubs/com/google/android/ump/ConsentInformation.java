// Stand-in for the User Messaging Platform's ConsentInformation (not on Maven Central): an update
// always succeeds at once, with no consent form required.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation
{
	public interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError error);
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
	{
		// Unlike the library, this update never fails or waits.
		onSuccess.onConsentInfoUpdateSuccess();
	}
}
