package com.adventnet.zoho.search.querybuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

import com.adventnet.zoho.agent.OPAgentUtil;

/**
 * Stand-in for the search agent's text analysis: the terms the index's analyzer makes of a text.
 */
public final class GetCharTermAttribs
{
	private GetCharTermAttribs()
	{
	}

	public static ArrayList<String> getAttribs(String text)
	{
		ArrayList<String> terms = new ArrayList<>();
		try (TokenStream stream = OPAgentUtil.ANALYZER.tokenStream("", text)) {
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			stream.reset();
			while (stream.incrementToken()) {
				terms.add(term.toString());
			}
			stream.end();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return terms;
	}
}
