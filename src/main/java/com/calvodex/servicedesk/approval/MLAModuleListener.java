package com.calvodex.servicedesk.approval;

/**
 * What a module does when its approvals change. The modules' listeners are loaded by name.
 */
public class MLAModuleListener
{
}
