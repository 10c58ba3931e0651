/*
 * A darkened view over the whole window, behind an overlay page. It adds itself, hidden, to the
 * root view it is given; destroy removes it.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EOSOverlayBackground extends View
{
	public EOSOverlayBackground(Context InContext, ViewGroup InRootView)
	{
		super(InContext);
		setBackgroundColor(Color.argb(160, 0, 0, 0));
		setVisibility(View.GONE);
		InRootView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void showBackground()
	{
		setVisibility(View.VISIBLE);
	}

	public void destroy()
	{
		((ViewGroup)getParent()).removeView(this);
	}
}
