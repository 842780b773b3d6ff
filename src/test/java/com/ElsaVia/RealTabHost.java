package com.ElsaVia;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tab specs aside and never adds their indicator views to
 * the TabWidget, which ElsaViaStartup reads; these empty shadows take the place of it, of its
 * TabSpec shadow and of the TabActivity shadow, so that the real TabHost and TabActivity run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup
	{
	}

	/**
	 * No methods, so every TabSpec call reaches the real class.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}
}
