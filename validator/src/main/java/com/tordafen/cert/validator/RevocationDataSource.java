package com.tordafen.cert.validator;

/**
 * The sources of revocation data. Each value is one bit of a {@link RevocationDataSourceMask}.
 */
public enum RevocationDataSource {
	/** Revocation data given by the client (cert stores, OCSP responses of the parameters). */
	LOCAL_CLIENT(1),
	/** Revocation data kept in a local store. */
	LOCAL_STORE(2),
	/** Revocation data downloaded from a remote endpoint. */
	REMOTE(4);

	private final int value;

	RevocationDataSource(int value) {
		this.value = value;
	}

	/**
	 * Gets the flag of this source.
	 * @return the bit of this source in a mask.
	 */
	public int value() {
		return this.value;
	}
}
