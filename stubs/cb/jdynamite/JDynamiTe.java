package cb.jdynamite;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the JDynamiTe template library (not served by any registry), written from how this
 * code base calls it. A template holds variables {NAME} and dynamic elements, blocks between
 * "<!-- BEGIN DYNAMIC : name -->" and "<!-- END DYNAMIC : name -->". parseDynElem(name) adds one
 * copy of the element with the variables as they are set then; parse() fills the template, each
 * element replaced by the copies added, and toString() gives the result. A variable not set is
 * left empty.
 */
public class JDynamiTe
{
	private static final Pattern ELEMENT = Pattern.compile("<!--\\s*BEGIN DYNAMIC(?: BLOCK)?\\s*:\\s*([\\w.\\-]+)\\s*-->(.*?)<!--\\s*END DYNAMIC(?: BLOCK)?\\s*:\\s*\\1\\s*-->", Pattern.DOTALL);
	private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.\\-]+)\\}");

	private String template = "";
	private final Map<String, String> elements = new HashMap<>();
	private final Map<String, StringBuilder> parsedElements = new LinkedHashMap<>();
	private final Map<String, String> variables = new HashMap<>();
	private String result = "";

	/** Reads the template file. */
	public void setInput(String path) throws IOException
	{
		String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		// Only top-level elements are found: an element nested in another stays inside its
		// parent's text, so parseDynElem on its name adds nothing and its markers reach the
		// output, unlike JDynamiTe, which handles nested dynamic elements.
		Matcher matcher = ELEMENT.matcher(text);
		StringBuffer main = new StringBuffer();
		while (matcher.find()) {
			elements.put(matcher.group(1), matcher.group(2));
			matcher.appendReplacement(main, Matcher.quoteReplacement("<!--DYNAMIC:" + matcher.group(1) + "-->"));
		}
		matcher.appendTail(main);
		template = main.toString();
	}

	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	/** Adds a copy of the dynamic element, filled with the variables as set now. */
	public void parseDynElem(String name)
	{
		String element = elements.get(name);
		if (element != null) {
			parsedElements.computeIfAbsent(name, k -> new StringBuilder()).append(fill(element));
		}
	}

	/** Fills the template: the dynamic elements with their copies, the variables with their values. */
	public void parse()
	{
		String text = fill(template);
		for (String name : elements.keySet()) {
			StringBuilder copies = parsedElements.get(name);
			text = text.replace("<!--DYNAMIC:" + name + "-->", copies == null ? "" : copies.toString());
		}
		result = text;
	}

	private String fill(String text)
	{
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer filled = new StringBuffer();
		while (matcher.find()) {
			String value = variables.get(matcher.group(1));
			matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(filled);
		return filled.toString();
	}

	@Override
	public String toString()
	{
		return result;
	}
}
