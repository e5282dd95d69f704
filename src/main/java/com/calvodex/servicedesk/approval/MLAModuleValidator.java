package com.calvodex.servicedesk.approval;

/**
 * The checks of a module's approvals that go beyond the common ones. The base, given for a module
 * that has no validator of its own, adds none; the modules' validators are loaded by name.
 */
public class MLAModuleValidator
{
}
