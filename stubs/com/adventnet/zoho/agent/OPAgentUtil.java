package com.adventnet.zoho.agent;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;

import com.adventnet.servicedesk.server.ServiceDeskServer;

/**
 * Stand-in for the search agent's set-up. The agent is an embedded Lucene index, in "search-index"
 * under the program's data directory (in memory when the program has not been started):
 * OPIndexAgentAPI writes it, OPSearchAgentAPI reads it. One organisation (ZSOID) is served.
 * The class given at set-up receives the changes the index could not take (FailedRowsProcessor).
 */
public final class OPAgentUtil
{
	private static final Logger LOGGER = Logger.getLogger(OPAgentUtil.class.getName());
	/** Tokenizes indexed text and queries alike (lower-cased words, no stop words). */
	public static final Analyzer ANALYZER = new StandardAnalyzer();

	private static IndexWriter writer;
	private static SearcherManager searchers;
	private static Class<?> failedRowsProcessor;

	private OPAgentUtil()
	{
	}

	public static synchronized void initSearchServiceAPI(Class<?> failedRowsProcessorClass) throws IOException
	{
		failedRowsProcessor = failedRowsProcessorClass;
		writer();
	}

	static synchronized IndexWriter writer() throws IOException
	{
		if (writer == null) {
			File dataDir = ServiceDeskServer.getDataDir();
			writer = new IndexWriter(dataDir == null ? new ByteBuffersDirectory() : FSDirectory.open(new File(dataDir, "search-index").toPath()), new IndexWriterConfig(ANALYZER));
			searchers = new SearcherManager(writer, null);
		}
		return writer;
	}

	static synchronized SearcherManager searchers() throws IOException
	{
		writer();
		return searchers;
	}

	/** Makes the changes so far durable and visible to searches. */
	static synchronized void commit() throws IOException
	{
		writer.commit();
		searchers.maybeRefreshBlocking();
	}

	/** Hands changes that could not be applied to the processor given at set-up, if any. */
	static void failed(JSONArray changes)
	{
		if (changes.isEmpty() || failedRowsProcessor == null) {
			return;
		}
		try {
			((FailedRowsProcessor) failedRowsProcessor.getDeclaredConstructor().newInstance()).processFailedRows(changes);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed rows could not be handed on", e);
		}
	}
}
