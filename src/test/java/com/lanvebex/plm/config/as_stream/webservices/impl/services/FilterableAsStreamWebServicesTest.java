/*
 * Posts requests to the as-stream filterable routes to set, unset and read the variant and
 * evolution effectivities of filterables that travel inside the JSON. Every request carries the
 * same configurable: model BIKE with VARIANT and MODEL_VERSION enabled. A list of filterables goes
 * with it. Set routes answer updated filterables, which tests put back into later requests.
 * getEffectivityContent turns a filterable back into an XML or XSLT-transformed expression, so
 * what goes in can be compared with what comes out. Unset routes tag each answered filterable
 * TO_UPDATE, TO_REMOVE or UNCHANGED. Bad requests answer 500 with an errorID.
 */
package com.lanvebex.plm.config.as_stream.webservices.impl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import testsupport.TestServer;

class FilterableAsStreamWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/as-stream/filterable/";
	static final String BIKE = "5EED0000000000000000000000000001";
	static final String RED = "5EED0000000000000000000000000012";
	static final String BIKE_V1 = "5EED0000000000000000000000000002";
	/**
	 * A variant expression selecting option RED of feature Color under model Bike. It is kept as
	 * an exact string because reading the domain back must give it unchanged.
	 */
	static final String VARIANT = "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Variant\">"
			+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Feature Type=\"ConfigFeature\" PID=\"5EED0000000000000000000000000011\" Name=\"Color\">"
			+ "<Option PID=\"" + RED + "\" Name=\"Red\"/></Feature></Context></Expression></CfgEffectivityExpression>";
	/**
	 * An evolution expression holding the single model version BIKE_V1 in the Bike series, also
	 * compared character for character when read back.
	 */
	static final String EVOLUTION = "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Evolution\">"
			+ "<TreeSeries Type=\"ProductState\" Name=\"Bike\"><Single PID=\"" + BIKE_V1 + "\"/></TreeSeries></Expression></CfgEffectivityExpression>";

	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Built fresh for each request, so a test that edits its enabledCriteria array changes no
	 * other request.
	 */
	static ObjectNode configurable() {
		ObjectNode configurable = MAPPER.createObjectNode().put("version", "1.0").put("contextType", "MODEL");
		configurable.putArray("contextPIDs").add(BIKE);
		configurable.putArray("enabledCriteria").add("VARIANT").add("MODEL_VERSION");
		return configurable;
	}

	/**
	 * A null xml leaves xmlExpression out, as the unset calls send it. Filterables are added in
	 * the order given.
	 */
	static ObjectNode request(String xml, JsonNode... filterables) {
		ObjectNode request = MAPPER.createObjectNode().put("version", "1.0");
		if (xml != null)
			request.put("xmlExpression", xml);
		request.set("configurable", configurable());
		ArrayNode list = request.putArray("filterables");
		for (JsonNode filterable : filterables)
			list.add(filterable);
		return request;
	}

	static JsonNode post(String route, JsonNode request, int status) throws Exception {
		// The body is the serialized Jackson tree, so no quote replacement is needed. The answer
		// is split as a three-digit status, a separator character, then JSON.
		String answer = TestServer.post(PATH + route, request.toString());
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	/** The filterable answered by a set, under the given index. */
	static ObjectNode set(String route, String xml, String index, JsonNode... filterables) throws Exception {
		// Only the first answered filterable is kept, and its index is overwritten with the
		// caller's so later reads can match it. Passing filterables makes the set extend them
		// instead of creating a new one.
		ObjectNode filterable = (ObjectNode) post(route, request(xml, filterables), 200).get("filterables").get(0);
		return filterable.put("index", index);
	}

	static String get(String domain, JsonNode filterable) throws Exception {
		return get(domain, "TypeXML", filterable);
	}

	/**
	 * Also checks that the answered expression carries the index of the filterable sent, so a
	 * mixed-up answer fails here.
	 */
	static String get(String domain, String type, JsonNode filterable) throws Exception {
		ObjectNode request = MAPPER.createObjectNode().put("cfgDomain", domain).put("typeExpr", type);
		request.set("configurable", configurable());
		request.putArray("filterables").add(filterable);
		JsonNode expressions = post("getEffectivityContent", request, 200).get("expressions");
		assertEquals(filterable.get("index").asText(), expressions.get(0).get("index").asText());
		return expressions.get(0).get("expression").asText();
	}

	@Test
	void setVariantCreatesAFilterableOnTheAttachedModel() throws Exception {
		// No filterables are sent, so setVariant creates one with index "1". Its variantExpression
		// lists RED as criterion and BIKE as dictionary.
		JsonNode filterable = post("setVariant", request(VARIANT), 200).get("filterables").get(0);
		assertEquals("1", filterable.get("index").asText());
		// The compiled form is text in which the XML quotes appear backslash-escaped, hence the
		// escaped quotes in the search.
		assertTrue(filterable.get("compiledForm").asText().contains("Option PID=\\\"" + RED + "\\\" Name=\\\"Red"));
		JsonNode couple = filterable.get("filterable").get("effectivity").get("expressionCouples").get(0);
		assertEquals(BIKE, couple.get("contextPID").asText());
		assertEquals("[\"" + RED + "\"]", couple.get("variantExpression").get("orderedListOfCriteria").toString());
		assertEquals("[\"" + BIKE + "\"]", couple.get("variantExpression").get("orderedListOfDictionaries").toString());
	}

	@Test
	void setEvolutionAddsToTheGivenFilterable() throws Exception {
		// The variant is set first and its answer passed to setEvolution. The criteria then hold
		// RED followed by BIKE_V1, in that order.
		JsonNode filterable = set("setEvolution", EVOLUTION, "frame-1", set("setVariant", VARIANT, "frame-1"));
		assertEquals("frame-1", filterable.get("index").asText());
		JsonNode variant = filterable.get("filterable").get("effectivity").get("expressionCouples").get(0).get("variantExpression");
		assertEquals("[\"" + RED + "\",\"" + BIKE_V1 + "\"]", variant.get("orderedListOfCriteria").toString());
		assertEquals(EVOLUTION, get("CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION", filterable));
	}

	@Test
	void getEffectivityContentReadsBackWhatWasSet() throws Exception {
		JsonNode filterable = set("setVariant", VARIANT, "wheel-1");
		assertEquals(VARIANT, get("CFG_DOMAIN_CONFIG_CHANGE_VARIANT", filterable));
		// A domain the filterable does not hold reads back as an empty expression.
		// TypeXSLTransformed gives the compact form Bike{Color{Red}}.
		assertEquals("", get("CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION", filterable));
		assertEquals("Bike{Color{Red}}", get("CFG_DOMAIN_CONFIG_CHANGE_VARIANT", "TypeXSLTransformed", filterable));
	}

	@Test
	void setVariantAcceptsAnExpressionWrittenOnSeveralLines() throws Exception {
		// Line breaks are put between all tags. The parsed criteria must stay the same as for the
		// single-line expression.
		JsonNode filterable = post("setVariant", request(VARIANT.replace("><", ">\n<")), 200).get("filterables").get(0);
		JsonNode couple = filterable.get("filterable").get("effectivity").get("expressionCouples").get(0);
		assertEquals("[\"" + RED + "\"]", couple.get("variantExpression").get("orderedListOfCriteria").toString());
	}

	@Test
	void unsetVariantKeepsTheEvolution() throws Exception {
		JsonNode both = set("setEvolution", EVOLUTION, "wheel-2", set("setVariant", VARIANT, "wheel-2"));
		// Unsetting the variant of a filterable holding both domains answers TO_UPDATE. The
		// answered filterable still reads back the evolution.
		JsonNode updated = post("unsetVariant", request(null, both), 200).get("filterables").get(0);
		assertEquals("TO_UPDATE", updated.get("status").asText());
		assertEquals("", get("CFG_DOMAIN_CONFIG_CHANGE_VARIANT", updated));
		assertEquals(EVOLUTION, get("CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION", updated));
	}

	@Test
	void unsetEvolutionRemovesAFilterableLeftEmpty() throws Exception {
		JsonNode evolutionOnly = set("setEvolution", EVOLUTION, "paint-1");
		// With its only domain removed, the filterable comes back TO_REMOVE. It keeps its index
		// but carries neither compiledForm nor filterable.
		JsonNode removed = post("unsetEvolution", request(null, evolutionOnly), 200).get("filterables").get(0);
		assertEquals("paint-1", removed.get("index").asText());
		assertEquals("TO_REMOVE", removed.get("status").asText());
		assertFalse(removed.has("compiledForm") || removed.has("filterable"));
	}

	@Test
	void unsetTellsEachFilterableByTheDomainsItHolds() throws Exception {
		JsonNode both = set("setEvolution", EVOLUTION, "both", set("setVariant", VARIANT, "both"));
		JsonNode variantOnly = set("setVariant", VARIANT, "variant");
		JsonNode evolutionOnly = set("setEvolution", EVOLUTION, "evolution");
		// Sent in the order both, variant, evolution, they come back as variant, evolution, both,
		// so statuses are matched by index, not position. Only-variant becomes TO_REMOVE,
		// only-evolution UNCHANGED, both TO_UPDATE.
		JsonNode out = post("unsetVariant", request(null, both, variantOnly, evolutionOnly), 200).get("filterables");
		assertEquals(3, out.size());
		assertEquals("variant TO_REMOVE", out.get(0).get("index").asText() + " " + out.get(0).get("status").asText());
		assertEquals("evolution UNCHANGED", out.get(1).get("index").asText() + " " + out.get(1).get("status").asText());
		assertEquals("both TO_UPDATE", out.get(2).get("index").asText() + " " + out.get(2).get("status").asText());
		assertEquals(EVOLUTION, get("CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION", out.get(1)));
	}

	@Test
	void setAndUnsetRefuseBadRequestsWithTheirErrorIds() throws Exception {
		// An evolution expression sent to setVariant gets 107.
		assertEquals(107, post("setVariant", request(EVOLUTION), 500).get("errorID").asInt());
		ObjectNode variantOnlyCriteria = request(EVOLUTION);
		((ArrayNode) variantOnlyCriteria.get("configurable").get("enabledCriteria")).remove(1);
		// With MODEL_VERSION removed from enabledCriteria, setEvolution gets 113. Request version
		// 2.0 gets 101. unsetVariant with no filterables gets 106.
		assertEquals(113, post("setEvolution", variantOnlyCriteria, 500).get("errorID").asInt());
		assertEquals(101, post("setVariant", request(VARIANT).put("version", "2.0"), 500).get("errorID").asInt());
		assertEquals(106, post("unsetVariant", request(null), 500).get("errorID").asInt());
		// an option of a model not attached (the Trike's Comfort seat): the engine refuses it
		assertTrue(post("setVariant", request(VARIANT.replace(RED, "5EED0000000000000000000000006033")), 500).get("errorMessage").asText()
				.contains("none of the dictionaries"));
		// A version given as an array instead of a string gets 110 from unsetEvolution.
		ObjectNode arrayAsVersion = request(null);
		arrayAsVersion.set("version", MAPPER.createArrayNode());
		assertEquals(110, post("unsetEvolution", arrayAsVersion, 500).get("errorID").asInt());
	}

	@Test
	void setRefusesToOverwriteAFilterableUsingCriteriaNotInTheDictionaries() throws Exception {
		// The answered filterable is altered so its only criterion is a PID absent from its
		// dictionaries. A later set on it is refused with 115 instead of overwriting it.
		ObjectNode unknown = set("setVariant", VARIANT, "hidden");
		((ArrayNode) unknown.get("filterable").get("effectivity").get("expressionCouples").get(0).get("variantExpression")
				.get("orderedListOfCriteria")).removeAll().add("5EED0000000000000000000000014999");
		JsonNode refused = post("setEvolution", request(EVOLUTION, unknown), 500);
		assertEquals(115, refused.get("errorID").asInt());
	}
}
