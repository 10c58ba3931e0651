/*
 * Result codes returned by LaunchURL and PrewarmURL. Their explicit numbers, read through Value,
 * stay fixed regardless of declaration order.
 */
package com.evrivel.mobile.eossdk;

public enum LaunchUrlResult
{
    SUCCESS(0),
    INVALID_URL(1),
    RESOLVE_ACTIVITY_EXCEPTION(2),
    ACTIVITY_NOT_FOUND_EXCEPTION(3),
    CUSTOM_TAB_EXCEPTION(4),
    PREWARM_EXCEPTION(5),
    GENERIC_EXCEPTION(6);

    public final int _value;
    LaunchUrlResult(int val)
    {
        _value = val;
    }

    public int Value()
    {
        return _value;
    }
}
