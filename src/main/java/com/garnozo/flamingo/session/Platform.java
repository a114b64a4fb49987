package com.garnozo.flamingo.session;

/**
 * A client platform/OS.
 */
public enum Platform {
	/**
	 * Windows
	 */
	WINDOWS("win"),
	/**
	 * Android
	 */
	ANDROID("and"),
	/**
	 * Verified unsupported platform
	 */
	VERIFIED_UNSUPPORTED_PLATFORM("vup");

	private String code;

	private Platform(String code) {
		this.code = code;
	}

	/**
	 * Matching is case-insensitive on the code. A null input returns null. A non-null code that
	 * matches no constant throws a RuntimeException.
	 */
	public static Platform parse(String platform) {
		if (platform != null) {
			for (Platform t : values()) {
				if (t.getCode().equalsIgnoreCase(platform)) {
					return t;
				}
			}
			throw new RuntimeException("Unknown client type: " + platform);
		}
		return null;
	}

	/**
	 * @return the code for this client type
	 */
	public final String getCode() {
		return this.code;
	}

}
