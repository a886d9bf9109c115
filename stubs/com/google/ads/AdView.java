/*
 * Stand-in for the discontinued ad SDK's banner view, which no registry here serves. It serves
 * no ads: it is an empty view group that the layout can hold, and measures to nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
	}

	public void loadAd(AdRequest request)
	{
	}
}
