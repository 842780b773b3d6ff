// Stand-in for the User Messaging Platform's ConsentRequestParameters (not on Maven Central).
package com.google.android.ump;

public class ConsentRequestParameters
{
	/**
	 * The real class has no public fields; it exposes isTagForUnderAgeOfConsent() instead.
	 */
	public ConsentDebugSettings DebugSettings;
	public boolean TagForUnderAgeOfConsent;

	public static class Builder
	{
		private final ConsentRequestParameters parameters = new ConsentRequestParameters();

		public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings)
		{
			parameters.DebugSettings = debugSettings;
			return this;
		}

		public Builder setTagForUnderAgeOfConsent(boolean underAge)
		{
			parameters.TagForUnderAgeOfConsent = underAge;
			return this;
		}

		public ConsentRequestParameters build()
		{
			return parameters;
		}
	}
}
