package com.calvodex.servicedesk.approval;

/**
 * How a module's approvals are shown beyond the common form. The base, given for a module that
 * has no transformer of its own, changes nothing; the modules' transformers are loaded by name.
 */
public class MLAModuleTransformer
{
}
