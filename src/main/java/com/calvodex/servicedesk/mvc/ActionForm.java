package com.calvodex.servicedesk.mvc;

/**
 * Base of the form beans. The front controller fills a form's properties from the request
 * parameters (and uploaded files) through its setters before the action runs.
 */
public class ActionForm implements java.io.Serializable
{
}
