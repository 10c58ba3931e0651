/*
 * An indeterminate progress bar in the middle of the window, shown while an overlay page loads.
 * It adds itself, hidden, to the root view it is given; destroy removes it.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class EOSOverlayLoadingBar extends ProgressBar
{
	public EOSOverlayLoadingBar(Context InContext, ViewGroup InRootView)
	{
		super(InContext);
		setIndeterminate(true);
		setVisibility(View.GONE);
		InRootView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void showLoadingBar()
	{
		setVisibility(View.VISIBLE);
	}

	public void hideLoadingBar()
	{
		setVisibility(View.GONE);
	}

	public void destroy()
	{
		((ViewGroup)getParent()).removeView(this);
	}
}
