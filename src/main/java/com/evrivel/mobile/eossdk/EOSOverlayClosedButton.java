/*
 * The close button in the top corner of an overlay page: close_24px and the word Close. A click
 * ends its browser, which reports CLOSED to native code. It adds itself, hidden, to the root view
 * it is given; destroy removes it.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class EOSOverlayClosedButton extends Button
{
	public EOSOverlayClosedButton(Context InContext, ViewGroup InRootView, final EOSOverlayBrowser InBrowser)
	{
		super(InContext);
		setText("Close");
		setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.close_24px, 0, 0, 0);
		setOnClickListener(view -> {
			EOSLog.Overlay.Log(InBrowser.OverlayId + " EOSOverlayClosedButton clicked");
			InBrowser.EndWebview(false);
		});
		setVisibility(View.GONE);
		InRootView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	public void showCloseButton()
	{
		setVisibility(View.VISIBLE);
	}

	public void destroy()
	{
		((ViewGroup)getParent()).removeView(this);
	}
}
