/*
 * Enumerates ten transaction kinds; ordinals follow the declared order, SALE first.
 */
package com.cynevo.libgsurfsc3;

public enum GsurfSC3TransactionType {
	SALE,
	REVERSE,
	LOG,
	REPRINT,
	SMS, 
	EMAIL,
	OTHER,
	PRE_AUTHORIZATION,
	PRE_AUTHORIZATION_CANCELLED,
	PRE_AUTHORIZATION_CAPTURED;
	
}
