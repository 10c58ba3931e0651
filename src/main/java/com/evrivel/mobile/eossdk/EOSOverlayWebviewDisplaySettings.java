/*
 * How an overlay browser is shown. Native code builds it through the public no-argument
 * constructor and fills the public fields; GetDisplaySettings hands the stored object back.
 */
package com.evrivel.mobile.eossdk;

public class EOSOverlayWebviewDisplaySettings
{
	public boolean bIsVisible;
	public boolean bUseSafeArea;
	public boolean bHasCloseButton;
	public boolean bHasDarkenedBackground;
	public float ZIndex;

	public EOSOverlayWebviewDisplaySettings()
	{
	}

	@Override
	public String toString()
	{
		return "bIsVisible: " + bIsVisible + ", bUseSafeArea: " + bUseSafeArea + ", bHasCloseButton: " + bHasCloseButton + ", bHasDarkenedBackground: " + bHasDarkenedBackground + ", ZIndex: " + ZIndex;
	}
}
