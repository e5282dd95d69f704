/*
 * Checks LuceneIndexUtil end to end on the test server. Records reach the search index only after
 * a scheduled LuceneIndexTask pass, and searches go through the cmdb module that signIn looks up.
 * Each test runs as administrator on the default helpdesk through MDHThreadLocal. cleanUp deletes
 * CIs and runs one more pass so the index no longer holds them for the next test. The tests cover
 * query parsing, lookups by user name, explicit queueing and deletion, reindexing, module setup,
 * bulk document updates and restore, the enabled switch, and scope-criteria conversion.
 */
package com.calvodex.servicedesk.lucene.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.TaskScheduler;
import com.adventnet.zoho.agent.OPIndexAgentAPI;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.lucene.task.LuceneIndexTask;

class LuceneIndexUtilTest extends ServerTestBase
{
	private LuceneIndexUtil lucene;
	private Long cmdb;

	@BeforeEach
	void signIn() throws Exception
	{
		// The administrator's USER_ID becomes the thread's user, so tests can pass it to addCIs as
		// CREATEDBY.
		MDHThreadLocal.setUserId((Long) DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", 0)).getFirstValue("AaaLogin", "USER_ID"));
		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		lucene = LuceneIndexUtil.getInstance();
		cmdb = lucene.getSearchModuleID("cmdb");
		// Called with module id 1001 and an empty criteria object before every test. The reindex
		// test reads its state under the same id.
		OPIndexAgentAPI.indexForDeleteByCriteriaChange("1", "1001", new JSONObject());
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		// The pass after the delete lets the indexer drop the removed CIs' documents.
		// MDHThreadLocal is cleared only after that pass.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CI", "CIID"), null, 1));
		pass();
		MDHThreadLocal.remove();
	}

	/** Adds CIs as the API's persistence does; their records are queued for indexing. */
	private static List<Long> addCIs(Long createdBy, String... names) throws Exception
	{
		Object type = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "NAME"), "ci_server", 0)).getFirstValue("EntityDefinition", "ENTITY_ID");
		DataObject cis = DataAccessUtil.getInstance().constructDataObject();
		List<Row> rows = new ArrayList<>();
		for (String name : names) {
			Row row = new Row("CI");
			row.set("CINAME", name);
			// DESCRIPTION holds the name's length, which gives each CI a description that differs
			// from its name.
			row.set("DESCRIPTION", "unit " + name.length());
			row.set("ENTITY_ID", type);
			row.set("CREATEDBY", createdBy);
			cis.addRow(row);
			rows.add(row);
		}
		DataAccessUtil.getInstance().add(cis);
		List<Long> ids = new ArrayList<>();
		// CIID is read after the add, from the same Row objects that were passed in.
		rows.forEach(row -> ids.add(row.getLong("CIID")));
		return ids;
	}

	/** The scheduled indexing pass. */
	private static void pass()
	{
		assertTrue(TaskScheduler.getInstance().run(LuceneIndexTask.class.getName()));
	}

	private List<Long> search(String text) throws Exception
	{
		List<Long> ids = lucene.search(cmdb, text);
		// Results are sorted so the assertions do not depend on the index's ranking.
		ids.sort(null);
		return ids;
	}

	@Test
	void searchTextIsSplitIntoFieldGroupsPhrasesAndWords() throws Exception
	{
		List<Long> ids = addCIs(null, "Alpha Server", "Beta Server Rack", "Gamma Switch");
		pass();
		// Plain words match in any order and the last word can match as a prefix, so only Beta
		// Server Rack has both rack and server. A quoted phrase must keep its word order.
		assertEquals(List.of(ids.get(1)), search("rack server"));
		assertEquals(List.of(ids.get(1)), search("name:beta serv"));
		assertEquals(List.of(ids.get(1)), search("name:\"server rack\""));
		assertEquals(List.of(), search("name:\"rack server\""));
		// An unknown field prefix, and a query made only of punctuation, both return nothing
		// rather than everything.
		assertEquals(List.of(), search("colour:alpha"));
		assertEquals(List.of(), search(" - "));
		// Exact search turns off prefix matching, so serv finds nothing while server finds the two
		// server CIs. The setting is reset in finally so a failed assertion does not leave it on
		// for other tests.
		lucene.updateLuceneSettings("IsExactSearch", "true");
		try {
			assertEquals(List.of(), search("serv"));
			assertEquals(ids.subList(0, 2), search("server"));
		} finally {
			lucene.updateLuceneSettings("IsExactSearch", "false");
		}
	}

	@Test
	void aRecordIsFoundByTheNameOfTheUserItRefersTo() throws Exception
	{
		// Only Theta is created by the signed-in administrator. After populateAdminRecords and a
		// pass, it is found by a prefix of that user name and by the created_by field.
		Long theta = addCIs(MDHThreadLocal.getUserId(), "Theta Server").get(0);
		addCIs(null, "Iota Server");
		lucene.populateAdminRecords();
		pass();
		assertEquals(List.of(theta), search("administ"));
		assertEquals(List.of(theta), search("created_by:administrator"));
	}

	@Test
	void recordsQueuedByCallAreIndexedAndDeleted() throws Exception
	{
		// This CI is inserted by SQL rather than through addCIs, so the test expects it to be
		// searchable only after addRecordForIndexing queues it.
		sql("INSERT INTO CI (CINAME, ENTITY_ID) SELECT 'Lambda Router', ENTITY_ID FROM EntityDefinition WHERE NAME = 'ci_server'");
		Long id = (Long) DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CINAME"), "Lambda Router", 0)).getFirstValue("CI", "CIID");
		lucene.addRecordForIndexing(new JSONObject().put("module", "cmdb").put("operation", "Add").put("primary_key_id", id));
		pass();
		assertEquals(List.of(id), search("router"));
		lucene.deleteIndexRow(new Long[] {id}, "cmdb", "CIID");
		pass();
		assertEquals(List.of(), search("router"));
	}

	@Test
	void aReindexSendsTheModulesRecordsAnewAndDropsTheRest() throws Exception
	{
		List<Long> ids = addCIs(null, "Mu Server", "Nu Server");
		pass();
		// A delete done by SQL leaves the document in the index, so both ids are still found until
		// the reindex pass rebuilds the module from the table.
		sql("DELETE FROM CI WHERE CIID = ?", ids.get(1));
		assertEquals(ids, search("server"));
		assertEquals("success", lucene.reIndexData("cmdb"));
		assertEquals("reindex_triggered", lucene.getReIndexState(1001L));
		pass();
		assertEquals("reindex_completed", lucene.getReIndexState(1001L));
		assertEquals(ids.subList(0, 1), search("server"));
		// An unknown module name is answered with show_warning_message.
		assertEquals("show_warning_message", lucene.reIndexData("no_module"));
	}

	@Test
	void searchModulesAreConfiguredIndexedAndRemoved() throws Exception
	{
		// Defines a module site over SDOrganization with one String column. That column is
		// expected to get the index field lucene_char_0 and to answer to the field name name.
		lucene.createSearchModule(new JSONObject("{SearchModule: [{name: 'site', basetable: 'SDOrganization', isHelpdeskSpecific: false}],"
			+ " IndexTable: [{name: 'SDOrganization', alias: 'org'}],"
			+ " IndexColumn: [{tablename: 'SDOrganization', tablealias: 'org', columnname: 'NAME', displayname: 'Name', fieldtypes: 'String', refermodules: 'site'}]}"));
		Long site = lucene.getSearchModuleID("site");
		assertEquals(Map.of("name", "lucene_char_0"), lucene.getZSearchFields(site));
		Row org = new Row("SDOrganization");
		org.set("NAME", "Harbour Office");
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(org);
		DataAccessUtil.getInstance().add(dataObject);
		pass();
		assertEquals(List.of(org.getLong("ORG_ID")), lucene.search(site, "name:harb"));

		// Removing the column empties the field map before the module itself is deleted. The
		// organization row is then removed by SQL.
		lucene.removeIndexColumnName("site", "org", new String[] {"NAME"});
		assertEquals(Map.of(), lucene.getZSearchFields(site));
		lucene.deleteSearchModule(Entity.getByName("site"));
		assertNull(lucene.getSearchModuleID("site"));
		sql("DELETE FROM SDOrganization WHERE NAME = 'Harbour Office'");
	}

	@Test
	void aHelpdesksDocumentsAreDroppedRefreshedAndRestored() throws Exception
	{
		List<Long> ids = addCIs(null, "Kappa Server");
		pass();
		// This copy of the index directory is taken while the Kappa document is present, and it is
		// what restoreIndexFromBackup later brings back.
		File backup = Files.createTempDirectory("index-backup").toFile();
		FileUtils.copyDirectory(new File(ServiceDeskServer.getDataDir(), "search-index"), backup);
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		// OPERATION_DELETE drops the helpdesk's CI documents straight away. OPERATION_UPDATE
		// followed by updateIndexDocuments writes them back. Neither step needs a scheduled pass.
		lucene.updateDocuments("CI", "CIID", cmdb, helpdesk, LuceneIndexUtil.OPERATION_DELETE);
		assertEquals(List.of(), search("kappa"));
		lucene.updateDocuments("CI", "CIID", cmdb, helpdesk, LuceneIndexUtil.OPERATION_UPDATE);
		lucene.updateIndexDocuments();
		assertEquals(ids, search("kappa"));

		lucene.updateDocuments("CI", "CIID", cmdb, helpdesk, LuceneIndexUtil.OPERATION_DELETE);
		lucene.restoreIndexFromBackup(backup.getPath(), null);
		assertEquals(ids, search("kappa"));
	}

	@Test
	void searchIsOnWhenEnabledMigratedAndNotSwitchedOffForTheLoadBalancer() throws Exception
	{
		assertTrue(lucene.isLuceneSearchEnabled());
		// Search is off while migration is marked incomplete, unless true is passed. The next pass
		// is expected to mark migration as completed again.
		lucene.updateLuceneSettings("Ismigrationcompleted", "false");
		assertFalse(lucene.isLuceneSearchEnabled());
		assertTrue(lucene.isLuceneSearchEnabled(true));
		pass();
		assertEquals("true", lucene.getLuceneSettingValue("Ismigrationcompleted"));
		// With the load balancer enabled and search disabled for it, search reports off. The rows
		// are deleted in finally so other tests still see search as on.
		sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LoadBalancer', 'IsEnabled', 'true'), ('LoadBalancer', 'IsLuceneSearchDisabled', 'true')");
		try {
			assertFalse(lucene.isLuceneSearchEnabled());
		} finally {
			sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'LoadBalancer'");
		}
	}

	@Test
	void scopeCriteriaBecomeAQueryOnTheModulesIndexFields() throws Exception
	{
		// The OR group holds an IN condition on site and a nested AND group with one EQUALS on
		// owner. site maps to the module field lucene_long_1 while owner keeps its name. Values
		// are quoted, IN values are joined with OR, and the colon in a:b is escaped.
		JSONObject scope = new JSONObject("{operator: 'OR', criteria: [{field: 'site', condition: 'IN', value: ['3', '4']},"
			+ " {operator: 'AND', criteria: [{field: 'owner', condition: 'EQUALS', value: 'a:b'}]}]}");
		assertEquals("(lucene_long_1:(\"3\" OR \"4\")) OR ((owner:(\"a\\:b\")))", new LuceneQueryConverter(1001L).convert(scope));
	}
}
