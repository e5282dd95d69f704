package com.calvodex.servicedesk.mvc;

/**
 * Base of the form beans. The front controller fills a form's properties from the request
 * parameters through its setters before the action runs; uploaded files stay in the request
 * attribute MULTIPART_FORM_REQUEST.
 */
public class ActionForm implements java.io.Serializable
{
}
