package com.android.imepaysdk;

/**
 * Enum class to
 * determine whether
 * the environment of
 * integration is either
 * Live or Test.
 */
public enum  ENVIRONMENT {
	/**
	 * Any value other than LIVE makes IMEPayment select the TEST URLs.
	 */
	LIVE, TEST
}
