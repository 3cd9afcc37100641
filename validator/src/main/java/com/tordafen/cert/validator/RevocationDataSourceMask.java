package com.tordafen.cert.validator;

/**
 * This class provides some API to handle the revocation source mask.
 *
 */
public class RevocationDataSourceMask {
	
	/** Local sources only (LOCAL_CLIENT, LOCAL_STORE). */
	public static final RevocationDataSourceMask LOCAL_ONLY = 
			new RevocationDataSourceMask(
					RevocationDataSource.LOCAL_CLIENT.value() |
					RevocationDataSource.LOCAL_STORE.value());
	
	/** Remote endpoint only (REMOTE). */
	public static final RevocationDataSourceMask REMOTE_ONLY = 
			new RevocationDataSourceMask(RevocationDataSource.REMOTE.value());
	
	/** Local sources (LOCAL_CLIENT, LOCAL_STORE) and remote endpoint (REMOTE). */
	public static final RevocationDataSourceMask LOCAL_AND_REMOTE = 
			new RevocationDataSourceMask(
					RevocationDataSource.LOCAL_CLIENT.value() |
					RevocationDataSource.LOCAL_STORE.value() |
					RevocationDataSource.REMOTE.value());
	
	/** Mask value. A flag is active when its bit is 1 in the mask field. */
	private int mask = 0;
	
	/**
	 * Creates an instance with the specified mask flags. 
	 * @param mask Mask flags that have to be set.
	 */
	public RevocationDataSourceMask(int mask) {
		this.mask = mask;
	}
	
	/**
	 * Gets the value of the LOCAL_CLIENT flag.
	 * @return true if LOCAL_CLIENT is active.
	 **/
	public boolean isLocalClient() {
		return is(RevocationDataSource.LOCAL_CLIENT);
	}
	
	/**
	 * Gets the value of the LOCAL_STORE flag.
	 * @return true if LOCAL_STORE is active.
	 **/
	public boolean isLocalStore() {
		return is(RevocationDataSource.LOCAL_STORE);
	}
	
	/**
	 * Gets the value of the REMOTE flag.
	 * @return true if REMOTE is active.
	 **/
	public boolean isRemote() {
		return is(RevocationDataSource.REMOTE);
	}
	
	/**
	 * Check if the specified flag is set. 
	 * @param source RevocationDataSource flag to be checked. 
	 * @return true if the source flag is active.
	 **/
	private boolean is(RevocationDataSource source) {
		return (this.mask & source.value()) == source.value();
	}
	
	/**
	 * Gets the integer representing the mask flags.
	 * @return the integer represents the mask flags.
	 */
	public int getMask() {
		return this.mask;
	}
	
	/**
	 * Gets the string representation of the object.
	 * @return string representation of the object.
	 **/
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (isLocalClient()) {
			sb.append("LOCAL_CLIENT");
		}
		if (isLocalStore()) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("LOCAL_STORE");
		}
		if (isRemote()) {
			if (sb.length() > 0) sb.append(", ");
			sb.append("REMOTE");
		}
		return sb.toString();
	}
	
}
