/*
 * Sends each request of the LDAP settings page to LDAPUtil by mode after an SDAdmin check, and
 * always forwards to ldapSettings with freshly read status flags. An exception from any mode is
 * caught and shown as a failure message, so the page still renders when the directory cannot be
 * reached. An unknown or missing mode only refreshes the flags.
 */
package com.adventnet.servicedesk.setup.action;

import java.util.TreeMap;

import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.servicedesk.setup.form.ImportLdapUserForm;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * The LDAP settings of the administrators (SDAdmin): the request parameter "mode" chooses the job
 * of LDAPUtil. "save" stores the form's adapter and tests the connection (the password comes
 * RSA-encrypted; "changePwd" true replaces the stored one), "edit" fills the form with the stored
 * adapter (ldapId), "delete" removes the checked adapters (checkbox), "enableLDAPAuth" turns LDAP
 * login on, and "import" connects with the stored adapter's settings and imports its users,
 * answering the counts (importCount). Every answer holds the LDAP status flags.
 */
public class ImportLdapUserAction
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Callers without the role go to AuthError before any form or LDAP work.
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin")) {
			return mapping.findForward("AuthError");
		}
		ImportLdapUserForm ldapForm = (ImportLdapUserForm) form;
		LDAPUtil util = LDAPUtil.getInstance();
		SDResourceBundle bundle = new SDResourceBundle(request);
		String mode = request.getParameter("mode");
		try {
			if ("save".equals(mode)) {
				// The result of saveLdap is closed straight away; only its exceptions matter here,
				// and a failure skips the success message.
				util.saveLdap(ldapForm, request.getParameter("changePwd")).close();
				ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.ldap.save.success"));
			} else if ("edit".equals(mode)) {
				util.setLDAPFormValues(ldapForm.getLdapId(), ldapForm, util.editLdap(ldapForm.getLdapId()));
			} else if ("delete".equals(mode)) {
				util.deleteLdap(ldapForm);
			} else if ("enableLDAPAuth".equals(mode)) {
				util.enableLDAPAuthentication();
			} else if ("import".equals(mode)) {
				// A running import blocks a second one; the user gets a message instead.
				if (util.isLdapImportInProgress()) {
					ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.ldap.import.inprogress"), true);
				} else {
					// The stored adapter is loaded into the form first, so the connection and the
					// import use the saved settings rather than the posted ones.
					util.setLDAPFormValues(ldapForm.getLdapId(), ldapForm, util.editLdap(ldapForm.getLdapId()));
					LdapContext context = util.getLdapEnumeration(ldapForm.getLdapId(), ldapForm);
					try {
						TreeMap counts = util.importUsers(context, ldapForm);
						request.setAttribute("importCount", counts);
					} finally {
						// Closing in finally releases the directory connection even when
						// importUsers throws.
						context.close();
					}
				}
			}
		} catch (Exception e) {
			ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.ldap.failure", new Object[] {e.getMessage()}), true);
		}
		// Read after the try, so the flags show the state after whatever the mode changed, even
		// when it failed.
		request.setAttribute("isLDAPAuthenticationEnabled", util.isLDAPAuthenticationEnabled());
		request.setAttribute("isLDAPImported", util.isLDAPImported());
		request.setAttribute("isLdapImportInProgress", util.isLdapImportInProgress());
		return mapping.findForward("ldapSettings");
	}
}
