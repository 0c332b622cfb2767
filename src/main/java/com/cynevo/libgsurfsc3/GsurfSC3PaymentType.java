/*
 * Enumerates five payment kinds; ordinals follow the declared order, CASH first.
 */
package com.cynevo.libgsurfsc3;

public enum GsurfSC3PaymentType {
	CASH,
	PREDATED,
	INSTALLMENTS_MERCHANT,
	INSTALLMENTS_AUTHORITY,
	OTHER;
	
}
