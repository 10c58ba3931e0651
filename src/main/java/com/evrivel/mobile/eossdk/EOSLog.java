/*
 * Provides the shared loggers and the redaction helpers: one EOSLogger per Category, plus
 * functions that mask sensitive strings unless the native IsIncludeRedactEnabled reports that
 * redaction is off. The flag is read through a nested holder class, so the native call runs once,
 * on first use of ShouldRedact, and its answer is kept for the rest of the process.
 */
package com.evrivel.mobile.eossdk;

public class EOSLog
{
	public enum Category
	{
		EOS,
		EOS_INTERNAL,
		OVERLAY,
		OVERLAY_INTERNAL
	}

	public enum Level
	{
		FATAL,
		ERROR,
		WARNING,
		DISPLAY,
		LOG,
		VERBOSE,
		VERY_VERBOSE
	}

	public static final EOSLogger Eos = new EOSLogger(Category.EOS);
	public static final EOSLogger EosInternal = new EOSLogger(Category.EOS_INTERNAL);
	public static final EOSLogger Overlay = new EOSLogger(Category.OVERLAY);
	public static final EOSLogger OverlayInternal = new EOSLogger(Category.OVERLAY_INTERNAL);

	public static final Boolean ShouldRedact() { return !IncludeRedactHolder.bIncludeRedact; }
	public static final String Redact(String In) { return (ShouldRedact()) ? "<Redacted>" : In; }
	public static final String RedactInt(long In) { return Redact(String.valueOf(In)); }

	public static final int EOS_REDACT_EXP_KEEP_LEN = 3;
	public static final int EOS_REDACT_MIN_LEN = 9;
	public static final int EOS_REDACT_MIN_KEEP_LEN = 1;

	private static final class IncludeRedactHolder {
		public final static Boolean bIncludeRedact = IsIncludeRedactEnabled();
	}

	// Allow a developer to disable the redaction of sensitive data
	public static native boolean IsIncludeRedactEnabled();

	/**
	 * Keeps three characters at each end of inputs of nine or more, so "abcdefghij" becomes
	 * "abc...hij". Lengths one to eight keep only the first and last character, so "secret"
	 * becomes "s...t". Shorter input, or any input when redaction is off, comes back unchanged. A
	 * null input throws only when redaction is on.
	 */
	public static String RedactMid(String In)
	{
		String OutRedacted = In;
		if (ShouldRedact())
		{
			final int length = In.length();
			if (length >= EOS_REDACT_MIN_LEN)
			{
				OutRedacted = String.format("%s...%s", In.substring(0, EOS_REDACT_EXP_KEEP_LEN), In.substring(length - EOS_REDACT_EXP_KEEP_LEN));
			}
			else if (length >= EOS_REDACT_MIN_KEEP_LEN)
			{
				OutRedacted = String.format("%s...%s", In.charAt(0), In.substring(length - EOS_REDACT_MIN_KEEP_LEN));
			}
		}

		return OutRedacted;
	}
}
