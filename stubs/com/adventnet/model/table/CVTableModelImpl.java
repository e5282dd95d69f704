package com.adventnet.model.table;

/**
 * Stand-in for the list-view framework's table model. The code only declares a variable of this
 * type, so it has no members.
 */
public class CVTableModelImpl
{
}
