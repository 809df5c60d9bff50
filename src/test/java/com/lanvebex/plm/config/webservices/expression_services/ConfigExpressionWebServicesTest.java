/*
 * Checks the expression services against objects already on the server: the Cart's baskets and the
 * Tricycle's wheels listed below. Small builders write the requests. path() and filterPath() build
 * occurrence paths, color() and trike() build expression XML, and form() and
 * onVersionWithComfortSeat() build compiled forms as JSON. byKey() indexes answer arrays so that
 * assertions do not depend on answer order where a test uses it. Requests that carry XML values
 * are built with Jackson ObjectNodes or escaped through xml(), so post() can tell them apart from
 * quote-written requests.
 */
package com.lanvebex.plm.config.webservices.expression_services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.FilterableFixture;
import testsupport.TestServer;

/**
 * The expression services on the seeded data: the Cart's baskets (Basket.1 Red, Basket.2 Blue,
 * Basket.3 without effectivity, Basket.4 on Bike V1) and the Tricycle's wheels on the Trike model
 * (Wheel.1 V1 or V2, Wheel.2 V1, Wheel.3 V2, Wheel.4 Unit 1, Wheel.5 Unit 1 or 2; V1 and Unit 1 frozen).
 */
class ConfigExpressionWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/expressionServices/";
	/**
	 * Common prefix of the ids below; each id is P followed by a four-character suffix.
	 */
	static final String P = "5EED000000000000000000000000";
	static final String BIKE = P + "0001", BIKE_V2 = P + "0003", RED = P + "0012", BLUE = P + "0013", CHANGE = P + "0031";
	static final String BASKET1 = P + "5151", BASKET2 = P + "5152", BASKET3 = P + "5153", BASKET4 = P + "5154";
	static final String TRIKE = P + "6001", TRIKE_V1 = P + "6002", TRIKE_V2 = P + "6003", UNIT1 = P + "6004", UNIT2 = P + "6005", COMFORT_SEAT = P + "6033";
	static final String WHEEL1 = P + "6151", WHEEL2 = P + "6152", WHEEL3 = P + "6153", WHEEL4 = P + "6154", WHEEL5 = P + "6155";
	static final ObjectMapper MAPPER = new ObjectMapper();

	static JsonNode post(String route, String request, int status) throws Exception {
		// requests are written with ' for " unless they hold values with quotes of their own
		String answer = TestServer.post(PATH + route, request.startsWith("{\"") ? request : request.replace('\'', '"'));
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	/** An XML value inside the request: its quotes escaped for JSON. */
	static String xml(String value) {
		// Turns ' into \" so that post()'s quote swap leaves an escaped JSON quote inside the
		// string value.
		return value.replace("'", "\\\"");
	}

	/** The array members of the answer by the value of their key field. */
	static Map<String, JsonNode> byKey(JsonNode array, String key) {
		// Keeps the answer's order. If two elements share a key value, the later one wins.
		Map<String, JsonNode> result = new LinkedHashMap<>();
		for (JsonNode element : array)
			result.put(element.get(key).asText(), element);
		return result;
	}

	static String path(String field, String... pids) {
		// For example path("instancePID", A, B) gives
		// {'path':[{'instancePID':'A'},{'instancePID':'B'}]}. The first id is the topmost level of
		// the path, as the filterValidation test reads it.
		StringBuilder sb = new StringBuilder("{'path':[");
		for (int i = 0; i < pids.length; i++)
			sb.append(i > 0 ? "," : "").append("{'").append(field).append("':'").append(pids[i]).append("'}");
		return sb.append("]}").toString();
	}

	static String filterPath(String... pids) {
		// Same shape as path(), but each level is identified by a physicalID attribute entry, the
		// form filterValidation reads.
		StringBuilder sb = new StringBuilder("{'path':[");
		for (int i = 0; i < pids.length; i++)
			sb.append(i > 0 ? "," : "").append("{'attributes':[{'name':'physicalID','value':'").append(pids[i]).append("'}]}");
		return sb.append("]}").toString();
	}

	/** A variant expression on one option of Color. */
	static String color(String option) {
		// Uses single quotes, so it has to go through xml() before being put into a quote-written
		// request.
		return "<Expression Domain='ConfigChange_Variant'><Context HolderType='Model' HolderName='Bike'><Feature Name='Color'><Option PID='" + option
				+ "'/></Feature></Context></Expression>";
	}

	/** An evolution expression on Trike model versions. */
	static String trike(String... versions) {
		// For example trike(TRIKE_V1, TRIKE_V2) gives one TreeSeries holding two Single entries,
		// meaning either version.
		StringBuilder sb = new StringBuilder("<Expression Domain='ConfigChange_Evolution'><TreeSeries Type='ProductState' Name='Trike'>");
		for (String version : versions)
			sb.append("<Single PID='").append(version).append("'/>");
		return sb.append("</TreeSeries></Expression>").toString();
	}

	/** A compiled form of one domain: the source, extended by the XML of an unpublished change when one is given. */
	static String form(String domain, String source, String extension) {
		// Gives {"dom":{domain:source}}. With an extension it also gives one CFG_OPERATION_EXTEND
		// entry in "ops", for CHANGE in the Unpublished state, carrying the extension XML and the
		// domain it applies to.
		ObjectNode form = MAPPER.createObjectNode();
		form.putObject("dom").put(domain, source);
		if (extension != null)
			form.putArray("ops").addObject().put("op", "CFG_OPERATION_EXTEND").put("chg", CHANGE).put("st", "Unpublished").put("xml", extension)
					.putArray("dom").add(domain);
		return form.toString();
	}

	/** The statuses of Basket.1 and Basket.2 under the filter (an XML or a compiled form). */
	static String basketsUnder(String filter) throws Exception {
		// Built with Jackson so a filter holding single quotes or JSON is sent as it is. The
		// filterPath strings are converted to double quotes before parsing. Returns the two
		// statuses joined by a space, e.g. "invalid valid".
		ObjectNode request = MAPPER.createObjectNode().put("version", "1.0");
		request.putObject("filter").put("format", "bin").put("value", filter);
		request.putObject("occurrences").set("paths", MAPPER.readTree(("[" + filterPath(BASKET1) + "," + filterPath(BASKET2) + "]").replace('\'', '"')));
		JsonNode paths = post("filterValidation", request.toString(), 200).get("occurrences").get("paths");
		return paths.get(0).get("status").asText() + " " + paths.get(1).get("status").asText();
	}

	@Test
	void filterValidationKeepsTheOccurrencesTheFilterSelectsAndCutsBelowAnInvalidOne() throws Exception {
		String redFilter = color(RED);
		JsonNode answer = post("filterValidation", "{'version':'1.0','filter':{'format':'bin','value':'" + xml(redFilter) + "'},'occurrences':{'paths':["
				+ filterPath(BASKET1) + "," + filterPath(BASKET2) + "," + filterPath(BASKET3) + "," + filterPath(BASKET2, BASKET1) + "]},'detailedResults':'YES'}", 200);
		JsonNode paths = answer.get("occurrences").get("paths");
		assertEquals("SUCCEEDED", answer.get("occurrences").get("status").asText(), answer.toString());
		assertEquals("valid", paths.get(0).get("status").asText());
		assertEquals("invalid", paths.get(1).get("status").asText());
		// Basket.3 has no effectivity. Its status is read from its single path level rather than
		// from the path entry.
		assertEquals("empty", paths.get(2).get("path").get(0).get("status").asText());
		// Basket.1 is Red, but its parent on the path is filtered out
		assertEquals("invalid", paths.get(3).get("path").get(1).get("status").asText(), paths.toString());
		// a criterion by name selects as by PID; a root option (as a product configuration's filter holds it) lists its variant
		assertEquals("invalid valid", basketsUnder(redFilter.replace("PID='" + RED, "Name='Blue")));
		assertEquals("invalid valid", basketsUnder("{\"filter\":\"<Option PID='" + BLUE + "'/>\",\"mode\":2}"));

		// The filter value is never evaluated here: an empty paths array is refused first.
		assertTrue(post("filterValidation", "{'version':'1.0','filter':{'format':'bin','value':'x'},'occurrences':{'paths':[]}}", 500)
				.get("errorMessage").asText().contains("\"paths\" is Empty"));
	}

	@Test
	void whereUsedOfAnOptionFindsTheInstancesUsingItWithTheOperatorAsked() throws Exception {
		String instances = "'instances':[{'physicalID':'" + BASKET1 + "'},{'physicalID':'" + BASKET2 + "'},{'physicalID':'" + BASKET3 + "'}]";
		// With a single selection, OR reduces to "uses Red". detailedResults adds a details array
		// naming the selections each used instance matched.
		JsonNode red = post("whereUsed", "{'version':'1.0','operator':'OR','expressionView':'Current','detailedResults':'YES'," + instances
				+ ",'selections':[{'optionID':'" + RED + "','modelID':'" + BIKE + "'}]}", 200);
		Map<String, JsonNode> status = byKey(red.get("instances"), "physicalID");
		assertEquals("used", status.get(BASKET1).get("status").asText(), red.toString());
		assertEquals("unused", status.get(BASKET2).get("status").asText());
		assertEquals("unused", status.get(BASKET3).get("status").asText());
		assertEquals(RED, byKey(red.get("details"), "physicalID").get(BASKET1).get("usedSelections").get(0).get("optionID").asText());

		String both = ",'selections':[{'optionID':'" + RED + "'},{'optionID':'" + BLUE + "'}]}";
		JsonNode or = post("whereUsed", "{'version':'1.0','operator':'OR','expressionView':'Current'," + instances + both, 200);
		// Same instances and the same two options, without a model id. OR counts Basket.2 (Blue)
		// as used, while AND leaves Basket.1 unused because it holds Red only.
		JsonNode and = post("whereUsed", "{'version':'1.0','operator':'AND','expressionView':'Current'," + instances + both, 200);
		assertEquals("used", byKey(or.get("instances"), "physicalID").get(BASKET2).get("status").asText(), or.toString());
		assertEquals("unused", byKey(and.get("instances"), "physicalID").get(BASKET1).get("status").asText(), and.toString());

		// an unpublished change extending Red to Blue is applied in the Projected view only
		ObjectNode extended = MAPPER.createObjectNode().put("version", "1.0").put("operator", "OR").put("expressionView", "Current").put("withBinaries", "yes");
		// With withBinaries set, the compiled form given here is evaluated instead of the stored
		// one: Red, extended to Blue by the unpublished change.
		extended.putArray("instances").addObject().put("physicalID", BASKET1).put("V_CompiledExpression", form("CFG_DOMAIN_CONFIG_CHANGE_VARIANT", color(RED), color(BLUE)));
		extended.putArray("selections").addObject().put("optionID", BLUE);
		assertEquals("unused", post("whereUsed", extended.toString(), 200).get("instances").get(0).get("status").asText());
		assertEquals("used", post("whereUsed", extended.put("expressionView", "Projected").toString(), 200).get("instances").get(0).get("status").asText());

		// The operator is checked before any evaluation, and the message names the refused value.
		assertTrue(post("whereUsed", "{'version':'1.0','operator':'XOR','expressionView':'Current'," + instances + both, 500)
				.get("errorMessage").asText().contains("XOR"));
	}

	@Test
	void availableDomainsAreTheDomainsTheEffectivitiesValuate() throws Exception {
		// One domain list per pid. An instance without effectivity gives NoEff, and Basket.4, on
		// Bike V1, gives Evolution. An empty pidList is refused with status 500.
		JsonNode answer = post("getAvailableDomains", "{'version':'1.0','pidList':['" + BASKET1 + "','" + BASKET3 + "','" + BASKET4 + "']}", 200);
		assertEquals("[\"Variant\"]", answer.get(BASKET1).toString(), answer.toString());
		assertEquals("[\"NoEff\"]", answer.get(BASKET3).toString());
		assertEquals("[\"Evolution\"]", answer.get(BASKET4).toString());
		post("getAvailableDomains", "{'version':'1.0','pidList':[]}", 500);
	}

	@Test
	void availableDomainsAreGivenWhenAnInstanceFlaggedWithEffectivityHasNoneAttached() throws Exception {
		Context context = TestServer.context();
		// A fresh instance with no effectivity attached, whose flag is then set to TRUE straight
		// in the database. The request must still answer 200 and give Basket.1 its domain.
		String flagged = FilterableFixture.reference(context).instance(context);
		MQLCommand.exec(context, "modify connection $1 PLMInstance.V_hasConfigEffectivity TRUE", flagged);
		JsonNode answer = post("getAvailableDomains", "{'version':'1.0','pidList':['" + BASKET1 + "','" + flagged + "']}", 200);
		assertEquals("[\"Variant\"]", answer.get(BASKET1).toString(), answer.toString());
	}

	@Test
	void criteriasStatusNamesTheCriteriaOfTheStoredOrGivenCompiledForm() throws Exception {
		// A unit criterion given as XML for Wheel.2, escaped through xml() before being put into
		// the request.
		String givenUnit = "<Expression Domain='ConfigChange_Evolution'><TreeSeries Type='Unit' Name='Trike'><Single PID='" + UNIT2 + "'/></TreeSeries></Expression>";
		JsonNode answer = post("getEffectivitiesCriteriasStatus", "{'version':'1.0','instances':[{'pid':'" + BASKET1 + "'},{'pid':'" + BASKET4
				+ "'},{'pid':'" + WHEEL2 + "','compiledExpression':'" + xml(givenUnit) + "'}]}", 200);
		Map<String, JsonNode> status = byKey(answer.get("instances"), "pid");
		assertEquals("[\"feature\"]", status.get(BASKET1).get("criteriasStatus").toString(), answer.toString());
		assertEquals("[\"productState\"]", status.get(BASKET4).get("criteriasStatus").toString());
		// the compiled form given wins over the stored one (Wheel.2 is on a model version)
		assertEquals("[\"unit\"]", status.get(WHEEL2).get("criteriasStatus").toString());

		// withBinaries accepts only recognised values, so MAYBE is refused with status 500.
		post("getEffectivitiesCriteriasStatus", "{'version':'1.0','withBinaries':'MAYBE','instances':[{'pid':'" + BASKET1 + "'}]}", 500);
	}

	@Test
	void boundAnalysisGivesTheFirstAndLastModelVersionOfAnEvolutionExpression() throws Exception {
		// With leaf YES, each bound gives its origin (first model version) and its leaf (last
		// one). Wheel.1, on V1 or V2, gives V1 and V2.
		JsonNode answer = post("evolutionExpressionBoundAnalysis", "{'expressionHolders':['" + WHEEL1 + "','" + BASKET1 + "'],'leaf':'YES'}", 200);
		Map<String, JsonNode> holders = byKey(answer.get("expressionHolders"), "identifier");
		JsonNode model = holders.get(WHEEL1).get("models").get(0);
		assertEquals(TRIKE, model.get("identifier").asText(), answer.toString());
		assertEquals(TRIKE_V1, model.get("bounds").get(0).get("origin").get("identifier").asText());
		assertEquals(TRIKE_V2, model.get("bounds").get(0).get("leaf").get("identifier").asText());
		// a variant effectivity has no evolution bounds
		assertTrue(holders.get(BASKET1).get("errorMessage").asText().contains("no evolution expression"));

		// a negated criterion given by name: the formula holds on Bike V2 only, answered by its id
		String notV1 = FilterableFixture.reference(TestServer.context()).instanceWith(TestServer.context(), "CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION",
						"<Expression Domain='ConfigChange_Evolution'><Not><TreeSeries Type='ProductState' Name='Bike'><Single Name='Bike V1'/></TreeSeries></Not></Expression>");
		JsonNode onV2 = post("evolutionExpressionBoundAnalysis", "{'expressionHolders':['" + notV1 + "','" + WHEEL5 + "'],'leaf':'YES'}", 200);
		JsonNode bounds = byKey(onV2.get("expressionHolders"), "identifier").get(notV1).get("models").get(0).get("bounds").get(0);
		assertEquals(BIKE_V2 + " " + BIKE_V2, bounds.get("origin").get("identifier").asText() + " " + bounds.get("leaf").get("identifier").asText(), onV2.toString());
		// Wheel.5 is effective on units, so its bound is typed UNITS rather than by model version.
		assertEquals("UNITS", byKey(onV2.get("expressionHolders"), "identifier").get(WHEEL5).get("models").get(0).get("bounds").get(0).get("type").asText());

		JsonNode noLeaf = post("evolutionExpressionBoundAnalysis", "{'expressionHolders':['" + WHEEL1 + "'],'leaf':'NO'}", 200);
		// With leaf NO, the bound has an origin only.
		assertFalse(noLeaf.get("expressionHolders").get(0).get("models").get(0).get("bounds").get(0).has("leaf"), noLeaf.toString());
		post("evolutionExpressionBoundAnalysis", "{'expressionHolders':[]}", 500);
	}

	/** A Trike effectivity on a model version and the Comfort seat, as the engine compiles it. */
	static String onVersionWithComfortSeat(String version) {
		ObjectNode form = MAPPER.createObjectNode();
		// Two domains in one form: an evolution on the given Trike version and a variant on the
		// Comfort seat. The "models" list names Trike.
		form.putObject("dom")
				.put("CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION", "<Expression Domain='ConfigChange_Evolution'><TreeSeries Type='ProductState' Name='Trike'><Single PID='"
						+ version + "'/></TreeSeries></Expression>")
				.put("CFG_DOMAIN_CONFIG_CHANGE_VARIANT", "<Expression Domain='ConfigChange_Variant'><Context HolderType='Model' HolderName='Trike'>"
						+ "<Feature Name='Seat'><Option PID='" + COMFORT_SEAT + "'/></Feature></Context></Expression>");
		form.putArray("models").add(TRIKE);
		return form.toString();
	}

	@Test
	void coherencyFindsTheOptionsUsedOutsideTheirModelVersions() throws Exception {
		// the Comfort seat is only offered from Trike V2 on
		ObjectNode request = MAPPER.createObjectNode().put("version", "1.0").put("view", "Current").put("withBinaries", "Yes");
		ArrayNode resources = request.putArray("resources");
		// Wheel.2 pairs the seat with V1, where the seat is not offered, and Wheel.3 pairs it with
		// V2. Both forms are sent because withBinaries is set.
		resources.addObject().put("identifier", WHEEL2).put("compiledExpression", onVersionWithComfortSeat(TRIKE_V1));
		resources.addObject().put("identifier", WHEEL3).put("compiledExpression", onVersionWithComfortSeat(TRIKE_V2));
		JsonNode light = post("checkEffectivityCoherency", request.toString(), 200);
		// Without requireFullAnalysis no coherency check is run, and each resource is answered "No
		// Analysis Done".
		assertEquals("No Analysis Done", byKey(light.get("resources"), "identifier").get(WHEEL2).get("status").asText(), light.toString());

		// put() changes the same request, so every later post keeps requireFullAnalysis and adds
		// its own field: evolutionAxis, then the refused view.
		JsonNode full = post("checkEffectivityCoherency", request.put("requireFullAnalysis", "Yes").toString(), 200);
		Map<String, JsonNode> status = byKey(full.get("resources"), "identifier");
		assertEquals("AtLeastOneInconsistent", full.get("globalStatus").asText(), full.toString());
		assertEquals("Invalid", status.get(WHEEL2).get("status").asText());
		assertEquals("[\"" + COMFORT_SEAT + "\"]", status.get(WHEEL2).get("inconsistencyDetails").get(0).get("inconsistentOptionList").toString());
		assertEquals("Valid", status.get(WHEEL3).get("status").asText());
		// the manufacturing plan axis is analysed as the model version one
		JsonNode plans = post("checkEffectivityCoherency", request.put("evolutionAxis", "Manufacturing Plan").toString(), 200);
		assertEquals("Invalid", byKey(plans.get("resources"), "identifier").get(WHEEL2).get("status").asText(), plans.toString());

		assertTrue(post("checkEffectivityCoherency", request.put("view", "Sideways").toString(), 500).get("errorMessage").asText().contains("Sideways"));
	}

	@Test
	void occurrenceEffectivitiesAreTranslatedToTheirUnits() throws Exception {
		// Two occurrences for the Trike model in the Current view. unitsXML YES adds the unit
		// expression as XML to each answer.
		JsonNode answer = post("getOccurrencesEffectivitiesAsUnits", "{'version':'1.0','modelIdentifier':'" + TRIKE + "','view':'Current','unitsXML':'YES','occurrences':["
				+ path("instanceIdentifier", WHEEL5) + "," + path("instanceIdentifier", WHEEL2) + "]}", 200);
		JsonNode occurrences = answer.get("occurrences");
		// One occurrence succeeds and one fails, so the global status is PartiallyFailed rather
		// than Failed.
		assertEquals("PartiallyFailed", answer.get("GlobalStatus").asText(), answer.toString());
		assertEquals("Success", occurrences.get(0).get("status").asText());
		// Wheel.5, on Unit 1 or 2, gives both units, listed as text in that order.
		assertEquals("[" + UNIT1 + ", " + UNIT2 + "]", occurrences.get(0).get("viewCurrentUnits").asText());
		assertTrue(occurrences.get(0).get("viewCurrentXML").asText().contains(UNIT2));
		assertFalse(occurrences.get(0).has("viewProjectedUnits"));
		// Wheel.2 is effective on a model version, not on units
		assertEquals("Failed", occurrences.get(1).get("status").asText());
		// a unit of the Bike is none of the Trike's
		String bikeUnit = "<Expression Domain='ConfigChange_Evolution'><TreeSeries Type='Unit' Name='Bike'><Single PID='" + P + "0004'/></TreeSeries></Expression>";
		// With withBinaries YES, the compiled expression given on the path level is evaluated
		// instead of the stored one.
		assertEquals("Failed", post("getOccurrencesEffectivitiesAsUnits", "{'version':'1.0','modelIdentifier':'" + TRIKE + "','withBinaries':'YES','view':'Current','occurrences':[{'path':[{'instanceIdentifier':'"
				+ WHEEL4 + "','compiledExpression':'" + xml(bikeUnit) + "'}]}]}", 200).get("occurrences").get(0).get("status").asText());

		// An unknown view refuses the whole request with status 500.
		post("getOccurrencesEffectivitiesAsUnits", "{'version':'1.0','modelIdentifier':'" + TRIKE + "','view':'Sometimes','occurrences':["
				+ path("instanceIdentifier", WHEEL4) + "]}", 500);
	}

	@Test
	void commonAndSpecificOccurrencesOfTwoOptions() throws Exception {
		// Three single-level paths, evaluated against the Red and Blue options of the Bike model.
		String request = "{'version':'1.0','modelPID':'" + BIKE + "','criteriaPIDs':['" + RED + "','" + BLUE + "'],'occurrences':["
				+ path("instancePID", BASKET1) + "," + path("instancePID", BASKET2) + "," + path("instancePID", BASKET3) + "]}";
		JsonNode common = post("commonOccurrencesFromCriterias", request, 200).get("occurrences");
		JsonNode specific = post("specificOccurrencesFromCriterias", request, 200).get("occurrences");
		// Basket.1 (Red) and Basket.2 (Blue) are specific to one option, Basket.3 (no effectivity) common to both
		assertEquals("Invalid", common.get(0).get("status").asText(), common.toString());
		assertEquals("Invalid", common.get(1).get("status").asText());
		assertEquals("Valid", common.get(2).get("status").asText());
		assertEquals("Valid", specific.get(0).get("status").asText(), specific.toString());
		assertEquals("Valid", specific.get(1).get("status").asText());
		assertEquals("Invalid", specific.get(2).get("status").asText());
		// A valid occurrence lists its path as the text of the pids field.
		assertEquals("[" + BASKET1 + "]", common.get(0).get("pids").asText());

		// one option only: Basket.1 is common to Red, Basket.2 is not
		JsonNode redOnly = post("commonOccurrencesFromCriterias", request.replace(",'" + BLUE + "'", ""), 200).get("occurrences");
		assertEquals("Valid", redOnly.get(0).get("status").asText(), redOnly.toString());
		assertEquals("Invalid", redOnly.get(1).get("status").asText());

		// Empty criteria and occurrences are refused with status 500.
		post("specificOccurrencesFromCriterias", "{'version':'1.0','modelPID':'" + BIKE + "','criteriaPIDs':[],'occurrences':[]}", 500);
	}

	@Test
	void frozenEvolutionsAreTheFrozenModelVersionsAndUnitsTheEffectivityUses() throws Exception {
		JsonNode answer = post("getFrozenEvolutionsForInstances", "{'version':'1.0','modelPID':'" + TRIKE + "','resources':[{'identifier':'" + WHEEL2
				+ "'},{'identifier':'" + WHEEL3 + "'},{'identifier':'" + WHEEL5 + "'}]}", 200);
		Map<String, JsonNode> resources = byKey(answer.get("resources"), "identifier");
		// Each resource answer is keyed by model id. Wheel.2 uses the frozen V1, and Wheel.5 uses
		// the frozen Unit 1 out of its two units.
		assertEquals("[\"" + TRIKE_V1 + "\"]", resources.get(WHEEL2).get(TRIKE).get("frozenModelVersions").toString(), answer.toString());
		// V2 is in work: nothing frozen
		assertFalse(resources.get(WHEEL3).has(TRIKE));
		assertEquals("[\"" + UNIT1 + "\"]", resources.get(WHEEL5).get(TRIKE).get("frozenUnits").toString());

		// The model has to be given as modelPID. A request with modelVersionPID only is refused
		// with status 500.
		post("getFrozenEvolutionsForInstances", "{'version':'1.0','modelVersionPID':'" + TRIKE_V1 + "','resources':[{'identifier':'" + WHEEL2 + "'}]}", 500);
	}

	@Test
	void anEvolutionRangeIsCoveredOnlyByAllTheRangesImplementingIt() throws Exception {
		// The range array is left open so that each call closes it: once with Wheel.3 added, once
		// as it is. Wheel.1 (V1 or V2) is covered by Wheel.2 (V1) and Wheel.3 (V2) together, but
		// not by Wheel.2 alone.
		String request = "{'version':'1.0','modelPID':'" + TRIKE + "','view':'Current','withCompiledBinaries':'No','evolutionEffectivityRange':{'instancePhysicalID':'"
				+ WHEEL1 + "'},'evolutionEffectivitiesRanges':[{'instancePhysicalID':'" + WHEEL2 + "'}";
		assertEquals("Yes", post("isEvolutionEffectivitiesCoverGivenEvolutionRange", request + ",{'instancePhysicalID':'" + WHEEL3 + "'}]}", 200)
				.get("isCovered").asText());
		assertEquals("No", post("isEvolutionEffectivitiesCoverGivenEvolutionRange", request + "]}", 200).get("isCovered").asText());
		// V1 extended to V2 by an unpublished change covers it in the Projected view only
		String evolution = "CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION";
		ObjectNode extended = MAPPER.createObjectNode().put("version", "1.0").put("modelPID", TRIKE).put("view", "Current").put("withCompiledBinaries", "Yes");
		// withCompiledBinaries set, so the given forms are used. The range is V1 or V2, and the
		// one covering form is V1, extended to V2 by the unpublished change.
		extended.putObject("evolutionEffectivityRange").put("instancePhysicalID", WHEEL1).put("effectivityCompiledForm", form(evolution, trike(TRIKE_V1, TRIKE_V2), null));
		extended.putArray("evolutionEffectivitiesRanges").addObject().put("instancePhysicalID", WHEEL2).put("effectivityCompiledForm", form(evolution, trike(TRIKE_V1), trike(TRIKE_V2)));
		assertEquals("No", post("isEvolutionEffectivitiesCoverGivenEvolutionRange", extended.toString(), 200).get("isCovered").asText());
		assertEquals("Yes", post("isEvolutionEffectivitiesCoverGivenEvolutionRange", extended.put("view", "Projected").toString(), 200).get("isCovered").asText());
		// a definition range without effectivity: the engine failure becomes the service's own message
		assertTrue(post("isEvolutionEffectivitiesCoverGivenEvolutionRange", request.replace(WHEEL1, BASKET3) + "]}", 500)
				.get("errorMessage").asText().contains("could not be computed"));
	}
}
