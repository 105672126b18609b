package com.android.imepaysdk;

public final class UrlConfig {
	/**
	 * Stays on the staging host until an IMEPayment is constructed with LIVE. The system property
	 * imepay.test.url, when set, takes the staging host's place.
	 */
	private static boolean isPlatformLive = false;

	static void setPlatformLive(boolean action) {
		isPlatformLive = action;
	}
	
	public static String getBaseURL() {
		String BASE_URL_LIVE = "https://payment.imepay.com.np:7979/api/";
		String BASE_URL_TEST = System.getProperty("imepay.test.url", "https://stg.imepay.com.np:7979/api/");
		if(isPlatformLive) {
			return BASE_URL_LIVE;
		}		
		return BASE_URL_TEST;
	}

	/**
	 * Returns the same hosts as getBaseURL for both environments.
	 */
	public static String getWebBaseURL() {
		String BASE_URL_LIVE = "https://payment.imepay.com.np:7979/api/";
		String BASE_URL_TEST = System.getProperty("imepay.test.url", "https://stg.imepay.com.np:7979/api/");
		
		if(isPlatformLive) {
			return BASE_URL_LIVE;
		}		
		return BASE_URL_TEST;
	}
}
