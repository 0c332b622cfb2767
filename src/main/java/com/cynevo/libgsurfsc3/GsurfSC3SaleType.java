/*
 * Enumerates three sale kinds; ordinals follow the declared order, DEBIT first.
 */
package com.cynevo.libgsurfsc3;

public enum GsurfSC3SaleType {
	DEBIT,
	CREDIT,
	OTHER;
	
}
