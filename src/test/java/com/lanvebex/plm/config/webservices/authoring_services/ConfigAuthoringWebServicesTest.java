/*
 * Drives the configuration authoring routes end to end through TestServer. Each test builds a
 * fresh reference and instance with FilterableFixture, posts a request, and checks both the answer
 * and the effectivity that read() gets back through the navigation route. Requests are written
 * with single quotes, which json() turns into JSON. answer() splits the status code from the body.
 * Jobs that need a work-under are called straight through JSonUtilities with a Context from
 * underChange(), because that Context carries the change id in its "Change Id" custom data. The
 * static mapping test switches a server-wide setting on and sets it back to disable in a finally
 * block.
 */
package com.lanvebex.plm.config.webservices.authoring_services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.lanvebex.platform.model.services.util.Pair;
import com.lanvebex.plm.config.webservices.JSonUtilities;
import com.lanvebex.plm.config.webservices.authoring_services.args.ConfiguredObjectInfoRequiredFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.EvolveInstanceArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.ExtendEffectivitiesFacets;
import com.lanvebex.plm.config.webservices.authoring_services.args.UnsetMultipleFilterableObjectInfoArgs;
import com.lanvebex.plm.config.webservices.authoring_services.args.UpdateStaticMappingDefinition;
import com.lanvebex.plm.config.webservices.authoring_services.output.AuthoringServicesOutputBuilder;
import com.lanvebex.plm.config.webservices.authoring_services.output.setEffectivityOutputBuilder;
import com.lanvebex.plm.config.webservices.utils.ConfigWebServicesHelper;
import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.FilterableFixture;
import testsupport.TestServer;

/** The authoring routes of the configuration application, on references and instances each test creates. */
class ConfigAuthoringWebServicesTest {

	/**
	 * Route prefix that post() appends each route name to. Routes with query parameters also pass
	 * through it, in jobAnswersWithTheLicenceRefusal.
	 */
	static final String PATH = "/resources/modeler/configuration/authoringServices/";
	/**
	 * Navigation route that read() and the projected check post to, so the tests can see what a
	 * job stored.
	 */
	static final String NAV = "/resources/modeler/configuration/navigationServices/getMultipleFilterableObjectInfo";
	static final String SETTINGS = "/resources/modeler/configuration/settingsServices/setConfigurationSettings";
	/**
	 * Physical ids of objects held by the test server. The tests use them as model, feature,
	 * option, product configuration and change ids in requests.
	 */
	static final String BIKE = "5EED0000000000000000000000000001";
	static final String COLOR = "5EED0000000000000000000000000011";
	static final String RED = "5EED0000000000000000000000000012";
	static final String BLUE = "5EED0000000000000000000000000013";
	static final String RED_SMALL_BIKE = "5EED0000000000000000000000000021";
	/**
	 * Change that underChange() puts on the session. COMPLETE_CHANGE_ACTION replaces it in one
	 * call, to reach the refusal given for a complete change.
	 */
	static final String CHANGE_ACTION = "5EED0000000000000000000000004031";
	static final String COMPLETE_CHANGE_ACTION = "5EED0000000000000000000000007042";
	static final ObjectMapper MAPPER = new ObjectMapper();

	// ---------------------------------------------------------------- jobs that run

	@Test
	void unsetFilterableObjectInfoRemovesTheVariantThenWarnsThatNoneIsLeft() throws Exception {
		// The first unset clears the only effectivity, so hasEffectivity reads NO. The second
		// unset on the same instance still answers 200, now with a per-domain Warning and code 05
		// rather than an error.
		String instance = instanceWithVariant(reference(), RED);
		JsonNode unset = post("unsetFilterableObjectInfo", "{'version':'1.0','pid':'" + instance + "','unset':['Variant']}", 200);
		assertEquals("Success", unset.get("unset").get("Variant").get("status").asText());
		assertEquals("NO", read(instance).get("hasEffectivity").asText());

		JsonNode again = post("unsetFilterableObjectInfo", "{'version':'1.0','pid':'" + instance + "','unset':['Variant']}", 200);
		assertEquals("Warning", again.get("unset").get("Variant").get("status").asText());
		assertEquals("05", again.get("unset").get("Variant").get("errorCode").asText());
	}

	@Test
	void unsetMultipleFilterableObjectInfoUnsetsEachInstanceAndRefusesTheCoupledDomain() throws Exception {
		// Both instances hang under one parent. Each unsetList entry gets its own status, so the
		// Error (code 06) on blue's ConfigChange does not stop red from being unset, and blue
		// keeps its Variant content.
		String parent = reference();
		String red = instanceWithVariant(parent, RED);
		String blue = instanceWithVariant(parent, BLUE);
		JsonNode list = post("unsetMultipleFilterableObjectInfo", "{'version':'1.0','unsetList':[{'pid':'" + red
				+ "','unset':['Variant']},{'pid':'" + blue + "','unset':['ConfigChange']}]}", 200).get("unsetList");
		assertEquals(red, list.get(0).get("pid").asText());
		assertEquals("Success", list.get(0).get("Variant").get("status").asText());
		// decoupling is activated: the coupled domain may not be unset on a decoupled effectivity
		assertEquals("Error", list.get(1).get("ConfigChange").get("status").asText());
		assertEquals("06", list.get(1).get("ConfigChange").get("errorCode").asText());
		assertEquals("NO", read(red).get("hasEffectivity").asText());
		assertTrue(read(blue).get("content").get("Variant").asText().contains(BLUE));

		// An empty unsetList is refused as a whole, with status 500 and the reader's message.
		JsonNode error = post("unsetMultipleFilterableObjectInfo", "{'version':'1.0','unsetList':[]}", 500);
		assertTrue(error.get("errorMessage").asText().contains("\"unsetList\" is empty"));
	}

	@Test
	void unsetVariantEffectivitiesLeavesTheInstanceWithoutEffectivity() throws Exception {
		String instance = instanceWithVariant(reference(), BLUE);
		// The answer carries an upper-case GlobalStatus, and one result per pid with the instance
		// under "existing".
		JsonNode answer = post("unsetVariantEffectivities", "{'version':'1.0','output':{'view':'Current','domains':'Variant'},'unsetList':['"
				+ instance + "']}", 200);
		assertEquals("SUCCESS", answer.get("GlobalStatus").asText());
		assertEquals(instance, answer.get("results").get(0).get("existing").get("pid").asText());
		assertEquals("NO", read(instance).get("hasEffectivity").asText());
	}

	@Test
	void unsetEvolutionEffectivitiesReportsEachInstanceWithoutAnEvolution() throws Exception {
		String parent = reference();
		String red = instanceWithVariant(parent, RED);
		String blue = instanceWithVariant(parent, BLUE);
		// Both instances carry only a variant effectivity, so each of the two results is a WARNING
		// with code 08 and the request still answers 200.
		JsonNode answer = post("unsetEvolutionEffectivities", "{'version':'1.0','output':{'view':'Current','domains':'Variant'},'unsetList':['"
				+ red + "','" + blue + "']}", 200);
		assertEquals(2, answer.get("results").size());
		for (JsonNode result : answer.get("results")) {
			assertEquals("WARNING", result.get("status").asText());
			assertEquals("08", result.get("errorCode").asText());
		}
		// the variant domain stays
		assertTrue(read(red).get("content").get("Variant").asText().contains(RED));
	}

	@Test
	void extendEffectivitiesNeedsAWorkUnderAndExtendsTheEffectivityWithTheChange() throws Exception {
		String instance = instanceWithVariant(reference(), RED);
		// Over HTTP the session holds no change id, so the route answers 500 before touching the
		// instance.
		assertTrue(post("extendEffectivities", "{'version':'1.0','resources':['" + instance + "']}", 500).get("errorMessage").asText()
				.contains("without Work Under"));

		// under a complete change the checks of Add refuse the instance
		Context complete = underChange();
		// Overrides the change id that underChange() set. Each call of underChange() returns a new
		// Context, so this override does not reach the call further down.
		complete.setCustomData("Change Id", COMPLETE_CHANGE_ACTION);
		// The direct call returns a builder rather than an HTTP answer, so the refusal shows up as
		// the FAILED status of the first resource in the built JSON.
		JsonNode refused = MAPPER.readTree(JSonUtilities.extendEffectivitiesAsJsonBuilder(complete,
				new ExtendEffectivitiesFacets(json("{'version':'1.0','resources':['" + instance + "']}"))).build().toString()).get("resources").get(0);
		assertEquals("FAILED", refused.get("status").asText());
		assertTrue(refused.get("errorDetails").asText().contains("is Complete"), refused.toString());

		// the platform puts the change the user works under on the session
		JsonNode answer = MAPPER.readTree(JSonUtilities.extendEffectivitiesAsJsonBuilder(underChange(),
				new ExtendEffectivitiesFacets(json("{'version':'1.0','resources':['" + instance + "']}"))).build().toString());
		assertEquals("SUCCESS", answer.get("globalStatus").asText());
		assertEquals("SUCCESS", answer.get("resources").get(0).get("status").asText());
		// the unpublished change (applicability empty: everything) extends the variant in the projected view only
		JsonNode projected = answer(TestServer.post(NAV, json("{'version':'1.3','pidList':['" + instance + "'],'output':{'view':'Projected',"
				+ "'domains':'Variant','targetFormat':'XML','withDescription':'NO'}}")), 200).get("expressions").get(instance);
		String extended = projected.get("content").get("Variant").asText();
		assertTrue(extended.contains("<Or><Option PID=\"" + RED + "\"/>"), extended);
		assertTrue(!read(instance).get("content").get("Variant").asText().contains("<Or>"));
	}

	@Test
	void evolveInstanceAnswersOnlyEvolvedInstancesAndIsLicensedUnderAChange() throws Exception {
		String instance = instanceWithVariant(reference(), RED);
		// without a work under the instance needs a physical operation: it is left as it is and out of the answer
		assertEquals(0, post("evolveInstance", "{'version':'1.0','resources':[{'identifier':'" + instance + "'}]}", 200).get("resources").size());
		assertTrue(read(instance).get("content").get("Variant").asText().contains(RED));
		// under a change, the parent reference's criteria are read behind the licence check
		assertTrue(assertThrows(Exception.class, () -> JSonUtilities.evolveInstance(underChange(), new EvolveInstanceArgs(json("{'version':'1.0',"
				+ "'resources':[{'identifier':'" + instance + "'}]}")))).getMessage().contains("GET_ENABLED_CRITERIA is not granted"));
		// The argument reader refuses a request without resources in its constructor, before any
		// job runs.
		assertTrue(assertThrows(Exception.class, () -> new EvolveInstanceArgs(json("{'version':'1.0'}"))).getMessage()
				.contains("\"resources\" is not present"));
	}

	static Context underChange() {
		// A new Context per call, for the admin_platform user, with CHANGE_ACTION as its "Change
		// Id" custom data. Tests that change the id on it affect only their own copy.
		Context context = new Context("admin_platform");
		context.setCustomData("Change Id", CHANGE_ACTION);
		return context;
	}

	// ---------------------------------------------------------------- jobs behind the licence check

	static Stream<Arguments> licensedJobs() {
		String variant = "<CfgEffectivityExpression xmlns='urn:com:lanvebex:config'><Expression Domain='ConfigChange_Variant'>"
				+ "<Context HolderType='Model' HolderName='Bike'><Feature Type='ConfigFeature' PID='" + COLOR + "' Name='Color'><Option PID='"
				+ BLUE + "' Name='Blue'/></Feature></Context></Expression></CfgEffectivityExpression>";
		// Turns each ' in the XML into \" so that json(), which only swaps single quotes, leaves a
		// JSON-escaped quote. For example PID='X' becomes PID=\"X\" in the request and is read as
		// PID="X".
		String content = variant.replace("'", "\\\"");
		String output = "'output':{'view':'Current','domains':'Variant'}";
		return Stream.of(
				Arguments.of("setFilterableObjectInfo", "{'version':'1.0','expression':{" + output + ",'dictionary':{},'contentFormat':'XML',"
						+ "'instanceId':'@I','expressionList':[{'domain':'Variant','content':'" + content + "'}]}}", "GET_ENABLED_CRITERIA"),
				Arguments.of("setMultipleFilterableObjectInfo", "{'version':'1.2','expression':{" + output + ",'dictionary':{},'contentFormat':'XML',"
						+ "'expressionList':[{'pid':'@I','expressions':[{'domain':'Variant','content':'" + content + "'}]}]}}", "GET_ENABLED_CRITERIA"),
				Arguments.of("pasteFilterableObjectInfo", "{'version':'1.0','dictionary':{},'expression':{" + output + ",'contentFormat':'XML',"
						+ "'instanceIdList':['@I'],'expressionList':[{'domain':'Variant','content':'" + content + "'}]}}", "GET_ENABLED_CRITERIA"),
				Arguments.of("setVariantEffectivities", "{'version':'1.0'," + output + ",'expressionList':[{'pid':'@I','VariantContent':'" + content
						+ "'}]}", "GET_ENABLED_CRITERIA"),
				Arguments.of("pasteVariantEffectivities", "{'version':'1.0','VariantContent':'" + content + "','pidList':['@I']," + output + "}",
						"GET_ENABLED_CRITERIA"),
				Arguments.of("insertProductConfiguration?InstanceId=@I&ProductConfigurationId=" + RED_SMALL_BIKE + "&View=Current&Mode=Strict", "",
						"GET_LIST_OF_ALL_CONFIGURATIONS"),
				Arguments.of("setConfiguredObjectInfo", "{'version':'1.2','pidList':['@R'],'content':{'enabledCriteria':{'unit':'true'}}}",
						"ENABLE_CRITERIAS"),
				Arguments.of("attachConfigurationContexts", "{'version':'1.0','configurableObjects':['@R'],'configurationContexts':['" + BIKE
						+ "'],'enableCriterias':['Variants and Options']}", "ATTACH_MODELS"),
				Arguments.of("detachConfigurationContexts", "{'version':'1.0','configurableObjects':['@R'],'configurationContexts':['" + BIKE + "']}",
						"DETACH_MODELS"),
				Arguments.of("setCriterias", "{'version':'1.0','configurableObjects':['@R'],'criterias':{'Unit':'enable'}}", "ENABLE_CRITERIAS"));
	}

	@ParameterizedTest
	@MethodSource("licensedJobs")
	void jobAnswersWithTheLicenceRefusal(String route, String body, String command) throws Exception {
		// Each case gets a fresh parent and instance, so a refused job in one case cannot leave
		// state that another case sees.
		String parent = reference();
		String instance = instanceWithVariant(parent, RED);
		// Posted as a user holding the Author role; the third argument to TestServer.post selects
		// that user.
		JsonNode error = answer(TestServer.post(PATH + route.replace("@I", instance),
				json(body.replace("@I", instance).replace("@R", parent)), author()), 500);
		// The message must name the command of this case, and the instance must still hold Red.
		// Together these show the licence check comes before any write.
		assertTrue(error.get("errorMessage").asText().contains("licence required by the command " + command), error.toString());
		assertTrue(read(instance).get("content").get("Variant").asText().contains(RED));
	}

	@Test
	void setEvolutionEffectivitiesAnswersThatTheSetFailed() throws Exception {
		String instance = instanceWithVariant(reference(), RED);
		// Escaped quotes are written out by hand here because this request is posted as full JSON,
		// without going through json().
		String evolution = "<CfgEffectivityExpression xmlns=\\\"urn:com:lanvebex:config\\\"><Expression Domain=\\\"ConfigChange_Evolution\\\">"
				+ "<TreeSeries Type=\\\"ProductState\\\" Name=\\\"Bike\\\"><Single PID=\\\"5EED0000000000000000000000000002\\\"/></TreeSeries>"
				+ "</Expression></CfgEffectivityExpression>";
		JsonNode answer = answer(TestServer.post(PATH + "setEvolutionEffectivities", "{\"version\":\"1.0\",\"output\":{\"view\":\"Current\","
				+ "\"domain\":\"Evolution\"},\"expressionList\":[{\"pid\":\"" + instance + "\",\"EvolutionContent\":\"" + evolution + "\"}]}", author()), 200);
		// The HTTP status is 200 even though the set failed. The failure is only reported in
		// GlobalStatus and the per-result errorDetails.
		assertEquals("ERROR", answer.get("GlobalStatus").asText());
		assertEquals("Error while setting evolution effectivity on instances.", answer.get("results").get(0).get("errorDetails").asText());
	}

	@Test
	void staticMappingJobsRefuseAnInstanceWithoutOneAndAreLicensedOnAnInstanceWithOne() throws Exception {
		String instance = instanceWithVariant(reference(), RED);
		try {
			// Static mapping routes are only reached with this setting enabled. The finally block
			// sets it back to disable, whatever the assertions do.
			TestServer.post(SETTINGS, json("{'version':'1.0','settings':[{'settingName':'StaticMappingActivation','settingValue':'enable'}]}"));
			// The instance has no static mapping flag, so both routes answer 500 with a "no static
			// mapping" message, whatever the licence.
			assertTrue(post("removeProductConfiguration", "{'version':'1.0','resources':['" + instance + "']}", 500).get("errorMessage").asText()
					.contains("does not have a static mapping to delete"));
			assertTrue(post("updateStaticMappingDefinition", "{'version':'1.0','instances':[{'pid':'" + instance + "','configFilterIdentifier':'"
					+ RED_SMALL_BIKE + "'}]}", 500).get("errorMessage").asText().contains("does not have a static mapping"));

			// an instance that has one: removing and changing it are behind the licence check
			MQLCommand.exec(TestServer.context(), "modify connection $1 PLMInstance.V_hasConfigStaticMapping TRUE", instance);
			// With the flag now set, each route moves on to its licence check, and each names a
			// different command.
			assertTrue(post("removeProductConfiguration", "{'version':'1.0','resources':['" + instance + "']}", 500).get("errorMessage").asText()
					.contains("licence required by the command INSERT_PRODUCT_CONFIGURATION"));
			assertTrue(post("updateStaticMappingDefinition", "{'version':'1.0','instances':[{'pid':'" + instance + "','configFilterIdentifier':'"
					+ RED_SMALL_BIKE + "'}]}", 500).get("errorMessage").asText().contains("licence required by the command GET_LIST_OF_ALL_CONFIGURATIONS"));
		} finally {
			TestServer.post(SETTINGS, json("{'version':'1.0','settings':[{'settingName':'StaticMappingActivation','settingValue':'disable'}]}"));
		}
	}

	// behind the check: what the jobs answer with once the entity or the filterable has done its part

	@Test
	void setFilterableObjectInfoAnswersWithTheEffectivityReadBackFromTheInstance() throws Exception {
		// Reproduces the last step of setFilterableObjectInfo without the licence check. It reads
		// the stored effectivity through ConfigWebServicesHelper for the Variant domain and
		// Current view in XML, then renders it with the set-effectivity output builder.
		Context context = TestServer.context();
		String instance = instanceWithVariant(reference(), BLUE);
		ConfigWebServicesHelper helper = new ConfigWebServicesHelper();
		Vector<String> domains = new Vector<>(List.of("Variant"));
		Vector<String> views = new Vector<>(List.of("Current"));
		// The instance filterable is paired with null. The empty HashMap is passed as the last
		// argument of the read.
		JsonOutputUtil stored = helper.getEffectivityExpressions(new Pair<IConfigNavFilterable, Object>(helper.getInstanceFilterable(context,
				instance), null), context, domains, "XML", views, "NO", new HashMap<String, String>());
		JsonNode answer = MAPPER.readTree(new setEffectivityOutputBuilder().getJsonBuilder_setEffectivity(stored, domains, views, "1.0", "XML")
				.build().toString());
		assertEquals("YES", answer.get("expressions").get("hasEffectivity").asText());
		assertTrue(answer.get("expressions").get("content").get("Variant").asText().contains(BLUE));
	}

	@Test
	void attachConfigurationContextsAnswersPerObjectWithTheContextAndCriteriaStatuses() throws Exception {
		String reference = reference();
		// The builder renders Criteria.FEATURES as the criteria name "Variants and Options" and
		// the context status ATTACHED as "Attached". The per-object answer is keyed by the
		// reference id.
		Map<String, Map<Criteria, String>> criteria = Map.of(reference, Map.of(Criteria.FEATURES, "Warning"));
		JsonNode answer = MAPPER.readTree(new AuthoringServicesOutputBuilder().getOutput_AttachConfigurationContexts(TestServer.context(), "1.0",
				Map.of(reference, Map.of(BIKE, "ATTACHED")), criteria).build().toString()).get(reference);
		assertEquals(BIKE, answer.get("configurationContexts").get(0).get("configContextPID").asText());
		assertEquals("Attached", answer.get("configurationContexts").get(0).get("status").asText());
		assertEquals("Variants and Options", answer.get("enableCriterias").get(0).get("criteriaName").asText());
		assertEquals("Warning", answer.get("enableCriterias").get(0).get("status").asText());
	}

	// ---------------------------------------------------------------- requests the argument readers refuse

	@Test
	void argumentReadersRefuseIncompleteRequests() {
		// Each argument reader throws from its constructor: the domain "Colour" is not an accepted
		// value, and an instance entry without configFilterIdentifier is refused.
		assertTrue(assertThrows(Exception.class, () -> new UnsetMultipleFilterableObjectInfoArgs(json("{'version':'1.0','unsetList':[{'pid':'"
				+ RED + "','unset':['Colour']}]}"))).getMessage().contains("Invalid value - \"Colour\""));
		assertTrue(assertThrows(Exception.class, () -> new UpdateStaticMappingDefinition(null, json("{'version':'1.0','instances':[{'pid':'"
				+ RED + "'}]}"))).getMessage().contains("configFilterIdentifier"));
	}

	@Test
	void configuredObjectInfoRefusesTheGlobalDateWithAnotherCriterion() {
		// A globalDate criterion cannot be enabled together with another criterion such as unit,
		// so the reader throws on construction.
		assertTrue(assertThrows(Exception.class, () -> new ConfiguredObjectInfoRequiredFacets(json("{'version':'1.2','pidList':['" + BIKE
				+ "'],'content':{'enabledCriteria':{'globalDate':'true','unit':'true'}}}"), "0", "0", "0")).getMessage()
				.contains("\"unit\" is not compatible with the \"globalDate\" criteria"));
	}

	// ---------------------------------------------------------------- fixture

	static String json(String text) {
		// Swaps every single quote for a double quote. Values that need a quote of their own must
		// already hold it as \" (see licensedJobs).
		return text.replace('\'', '"');
	}

	static JsonNode answer(String answer, int status) throws Exception {
		// TestServer.post answers with a three-digit status, one separator character, then the
		// JSON body. For example "200 {...}" gives status 200 and body "{...}". A status mismatch
		// fails the test and shows the whole answer.
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	static JsonNode post(String route, String body, int status) throws Exception {
		return answer(TestServer.post(PATH + route, json(body)), status);
	}

	/** The stored effectivity of the instance, as the navigation route reads it. */
	static JsonNode read(String instance) throws Exception {
		// Returns the entry keyed by the instance id under "expressions", which holds
		// hasEffectivity and content.Variant in XML.
		return answer(TestServer.post(NAV, json("{'version':'1.3','pidList':['" + instance + "'],'output':{'view':'Current','domains':'Variant',"
				+ "'targetFormat':'XML','withDescription':'NO'}}")), 200).get("expressions").get(instance);
	}

	/** A new user whose person holds the Author configuration role (the writing commands). */
	static String author() throws Exception {
		return TestServer.person("Author");
	}

	/** A new reference with features and states enabled, configured by the Bike model. */
	static String reference() throws Exception {
		// Only the physical id of the fixture's parent is kept; later fixtures are rebuilt from it
		// through a BusinessObject.
		return FilterableFixture.reference(TestServer.context()).parent.getPhysicalId(TestServer.context());
	}

	/** A new instance under the reference, with a variant effectivity on the option as the kernel stores it. */
	static String instanceWithVariant(String parentPID, String option) throws Exception {
		return new FilterableFixture(new BusinessObject(parentPID)).instanceWithVariant(TestServer.context(), option);
	}
}
