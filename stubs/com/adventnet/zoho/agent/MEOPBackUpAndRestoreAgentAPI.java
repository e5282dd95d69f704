package com.adventnet.zoho.agent;

import java.io.FileNotFoundException;
import java.nio.file.Paths;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Stand-in for the search agent's backup restore: the backup is a copy of the index folder
 * (search-index in the data directory), whose documents replace the index's. The agent's
 * encrypted archives are not made here, so the password is not used.
 */
public final class MEOPBackUpAndRestoreAgentAPI
{
	private MEOPBackUpAndRestoreAgentAPI()
	{
	}

	public static void restore(String zsoid, String backupPath, String password) throws Exception
	{
		try (Directory backup = FSDirectory.open(Paths.get(backupPath))) {
			if (!DirectoryReader.indexExists(backup)) {
				throw new FileNotFoundException("No search index at " + backupPath);
			}
			OPAgentUtil.writer().deleteAll();
			OPAgentUtil.writer().addIndexes(backup);
			OPAgentUtil.commit();
		}
	}
}
