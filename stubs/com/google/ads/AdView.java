/*
 * Stand-in for the discontinued ad SDK's banner view, which no registry here serves. It serves
 * no ads: it is an empty view that the layout can hold.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
	}

	public void loadAd(AdRequest request)
	{
	}
}
