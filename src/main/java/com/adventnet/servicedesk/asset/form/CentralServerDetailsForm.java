/*
 * Holds the central server settings page's values exactly as the page sends them, as plain text
 * read and written through simple accessors. Nothing here parses, checks, trims or defaults a
 * value, so every field is null until it is bound or set.
 */
package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The central server settings page's form: the central server's address and protocol, the API key
 * (sent RSA-encrypted), the site the data goes into, the trust and proxy switches; fetch asks for
 * a save. The action adds the caller's user agent and address.
 */
public class CentralServerDetailsForm extends ActionForm
{
	private String submit;
	private String fetch;
	private String serverName;
	/**
	 * Held as text, so turning it into a port number and handling a blank or non-numeric entry
	 * happen outside this form.
	 */
	private String serverPort;
	private String serverProtocol;
	/**
	 * A switch kept as the posted text, like isProxyEnabled below; null when the page left it out.
	 */
	private String secureConnection;
	/**
	 * Holds whatever the page posts, which per the class comment is the RSA-encrypted key rather
	 * than the plain one.
	 */
	private String apiKey;
	private String siteName;
	private String isProxyEnabled;
	/**
	 * Set by the action, not by the page, together with ipaddress below.
	 */
	private String userAgent;
	private String ipaddress;

	public String getSubmit()
	{
		return submit;
	}

	public void setSubmit(String submit)
	{
		this.submit = submit;
	}

	public String getFetch()
	{
		return fetch;
	}

	public void setFetch(String fetch)
	{
		this.fetch = fetch;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public String getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(String serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getServerProtocol()
	{
		return serverProtocol;
	}

	public void setServerProtocol(String serverProtocol)
	{
		this.serverProtocol = serverProtocol;
	}

	public String getSecureConnection()
	{
		return secureConnection;
	}

	public void setSecureConnection(String secureConnection)
	{
		this.secureConnection = secureConnection;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public String getSiteName()
	{
		return siteName;
	}

	public void setSiteName(String siteName)
	{
		this.siteName = siteName;
	}

	public String getIsProxyEnabled()
	{
		return isProxyEnabled;
	}

	public void setIsProxyEnabled(String isProxyEnabled)
	{
		this.isProxyEnabled = isProxyEnabled;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getIpaddress()
	{
		return ipaddress;
	}

	public void setIpaddress(String ipaddress)
	{
		this.ipaddress = ipaddress;
	}
}
