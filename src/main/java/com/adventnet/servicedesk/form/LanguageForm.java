package com.adventnet.servicedesk.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Base of the admin settings form beans, such as SettingsForm. It adds nothing to ActionForm.
 */
public class LanguageForm extends ActionForm
{
}
