/*
 * Carries one LDAP adapter's settings between the settings page and ImportLdapUserAction, which
 * hands the whole form to LDAPUtil. Every field is a String, or a String array for checkbox, set
 * through the setters by the request binding, and stays null when the page does not send it.
 * Nothing is validated or converted here. The same form serves saving, editing (where LDAPUtil
 * fills it from the stored adapter), deletion and import, so a field may hold either posted or
 * stored values depending on the mode.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The LDAP settings form: a directory adapter's settings (domain controller URL, bind user and
 * password, base DN, search filter, the attributes holding the login, mail and DN, the server
 * type), the adapters checked for deletion, and, in the managed-service-provider edition, the
 * account the users are imported into.
 */
public class ImportLdapUserForm extends ActionForm
{
	/**
	 * The delete mode passes the form holding these ticked entries to LDAPUtil.deleteLdap; null
	 * when nothing was ticked.
	 */
	private String[] checkbox;
	/**
	 * Chooses the stored adapter in the edit and import modes; kept as the posted text.
	 */
	private String ldapId;
	private String domainController;
	private String ldapDomainName;
	private String userName;
	/**
	 * Holds whatever the page posted or LDAPUtil filled in; this class neither encrypts nor
	 * decrypts it.
	 */
	private String userPassword;
	private String baseDn;
	private String searchFilter;
	private String initialContextFactory;
	private String loginAttribute;
	private String mailAttribute;
	private String dnAttribute;
	private String ldapType;
	private String accountName;
	private String securityAuthentication;
	/**
	 * Kept as text rather than a boolean, so this class sets no accepted values.
	 */
	private String isSecured;

	public String[] getCheckbox()
	{
		return checkbox;
	}

	public void setCheckbox(String[] checkbox)
	{
		this.checkbox = checkbox;
	}

	public String getLdapId()
	{
		return ldapId;
	}

	public void setLdapId(String ldapId)
	{
		this.ldapId = ldapId;
	}

	public String getDomainController()
	{
		return domainController;
	}

	public void setDomainController(String domainController)
	{
		this.domainController = domainController;
	}

	public String getLdapDomainName()
	{
		return ldapDomainName;
	}

	public void setLdapDomainName(String ldapDomainName)
	{
		this.ldapDomainName = ldapDomainName;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getUserPassword()
	{
		return userPassword;
	}

	public void setUserPassword(String userPassword)
	{
		this.userPassword = userPassword;
	}

	public String getBaseDn()
	{
		return baseDn;
	}

	public void setBaseDn(String baseDn)
	{
		this.baseDn = baseDn;
	}

	public String getSearchFilter()
	{
		return searchFilter;
	}

	public void setSearchFilter(String searchFilter)
	{
		this.searchFilter = searchFilter;
	}

	public String getInitialContextFactory()
	{
		return initialContextFactory;
	}

	public void setInitialContextFactory(String initialContextFactory)
	{
		this.initialContextFactory = initialContextFactory;
	}

	public String getLoginAttribute()
	{
		return loginAttribute;
	}

	public void setLoginAttribute(String loginAttribute)
	{
		this.loginAttribute = loginAttribute;
	}

	public String getMailAttribute()
	{
		return mailAttribute;
	}

	public void setMailAttribute(String mailAttribute)
	{
		this.mailAttribute = mailAttribute;
	}

	public String getDnAttribute()
	{
		return dnAttribute;
	}

	public void setDnAttribute(String dnAttribute)
	{
		this.dnAttribute = dnAttribute;
	}

	public String getLdapType()
	{
		return ldapType;
	}

	public void setLdapType(String ldapType)
	{
		this.ldapType = ldapType;
	}

	/** The account (its id) the users are imported into, in the managed-service-provider edition. */
	public String getAccountName()
	{
		return accountName;
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public String getSecurityAuthentication()
	{
		return securityAuthentication;
	}

	public void setSecurityAuthentication(String securityAuthentication)
	{
		this.securityAuthentication = securityAuthentication;
	}

	public String getIsSecured()
	{
		return isSecured;
	}

	public void setIsSecured(String isSecured)
	{
		this.isSecured = isSecured;
	}
}
