/*
 * Tests the navigation web services end to end through TestServer, covering configured-object
 * info, filterable expressions, variant grids, static mapping, context info, dictionaries,
 * evolutions and available options. The answer helper checks the three-digit status at the head of
 * each response and parses the JSON from index 4. post turns single quotes into double quotes, so
 * request bodies can be written inline. Most tests only read objects named by the constants. Two
 * tests also write through the matrix.db Context: one creates new objects, and one turns static
 * mapping on and then off again in a finally block.
 */
package com.lanvebex.plm.config.webservices.navigation_services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import matrix.db.AddPathParams;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.Relationship;
import testsupport.TestServer;

class ConfigNavigationWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/navigationServices/";
	static final String BIKE = "5EED0000000000000000000000000001";
	static final String BIKE_V1 = "5EED0000000000000000000000000002";
	static final String COLOR = "5EED0000000000000000000000000011";
	static final String RED = "5EED0000000000000000000000000012";
	static final String BLUE = "5EED0000000000000000000000000013";
	static final String CART = "5EED0000000000000000000000005001";
	static final String CART_CONTEXT = "5EED0000000000000000000000007004";
	static final String BASKET_RED = "5EED0000000000000000000000005151";
	static final String BASKET_BLUE = "5EED0000000000000000000000005152";
	static final String BASKET_PLAIN = "5EED0000000000000000000000005153";
	static final String BASKET_V1 = "5EED0000000000000000000000005154";
	static final String TRIKE_V1 = "5EED0000000000000000000000006002";
	/**
	 * Answers are compared against this as an ordered list, so the service must give the two
	 * instances in this order.
	 */
	static final List<String> WHEELS_ON_V1 = List.of("5EED0000000000000000000000006151", "5EED0000000000000000000000006152");
	/**
	 * An id that is expected to match no object, which lets the tests check error answers per
	 * entry.
	 */
	static final String UNKNOWN = "5EED0000000000000000000000059999";
	static final String CR_CART_001 = "5EED0000000000000000000000007032";
	static final String CART_BASKET_1 = "5EED0000000000000000000000007012";
	static final String CART_BASKET_2 = "5EED0000000000000000000000007013";
	static final String TRICYCLE = "5EED0000000000000000000000006011";
	static final String BASKET = "5EED0000000000000000000000005002";
	static final String RED_SMALL_BIKE = "5EED0000000000000000000000000021";
	static final ObjectMapper MAPPER = new ObjectMapper();

	static JsonNode answer(String answer, int status) throws Exception {
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	/**
	 * Every single quote in the body becomes a double quote, so no value sent through here may
	 * contain an apostrophe; bodies that need one are sent through TestServer.post directly.
	 */
	static JsonNode post(String route, String json, int status) throws Exception {
		return answer(TestServer.post(PATH + route, json.replace('\'', '"')), status);
	}

	@Test
	void configuredObjectInfoOfAConfiguredReferenceAndOfAnUnknownId() throws Exception {
		assertEquals("true", answer(TestServer.get(PATH + "getConfiguredObjectInfo/" + CART), 200).get("isConfigured").asText());
		// This literal is the same id as UNKNOWN; a lookup of a missing object fails the whole
		// call with 500 and a "does not exist" message.
		assertTrue(answer(TestServer.get(PATH + "getConfiguredObjectInfo/5EED0000000000000000000000059999"), 500)
				.get("errorMessage").asText().contains("does not exist"));
	}

	@Test
	void configuredObjectInfoOfAFeatureOfAModelVersionNamesTheModel() throws Exception {
		Context ctx = TestServer.context();
		// The random suffix keeps the new names unique, so repeated runs against the same database
		// do not collide.
		String suffix = UUID.randomUUID().toString();
		String model = create(ctx, "Model", "Scooter-" + suffix, "Model");
		String version = create(ctx, "Hardware Product", "Scooter V1-" + suffix, "Hardware Product");
		String feature = create(ctx, "Variant", "Wheel-" + suffix, "Configuration Feature");
		// The chain is model to version by Main Product, then version to feature by Configuration
		// Features, and the service must walk it back from the feature to the model.
		MQLCommand.exec(ctx, "add connection $1 from $2 to $3", "Main Product", model, version);
		MQLCommand.exec(ctx, "add connection $1 from $2 to $3", "Configuration Features", version, feature);

		JsonNode info = answer(TestServer.get(PATH + "getConfiguredObjectInfo/" + feature + "?cfgCtxt=1"), 200);
		// cfgCtxt=1 asks for contexts; the JSON pointer reads the physicalid of the first result,
		// which must be the model made above.
		assertEquals(model, info.at("/contexts/content/results/0/physicalid").asText());
	}

	@Test
	void multipleFilterableObjectInfoGivesTheStoredVariantExpressions() throws Exception {
		// A mixed list of ids: in this call an unknown id does not fail the request, which still
		// answers 200.
		JsonNode expressions = post("getMultipleFilterableObjectInfo", "{'version':'1.3','pidList':['" + BASKET_RED + "','" + BASKET_PLAIN
				+ "','" + UNKNOWN + "'],'output':{'view':'Current','domains':'Variant','targetFormat':'XML','withDescription':'NO'}}", 200)
				.get("expressions");
		assertEquals("YES", expressions.get(BASKET_RED).get("hasEffectivity").asText());
		assertTrue(expressions.get(BASKET_RED).get("content").get("Variant").asText().contains(RED));
		assertEquals("NO", expressions.get(BASKET_PLAIN).get("hasEffectivity").asText());
		// an unknown id among good ones answers its own error
		assertEquals("ERROR", expressions.get(UNKNOWN).get("status").asText());

		// as kept in a configuration revision
		JsonNode kept = post("getMultipleFilterableObjectInfo", "{'version':'1.3','configurationRev':'" + CR_CART_001 + "','pidList':['" + CART_BASKET_1
				+ "','" + CART_BASKET_2 + "'],'output':{'view':'Current','domains':'Variant','targetFormat':'XML','withDescription':'NO'}}", 200).get("expressions");
		// When a configurationRev is given, its own flag, hasConfigRevEffectivity, is read; the
		// expressions are those kept for each basket in that revision.
		assertEquals("YES", kept.get(CART_BASKET_1).get("hasConfigRevEffectivity").asText());
		assertTrue(kept.get(CART_BASKET_1).get("content").get("Variant").asText().contains(RED));
		assertTrue(kept.get(CART_BASKET_2).get("content").get("Variant").asText().contains(BLUE));
	}

	@Test
	void multipleFilterableObjectInfoByIndexGivesTextForATargetFormatInLowerCase() throws Exception {
		JsonNode expressions = post("getMultipleFilterableObjectInfo?indexBased=1", "{'version':'1.3','pidList':['" + BASKET_RED
				+ "'],'output':{'view':'Current','domains':'Variant','targetFormat':'txt','withDescription':'NO'}}", 200).get("expressions");
		// indexBased=1 with targetFormat "txt" in lower case must give text that starts with the
		// domain label rather than XML.
		assertTrue(expressions.get(BASKET_RED).get("content").get("Variant").asText().startsWith("ConfigChange_Variant: "), expressions.toString());
	}

	@Test
	void multipleFilterableObjectInfoRefusesAnUnknownVersion() throws Exception {
		JsonNode error = post("getMultipleFilterableObjectInfo", "{'version':'1.0','pidList':['" + BASKET_RED + "']}", 500);
		// Only the listed versions are accepted; "1.0" here is refused with 500 and an exact
		// message that quotes the version.
		assertTrue(error.get("errorMessage").asText().contains("Given version is incorrect : 1.0"));
	}

	@Test
	void configuredExpressionXSLTIsAStylesheet() throws Exception {
		assertTrue(answer(TestServer.get(PATH + "getConfiguredExpressionXSLT"), 200).get("xslt").get("content").asText()
				.contains("xsl:stylesheet"));
	}

	@Test
	void variantGridListsTheOptionsEachInstanceSelects() throws Exception {
		JsonNode grid = post("getFilterablesVariantGrid", "{'version':'1.0','mode':'Display','modelPID':'" + BIKE
				+ "','instances':[{'instancePID':'" + BASKET_RED + "'},{'instancePID':'" + BASKET_BLUE + "'}]}", 200);
		assertEquals(COLOR, grid.get("criterias").get("features").get(0).get("featurePID").asText());
		// Expressions follow the order of the instances sent, so index 0 is BASKET_RED giving RED
		// and index 1 is BASKET_BLUE giving BLUE.
		assertEquals(RED, grid.get("expressions").get(0).get("effectivity").get(0).get("optionSelection").get(0).get("optionPID").asText());
		assertEquals(BLUE, grid.get("expressions").get(1).get("effectivity").get(0).get("optionSelection").get(0).get("optionPID").asText());
	}

	@Test
	void staticMappingFollowsTheActivationSetting() throws Exception {
		String request = "{'version':'1.0','instanceIdList':['" + BASKET_RED + "']}";
		String settings = "/resources/modeler/configuration/settingsServices/setConfigurationSettings";
		try {
			// The setting is posted with plain double-quoted JSON and bypasses the status check of
			// the post helper.
			TestServer.post(settings, "{\"version\":\"1.0\",\"settings\":[{\"settingName\":\"StaticMappingActivation\",\"settingValue\":\"enable\"}]}");
			// Answers are keyed by instance id; BASKET_RED has no static mapping even with the
			// setting enabled.
			assertEquals("false", post("getStaticMapping", request, 200).get(BASKET_RED).get("hasStaticMapping").asText());

			// an instance mapped to the Red Small Bike: the applied view and mode are given when asked
			Context ctx = TestServer.context();
			// select physicalid dump makes the MQL command return the id of the new connection,
			// which the following steps then extend.
			String mapped = MQLCommand.exec(ctx, "add connection $1 from $2 to $3 select $4 dump", "VPMInstance", CART, BASKET, "physicalid");
			MQLCommand.exec(ctx, "modify connection $1 add interface $2", mapped, "ConfigStaticMapping");
			// The path added here ties the new connection to RED_SMALL_BIKE, which the next query
			// must report as filterID.
			new Relationship(mapped).addPath(ctx, new AddPathParams().setOwningObjectId(mapped).setPathType("SelectedConfigurationFilter")
					.addPathElement(new Path.Element(0, 1, "Product Configuration", RED_SMALL_BIKE, RED_SMALL_BIKE, RED_SMALL_BIKE, "", true)));
			// appliedView=1 and appliedMode=1 ask for the view and mode fields checked below.
			JsonNode applied = post("getStaticMapping?appliedView=1&appliedMode=1", "{'version':'1.0','instanceIdList':['" + mapped + "']}", 200).get(mapped);
			assertEquals(RED_SMALL_BIKE, applied.get("filterID").asText(), applied.toString());
			assertTrue(applied.has("view") && applied.has("mode"), applied.toString());
		} finally {
			// Runs even when an assertion fails, so later tests and runs find static mapping
			// disabled again.
			TestServer.post(settings, "{\"version\":\"1.0\",\"settings\":[{\"settingName\":\"StaticMappingActivation\",\"settingValue\":\"disable\"}]}");
		}
		// Once the setting is disabled, the same request must fail with 500 and an error
		// mentioning "disabled".
		assertTrue(post("getStaticMapping", request, 500).get("errorMessage").asText().contains("disabled"));
	}

	@Test
	void configurationContextInfoNamesTheAttachedModel() throws Exception {
		JsonNode info = post("getMultipleConfigurationContextInfo", "{'version':'1.0','pidList':['" + CART + "'],'cfgCtxt':'YES'}", 200);
		// cfgCtxt YES adds contextInfo next to referencesInfo; each context names its model and
		// the references it serves.
		assertEquals("YES", info.get("referencesInfo").get(0).get("hasConfigContext").asText());
		assertEquals(BIKE, info.get("contextInfo").get(0).get("modelPID").asText());
		assertEquals(CART, info.get("contextInfo").get(0).get("contextOf").get(0).asText());
		JsonNode asked = post("getMultipleConfigurationContextInfo", "{'version':'1.0','pidList':['" + CART
				+ "'],'cfgCtxt':'YES','modelMask':'Read','attributes':['Marketing Name']}", 200);
		// Asking for the Marketing Name attribute with a Read mask returns exactly that one
		// attribute, compared as serialized JSON.
		assertEquals("{\"Marketing Name\":\"Bike\"}", asked.get("contextInfo").get(0).get("content").get("results").get(0).toString());
	}

	@Test
	void effectivityValidityStatusOfStoredEffectivities() throws Exception {
		JsonNode instances = post("getEffectivityValidityStatus", "{'version':'1.0','domain':'Variant','view':'Current','instances':[{'pid':'"
				+ BASKET_RED + "'}]}", 200).get("instances");
		assertEquals("valid", instances.get(0).get(BASKET_RED).asText());
	}

	@Test
	void dicoAsXMLHoldsOnlyTheCriteriaAsked() throws Exception {
		// the Cart's configuration context stands for the dictionary of its model, the Bike
		for (String dictionary : new String[] { BIKE, CART_CONTEXT }) {
			// listOfImpacting is empty and listOfCriteria holds only RED, so the XML may hold only
			// that option of the dictionary.
			JsonNode dico = post("getDicoAsXML", "{'version':'1.0','BinaryList':[{'listOfDictionaries':['" + dictionary
					+ "'],'listOfImpacting':[],'listOfCriteria':['" + RED + "']}]}", 200);
			String xml = dico.get("XMLList").get(0).asText();
			// The answer must name the dictionary id sent, and the Red option must appear along
			// with its relation id.
			assertTrue(xml.contains("DictionaryPID=\"" + dictionary + "\"") && xml.contains("Name=\"Red\" RelPID=\"5EED0000000000000000000000000112\""), xml);
			// Blue belongs to the same dictionary but was not asked for, so it must be absent.
			assertTrue(!xml.contains("Name=\"Blue\""), xml);
		}
	}

	@Test
	void instancesWithoutEvolutionAreNotFrozen() throws Exception {
		JsonNode resources = post("instancesBelongToFrozenEvolution", "{'version':'1.0','resources':['" + BASKET_RED + "','" + BASKET_PLAIN + "','" + UNKNOWN + "']}", 200)
				.get("resources");
		// Results come back in request order, one per resource, with an unknown id given an error
		// message in its own slot.
		assertEquals(BASKET_RED, resources.get(0).get("identifier").asText());
		assertEquals("No", resources.get(0).get("isFrozenEvolution").asText());
		assertEquals("No", resources.get(1).get("isFrozenEvolution").asText());
		assertEquals("This physical id is not valid.", resources.get(2).get("errorMessage").asText());
	}

	@Test
	void occurrencesEffectivitiesGroupsTheOccurrencesByIdentifier() throws Exception {
		// Occurrences are grouped under their parent reference id, here CART, and the answer is
		// read back under the same key.
		JsonNode occ = post("getOccurrencesEffectivities", "{'version':'1.0','modelPID':'" + BIKE + "','view':'Current','format':'XML',"
				+ "'occurrences':{'" + CART + "':[{'identifier':'" + BASKET_RED + "'},{'identifier':'" + BASKET_BLUE + "'}]}}", 200)
				.get("occurrences").get(CART);
		assertEquals("Succeed", occ.get("status").asText());
		// instancePIDs keep the order of the identifiers sent, so BASKET_BLUE sits at index 1.
		assertEquals(BASKET_BLUE, occ.get("instancePIDs").get(1).asText());
	}

	@Test
	void impactedInstancesFromEvolutionsAreTheInstancesMentioningThem() throws Exception {
		JsonNode usage = post("getImpactedInstancesFromEvolutions", "{'version':'1.0','evolutionsIdentifiers':['" + BIKE_V1
				+ "'],'evolutionCriteriaUsage':'Mentioned'}", 200).get(BIKE_V1).get("mentionedBy");
		// Basket.4 names the evolution in its criteria dictionary and in its compiled form: it is given once
		List<String> instances = usage.findValuesAsText("instancePID");
		// findValuesAsText searches the whole answer, so this count shows the instance is listed
		// only once even though two sources name the evolution.
		assertEquals(1, Collections.frequency(instances, BASKET_V1), usage.toString());
		// Using the list position as an index into usage holds only while each mentionedBy entry
		// carries exactly one instancePID.
		assertEquals(CART, usage.get(instances.indexOf(BASKET_V1)).get("parentReferencePID").asText());
		// without a usage (BOTH), an instance whose compiled form holds the evolution both mentions and includes it
		JsonNode both = post("getImpactedInstancesFromEvolutions", "{'version':'1.0','evolutionsIdentifiers':['" + TRIKE_V1 + "']}", 200).get(TRIKE_V1);
		// Both lists are compared in order against WHEELS_ON_V1.
		assertEquals(WHEELS_ON_V1, both.get("mentionedBy").findValuesAsText("instancePID"));
		assertEquals(WHEELS_ON_V1, both.get("includedBy").findValuesAsText("instancePID"));
	}

	@Test
	void instancesFromEvolutionsFollowTheCriteriaDependencies() throws Exception {
		JsonNode instances = post("getInstancesFromEvolutions", "{'version':'1.0','evolutionsIdentifiers':['" + BIKE_V1 + "','" + BIKE + "']}", 200);
		// BIKE_V1 maps to its single instance, while BIKE, listed in the same request, gets an
		// empty array rather than being left out.
		assertEquals("[\"" + BASKET_V1 + "\"]", instances.get(BIKE_V1).toString());
		assertEquals("[]", instances.get(BIKE).toString());
		// convertValue turns the JSON array into a List so it can be compared, order included,
		// with WHEELS_ON_V1.
		assertEquals(WHEELS_ON_V1, MAPPER.convertValue(post("getInstancesFromEvolutions", "{'version':'1.0','evolutionsIdentifiers':['" + TRIKE_V1
				+ "']}", 200).get(TRIKE_V1), List.class));
	}

	@Test
	void availableFeaturesAndOptionsComeFromTheModelOfTheReference() throws Exception {
		JsonNode model = post("getAvailableFeaturesAndOptions", "{'version':'1.0','referencePID':'" + CART + "'}", 200).get("result").get(0);
		assertEquals(BIKE, model.get("modelPID").asText());
		JsonNode color = model.get("features").get(0);
		assertEquals("Color", color.get("name").asText());
		assertEquals("Red", color.get("options").get(0).get("name").asText());
		assertEquals("Yes", color.get("options").get(0).get("default").asText());
		// The Bike model must offer exactly two features, with Color first and Red as its default
		// option.
		assertEquals(2, model.get("features").size());

		// under Trike V1 the Comfort Seat, effective from V2 only, is not offered
		String underV1 = "{\\\"dom\\\":{\\\"CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION\\\":\\\"<Expression Domain='ConfigChange_Evolution'><TreeSeries"
				+ " Type='ProductState' Name='Trike'><Single PID='5EED0000000000000000000000006002'/></TreeSeries></Expression>\\\"}}";
		// The body is posted raw because the helper would turn the single quotes inside underV1
		// into double quotes; underV1 is JSON carried as a string inside the JSON body, hence the
		// double escaping.
		JsonNode seat = answer(TestServer.post(PATH + "getAvailableFeaturesAndOptions", "{\"version\":\"1.0\",\"referencePID\":\"" + TRICYCLE
				+ "\",\"workUnderCompiledForm\":\"" + underV1 + "\"}"), 200).get("result").get(0).get("features").get(0);
		// The compiled form limits the options to those effective under version 6002, which leaves
		// only Basic Seat.
		assertEquals(1, seat.get("options").size(), seat.toString());
		assertEquals("Basic Seat", seat.get("options").get(0).get("name").asText());
	}

	/**
	 * Creates the object at revision "A" in the vplm vault with the given policy, and returns its
	 * physical id so the tests can use it in routes and MQL.
	 */
	private static String create(Context ctx, String type, String name, String policy) throws Exception {
		BusinessObject bo = new BusinessObject(type, name, "A", "vplm");
		bo.create(ctx, policy);
		return bo.getPhysicalId(ctx);
	}
}
