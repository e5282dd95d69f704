/*
 * Tracks the state of the endpoint-management server for the rest of the program. The product name
 * and the compatibility go through GlobalConfigUtil, so they outlive a restart. The build number,
 * up flag and failure status are static volatile fields: a value written by one thread is seen by
 * readers in others, but nothing locks them together. notifyUEMServiceDown and notifyUEMServiceUp
 * always set the flag and the status as a pair, down with a status and up with none.
 */
package com.calvodex.servicedesk.helpdesk.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * What this server knows of the integrated endpoint-management server ("UEM Products"): the
 * product that runs there, its build, whether it is compatible, and whether it answered the last
 * request (with the failure's status). The product name and the compatibility are kept in the
 * global settings; the rest lasts while the program runs. The build it needs, its licence edition
 * and add-ons are handed in but not kept: nothing reads them.
 */
public final class UEMMetaDataUtil
{
	private static final Logger LOGGER = Logger.getLogger(UEMMetaDataUtil.class.getName());

	/** Why the endpoint-management server could not be used; message is the alert's bundle key, without "alert.". */
	public enum DCConnectionStatus
	{
		DC_INVALID_APIKEY("sdp.uem.apikey.invalid"),
		DC_INVALID_PROTOCOL("sdp.uem.protocol.invalid"),
		DC_INVALID_PKIX_PATH("sdp.uem.pkix.path.invalid"),
		DC_SSL_HANDSHAKE_NOT_ESTABLISHED("sdp.uem.sslhandshake.failed"),
		DC_NOT_RUNNING("sdp.uem.server.notrunning");

		public final String message;

		DCConnectionStatus(String message)
		{
			this.message = message;
		}
	}

	/**
	 * This is 0 until setBuildNumber is called, since nothing else writes it.
	 */
	private static volatile int buildNumber;
	/**
	 * This is false from start-up until the first notifyUEMServiceUp, so the server counts as down
	 * until it has answered once.
	 */
	private static volatile boolean serviceUp;
	private static volatile DCConnectionStatus connectionStatus;

	private UEMMetaDataUtil()
	{
	}

	/** The product marked as running (DCParams / UEM_PRODUCT), "UEM Product" before any. */
	public static String getProductName()
	{
		try {
			// A missing setting and a failed read both give the default name, and the failure is
			// only logged, so callers always get a name to show.
			String name = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_PRODUCT", "DCParams");
			return name == null ? "UEM Product" : name;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "UEM product name not read", e);
			return "UEM Product";
		}
	}

	/** The compatibility last found (stored as DESKTOPCENTRAL / DC_COMPATABLE_BUILD). */
	public static boolean isUEMCompatible() throws Exception
	{
		// Only the exact lower-case text "true" counts as compatible, which is what
		// setUEMCompatibility stores through String.valueOf. A missing setting reads as
		// incompatible, and a failed read is thrown to the caller.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_COMPATABLE_BUILD", "DESKTOPCENTRAL"));
	}

	public static void setUEMCompatibility(boolean compatible)
	{
		try {
			// A failed store is logged and not thrown, so the caller goes on and the stored value
			// stays as it was.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_COMPATABLE_BUILD", "DESKTOPCENTRAL", String.valueOf(compatible));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "UEM compatibility not stored", e);
		}
	}

	/** The server did not answer as it should; the flag is false in every call and changes nothing. */
	public static void notifyUEMServiceDown(boolean flag, DCConnectionStatus status)
	{
		serviceUp = false;
		connectionStatus = status;
		LOGGER.log(Level.INFO, "UEM server not usable: {0}", status);
	}

	public static void notifyUEMServiceUp()
	{
		serviceUp = true;
		// The old failure status is cleared, so getConnectionStatus returns null whenever
		// isUEMServiceUp is true after this call.
		connectionStatus = null;
	}

	public static boolean isUEMServiceUp()
	{
		return serviceUp;
	}

	/** The status of the last failure, or null after an answer. */
	public static DCConnectionStatus getConnectionStatus()
	{
		return connectionStatus;
	}

	public static int getBuildNumber()
	{
		return buildNumber;
	}

	public static void setBuildNumber(int number)
	{
		buildNumber = number;
	}

	public static void setCompatibleBuildNumber(int number)
	{
	}

	public static void setLicenseEdition(String edition)
	{
	}

	public static void setIsToolsAddonAvailable(boolean available)
	{
	}
}
