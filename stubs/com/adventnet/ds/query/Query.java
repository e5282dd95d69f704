package com.adventnet.ds.query;

/**
 * Stand-in for the framework's persistence layer (query model), written from how this code base
 * calls it: a select, update or delete query that the relational API turns into SQL.
 */
public interface Query
{
}
