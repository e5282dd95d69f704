package com.calvodex.servicedesk.asset.util;

import java.io.Serializable;

/**
 * What a validation key handed to the SCCM tool stands for: the SCCM configuration it was made
 * for and the time it was made (SCCMUtil drops keys older than five minutes).
 */
public class SCCMValidationWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long sccmId;
	private final long generatedTime;

	public SCCMValidationWrapper(Long sccmId) {
		this.sccmId = sccmId;
		this.generatedTime = System.currentTimeMillis();
	}

	public long getGeneratedTime() {
		return generatedTime;
	}
}
