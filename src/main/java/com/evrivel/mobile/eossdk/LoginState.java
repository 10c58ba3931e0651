/*
 * States of one login; only IN_PROGRESS lets CompleteLogin or CancelLogin act.
 */
package com.evrivel.mobile.eossdk;

/***
 * Possible states of authentication
 */
public enum LoginState
{
	NONE,
	IN_PROGRESS,
	COMPLETED,
	CANCELED
}
