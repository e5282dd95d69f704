/*
 * Holds only the creation instant of a validation key, in epoch milliseconds; it is fixed at
 * construction and is Serializable.
 */
package com.calvodex.servicedesk.asset.util;

import java.io.Serializable;

/**
 * What a validation key handed to the SCCM tool stands for: the time it was made (SCCMUtil
 * drops keys older than five minutes). The SCCM configuration it is made for is not kept: nothing
 * reads it.
 */
public class SCCMValidationWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A key's age is the current time minus this value, so five minutes means a difference above
	 * 300000.
	 */
	private final long generatedTime;

	public SCCMValidationWrapper(Long sccmId) {
		this.generatedTime = System.currentTimeMillis();
	}

	public long getGeneratedTime() {
		return generatedTime;
	}
}
