/*
 * Checks the CI search on /cis against the Lucene index. CIs are added through the CIApiTest
 * helpers, then pass() runs the index task synchronously, so a search only sees CIs added before
 * the last pass. Every added id is kept in added, so cleanUp can delete it over the API and run
 * one more pass, which leaves no stale index entries behind for the next test.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.ServerTestBase;
import com.adventnet.taskengine.TaskScheduler;
import com.calvodex.servicedesk.lucene.task.LuceneIndexTask;

class CISearchTest extends ServerTestBase
{
	/**
	 * Ids still to be deleted after the test; a test that deletes a CI itself must also remove it
	 * from here, or cleanUp's DELETE would not answer 200.
	 */
	private final List<Long> added = new ArrayList<>();

	@AfterEach
	void cleanUp() throws Exception
	{
		for (Long id : added) {
			CIApiTest.api(200, "DELETE", "/cis/" + id, null);
		}
		pass();
	}

	private static void pass()
	{
		// Runs the index task by class name and asserts that the scheduler reports it ran.
		assertTrue(TaskScheduler.getInstance().run(LuceneIndexTask.class.getName()));
	}

	private long add(String name, String description) throws Exception
	{
		// The description is pasted into the JSON text as it is, so it must not contain a double
		// quote.
		long id = CIApiTest.addCi(name, ",\"description\":\"" + description + "\"");
		added.add(id);
		return id;
	}

	private static List<Long> search(String text) throws Exception
	{
		// The search criteria go in a list_info object sent as the body of the GET.
		JSONArray cis = CIApiTest.api(200, "GET", "/cis", new JSONObject().put("list_info", new JSONObject().put("search_text", text)).toString()).getJSONArray("cis");
		List<Long> ids = new ArrayList<>();
		cis.forEach(ci -> ids.add(((JSONObject) ci).getLong("id")));
		return ids;
	}

	@Test
	void cisAreFoundByWordsPhrasesAndFieldsAfterTheIndexingPass() throws Exception
	{
		long alpha = add("Quokka Alpha", "spare unit");
		long beta = add("Quokka Beta Rack", "core");
		long gamma = add("Wombat Gamma", "quokka beta room");
		pass();
		// Results come back in the order the CIs were added; the quoted phrase matches beta by
		// name and gamma by description, and the name: prefix leaves gamma out.
		assertEquals(List.of(alpha, beta, gamma), search("quokka"));
		assertEquals(List.of(beta, gamma), search("\"quokka beta\""));
		assertEquals(List.of(alpha, beta), search("name:quokka"));

		// Removing alpha from added keeps cleanUp from deleting it a second time.
		CIApiTest.api(200, "DELETE", "/cis/" + added.remove(0), null);
		pass();
		assertEquals(List.of(beta, gamma), search("quokka"));
		// The /sites list refuses search_text with status code 4001.
		assertEquals(4001, CIApiTest.failure(CIApiTest.api(400, "GET", "/sites", "{\"list_info\":{\"search_text\":\"base\"}}")).getInt("status_code"));
	}

	@Test
	void aCiIsFoundByItsWholeHyphenatedName() throws Exception
	{
		long numbat = add("Numbat-07", "rack");
		pass();
		// The lower-case hyphenated text finds the CI, so the name is matched whole and without
		// regard to case.
		assertEquals(List.of(numbat), search("numbat-07"));
	}
}
