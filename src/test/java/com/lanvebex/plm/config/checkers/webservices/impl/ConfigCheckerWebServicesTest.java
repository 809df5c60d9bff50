/*
 * Calls the configuration checker jobs through their routes and checks the JSON reports they
 * answer. Most calls run in simulation mode on seeded objects named by the PID constants. Tests
 * that reserve, repair or reset build a structure of their own with structure(), then verify the
 * database directly through MQL. One test drives a checker tool directly from its factory and
 * reads its results from the tool object. The last tests cover pagination past the end and the
 * coded errors for malformed requests.
 */
package com.lanvebex.plm.config.checkers.webservices.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerToolsFactory;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerTool;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import testsupport.TestServer;

/** The checker jobs through their routes, on the seed block of the checker application (simulation mode), and a repair on a structure of its own. */
class ConfigCheckerWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/checker/";
	/**
	 * Spliced into request bodies; its single quotes become double quotes in post.
	 */
	static final String SIMULATION = "'operationMode':'CFG_SIMULATION_MODE'";
	/**
	 * Seeded PIDs used as given. Per the reports asserted below, SCOOTER's structure holds
	 * references SCOOTER and DECK and instances DECK_1 and DECK_2, and only DECK_1 carries
	 * EFFECTIVITY.
	 */
	static final String MODEL = "5EED0000000000000000000000000001";
	static final String BIKE_V1 = "5EED0000000000000000000000000002";
	static final String SCOOTER = "5EED0000000000000000000000003001";
	static final String DECK = "5EED0000000000000000000000003002";
	static final String CONTEXT = "5EED0000000000000000000000003011";
	static final String EFFECTIVITY = "5EED0000000000000000000000003021";
	static final String CHANGE_ACTION = "5EED0000000000000000000000003031";
	static final String PRODUCT_CONFIGURATION = "5EED0000000000000000000000003041";
	static final String RED_SMALL_BIKE = "5EED0000000000000000000000000021";
	static final String DECK_1 = "5EED0000000000000000000000003151";
	static final String DECK_2 = "5EED0000000000000000000000003152";

	/**
	 * Single quotes in the request are turned into double quotes. The answer is read as a
	 * three-digit status, a separator character, then the JSON report.
	 */
	static JsonNode post(String route, String json, int status) throws Exception {
		String answer = TestServer.post(PATH + route, json.replace('\'', '"'));
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return new ObjectMapper().readTree(answer.substring(4));
	}

	static JsonNode byIds(String route, String pid) throws Exception {
		// A one-element PIDs array in simulation mode, expecting status 200.
		return post(route, "{'PIDs':['" + pid + "']," + SIMULATION + "}", 200);
	}

	@Test
	void changeActionImpactsGroupTheImpactedInstancesByReferenceAndInterpretTheChangeLogs() throws Exception {
		// One change action is checked. Its single impacted instance, DECK_1, is grouped under its
		// reference SCOOTER.
		JsonNode report = byIds("change-action-impacts-by-ids", CHANGE_ACTION);
		assertEquals(1, report.get("numberOfChangeActionsChecked").asInt());
		JsonNode ca = report.get("objectsChecked").get(0);
		assertEquals("CA-chk-000001", ca.get("name").asText());
		assertEquals(1, ca.get("numberOfImpactedInstances").asInt());
		assertEquals(SCOOTER, ca.get("references").get(0).get("PID").asText());
		assertEquals(DECK_1, ca.get("references").get(0).get("instances").get(0).get("PID").asText());

		// the change logs of the action, read from the ChangeLog table, make one insert
		JsonNode changeLogs = report.get("changeLogReports").get(0);
		// Found and used counts are both 3, so the one operation accounts for every change log of
		// the action.
		assertEquals(3, changeLogs.get("numberOfChangeLogsFound").asInt());
		JsonNode operation = changeLogs.get("operations").get(0);
		assertEquals(3, operation.get("numberOfChangeLogsUsed").asInt());
		assertEquals("Insert operation", operation.get("typeOfOperationsFound").get(0).asText());
	}

	@Test
	void resetInSimulationListsWhatWouldBeResetAndChangesNothing() throws Exception {
		// In simulation the report names the context and the effectivity a reset would remove.
		JsonNode toReset = byIds("reset-by-ids", SCOOTER).get("objectsToBeReset");
		JsonNode context = toReset.get("objectsWithConfigContextToBeReset").get("objectsChecked").get(0).get("reference");
		assertEquals(CONTEXT, context.get("VPMCfgContext").asText());
		// The models field is a string holding a bracketed list, hence the comparison with "[" +
		// MODEL + "]".
		assertEquals("[" + MODEL + "]", context.get("models").asText());
		JsonNode hasEffectivity = toReset.get("objectsWithHasEffectivityToBeReset").get("objectsChecked").get(0).get("reference");
		assertEquals(EFFECTIVITY, hasEffectivity.get("instance").get("effectivity").get("PID").asText());

		Context ctx = TestServer.context();
		// Reading the flag and the context's existence after the call shows the simulation changed
		// nothing.
		assertEquals("TRUE", MQLCommand.exec(ctx, "print bus $1 select $2 dump", SCOOTER, "attribute[PLMReference.V_hasConfigContext]"));
		assertEquals("TRUE", MQLCommand.exec(ctx, "print bus $1 select exists dump", CONTEXT));
	}

	@Test
	void resetInRepairModeDeletesContextAndEffectivityAndClearsTheFlags() throws Exception {
		Context ctx = TestServer.context();
		// The repair runs on a structure built for this test, so deleting its context and
		// effectivity leaves the seeded objects as other tests expect.
		Structure s = structure(ctx);

		JsonNode report = post("reset-by-ids", "{'PIDs':['" + s.reference + "'],'operationMode':'CFG_REPAIR_MODE'}", 200);
		// The report text marks the deleted context by its PID followed by " ( Deleted ) ".
		assertTrue(report.toString().contains(s.context + " ( Deleted ) "), report.toString());

		// With dump | both selects print on one line joined by |. After the repair the context
		// flag reads FALSE and the effectivity kind 0, down from 1 in structure().
		assertEquals("FALSE|0", MQLCommand.exec(ctx, "print bus $1 select $2 $3 dump |", s.reference,
				"attribute[PLMReference.V_hasConfigContext]", "attribute[PLMReference.V_EffectivityKind]"));
		assertFalse(BusinessObject.exists(ctx, s.context));
		assertFalse(BusinessObject.exists(ctx, s.effectivity));
		// FALSE followed by nothing after the separator means the instance flag was cleared and
		// its compiled form emptied.
		assertEquals("FALSE|", MQLCommand.exec(ctx, "print connection $1 select $2 $3 dump |", s.instance,
				"attribute[PLMInstance.V_hasConfigEffectivity]", "attribute[PLMInstance.V_EffectivityCompiledForm]"));
	}

	@Test
	void reservedStatusFindsAnEffectivityReservedWithoutItsInstanceAndRepairUnreservesIt() throws Exception {
		Context ctx = TestServer.context();
		Structure s = structure(ctx);
		// Reserving the effectivity while its instance stays unreserved creates the mismatch the
		// check looks for.
		MQLCommand.exec(ctx, "modify bus $1 reserve", s.effectivity);

		JsonNode simulated = byIds("reserved-status-by-ids", s.reference);
		JsonNode mismatch = simulated.get("corruptedObjects").get("objectsWithIncorrectReservedStatus");
		// Simulation reports exactly one mismatch and leaves the effectivity reserved. Only the
		// repair call afterwards unreserves it.
		assertEquals(1, mismatch.get("numberOfCorruptedObjects").asInt(), simulated.toString());
		assertEquals("TRUE", MQLCommand.exec(ctx, "print bus $1 select reserved dump", s.effectivity));

		post("reserved-status-by-ids", "{'PIDs':['" + s.reference + "'],'operationMode':'CFG_REPAIR_MODE'}", 200);
		assertEquals("FALSE", MQLCommand.exec(ctx, "print bus $1 select reserved dump", s.effectivity));
	}

	@Test
	void reservedStatusRepairReportsAnInstanceWhoseExternalIdHoldsADollarSign() throws Exception {
		Context ctx = TestServer.context();
		Structure s = structure(ctx);
		// The external ID holds the text $1 as a parameter value. The report is expected to print
		// it literally, followed by the instance PID in parentheses and the effectivity PID.
		MQLCommand.exec(ctx, "modify connection $1 PLMInstance.PLM_ExternalID $2", s.instance, "Deck $1");
		MQLCommand.exec(ctx, "modify bus $1 reserve", s.effectivity);

		JsonNode report = post("reserved-status-by-ids", "{'PIDs':['" + s.reference + "'],'operationMode':'CFG_REPAIR_MODE'}", 200);
		assertTrue(report.toString().contains("Deck $1(" + s.instance + ") with effectivity " + s.effectivity), report.toString());
	}

	@Test
	void revisionReportsEachReferenceOfTheStructure() throws Exception {
		JsonNode references = byIds("revision-by-ids", SCOOTER).get("references");
		// The seeded structure has two references, and neither has a configuration revision, so
		// both carry the same message.
		assertEquals(2, references.size());
		for (JsonNode reference : references) {
			assertTrue(reference.get("PID").asText().equals(SCOOTER) || reference.get("PID").asText().equals(DECK), reference.toString());
			assertEquals("No Configuration Revision for this reference", reference.get("message").asText());
		}
		// the Cart reference of the configuration revision seed block has two configuration revisions, put in the order of their creation dates
		String cart = find(byIds("revision-by-ids", "5EED0000000000000000000000007001").get("references"), "5EED0000000000000000000000007001")
				.get("configurationRevisions").toString();
		// The names are searched with their quotes, so each must match a whole JSON string value.
		assertTrue(cart.contains("\"CR-CART-002\"") && cart.contains("\"CR-CART-001\""), cart);
	}

	@Test
	void reservedStatusCountsTheStructureAndReportsTheStatusOfInstanceAndEffectivity() throws Exception {
		JsonNode report = byIds("reserved-status-by-ids", SCOOTER);
		// Two references and two instances, but one effectivity, since only DECK_1 carries one.
		assertEquals(2, report.get("numberOfReferencesChecked").asInt());
		assertEquals(2, report.get("numberOfInstancesChecked").asInt());
		assertEquals(1, report.get("numberOfEffectivitiesChecked").asInt());
		// find locates DECK_1's good object even though its PID sits nested under the reference.
		JsonNode instance = find(report.get("goodObjects"), DECK_1).get("reference").get("instance");
		assertEquals("FALSE", instance.get("reservedStatus").asText());
		assertEquals(EFFECTIVITY, instance.get("effectivity").get("PID").asText());
	}

	@Test
	void effectivitiesReportTheInstanceWhoseBooleanSaysItHasAnEffectivityItDoesNotHave() throws Exception {
		// DECK_2's boolean claims an effectivity it lacks, so it is the single corrupted object.
		// It is listed under objectsVHasConfigEffectivityWrongBoolean, while DECK_1 stays good.
		JsonNode report = byIds("effectivities-by-ids", SCOOTER);
		assertEquals(1, report.get("numberOfCorruptedObjects").asInt());
		assertEquals(1, report.get("numberOfEffectivitiesChecked").asInt());
		JsonNode wrongBoolean = report.get("corruptedObjects").get("objectsVHasConfigEffectivityWrongBoolean");
		assertEquals(1, wrongBoolean.get("numberOfCorruptedObjects").asInt());
		assertEquals(DECK_2, wrongBoolean.get("objectsChecked").get(0).get("reference").get("instance").get("PID").asText());
		JsonNode good = find(report.get("goodObjects"), DECK_1).get("reference").get("instance");
		assertEquals(EFFECTIVITY, good.get("effectivity").get("PID").asText());
	}

	@Test
	void effectivityAnalysisClassifiesTheInstancesByTheDomainsOfTheirCompiledForm() throws Exception {
		// Classified by compiled-form domains: DECK_1 counts as pure variant and the other
		// instance as empty or no effectivity. None has an evolution domain.
		JsonNode report = byIds("effectivity-analysis-by-ids", SCOOTER);
		assertEquals(1, report.get("numberOfInstancesWithVariantEffectivity").asInt());
		assertEquals(0, report.get("numberOfInstancesWithEvolutionEffectivity").asInt());
		assertEquals(1, report.get("numberOfInstancesWithEmptyOrNoEffectivity").asInt());
		JsonNode effectivity = find(report.get("objectsChecked"), DECK_1).get("reference").get("instance").get("effectivity");
		assertEquals("Pure Variant", effectivity.get("classification").asText());
	}

	@Test
	void instancesByIdsReportsAnInputThatIsNoInstanceAsInvalid() throws Exception {
		// MODEL is a business object, not an instance connection, so it is counted as invalid
		// input and nothing is checked.
		JsonNode report = byIds("instances-by-ids", MODEL);
		assertEquals(1, report.get("numberOfInvalidInputs").asInt());
		assertEquals(MODEL, report.get("invalidInputs").get(0).asText());
		assertEquals(0, report.get("numberOfObjectsChecked").asInt());
	}

	@Test
	void instancesByTypeAnswersAnEmptyReportForATypeWithoutConnections() throws Exception {
		// A relationship type name with no connections yields zero objects and no pagination
		// block, even though page and limit are given.
		JsonNode report = post("instances-by-type?page=1&limit=5",
				"{'instanceType':'chk-NoSuchRelationship','displayOnlyCorruptions':false," + SIMULATION + "}", 200);
		assertEquals("ConfigCheckerInstances", report.get("toolName").asText());
		assertEquals(0, report.get("numberOfObjectsChecked").asInt());
		assertFalse(report.has("pagination"));
	}

	@Test
	void instancesCompiledFormListsTheInstanceWhoseCompiledFormIsToBeComputed() throws Exception {
		// DECK_1 is listed with its reference SCOOTER and its effectivity PID as an object whose
		// compiled form is to be computed.
		JsonNode report = byIds("instances-compiled-form-by-ids", DECK_1);
		assertEquals(1, report.get("numberOfObjectsWithCompiledFormsToBeComputed").asInt());
		JsonNode reference = report.get("objectsWithCompiledFormsToBeComputed").get(0).get("reference");
		assertEquals(SCOOTER, reference.get("PID").asText());
		assertEquals(DECK_1, reference.get("instance").get("PID").asText());
		assertEquals(EFFECTIVITY, reference.get("instance").get("effectivityPID").asText());
	}

	@Test
	void modelsReportTheModelWithItsFeatures() throws Exception {
		// The feature is matched through its logicalPID inside the configurationFeatures JSON
		// text.
		JsonNode model = byIds("models-by-ids", MODEL).get("modelAnalysis").get(0);
		assertEquals("Bike", model.get("model").get("name").asText());
		assertTrue(model.get("configurationFeatures").toString().contains("\"logicalPID\":\"5EED0000000000000000000000000011\""));
	}

	@Test
	void modelsCountTheOptionsOfAFeatureLinkedFromTheModelAndFromItsModelVersion() throws Exception {
		Context ctx = TestServer.context();
		// A random suffix gives distinct names each run, so objects left by earlier runs do not
		// collide.
		String suffix = UUID.randomUUID().toString();
		BusinessObject model = create(ctx, "Model", "chk-Model-" + suffix, "Model");
		BusinessObject version = create(ctx, "Hardware Product", "chk-Version-" + suffix, "Hardware Product");
		BusinessObject variant = create(ctx, "Variant", "chk-Finish-" + suffix, "Configuration Feature");
		variant.connect(ctx, new RelationshipType("Variant Values"), true, create(ctx, "Configuration Option", "chk-Matt-" + suffix, "Configuration Feature"));
		// The feature is linked from the model and, through Main Product, from its model version
		// too. Its single option must still be counted once.
		model.connect(ctx, new RelationshipType("Main Product"), true, version);
		model.connect(ctx, new RelationshipType("Configuration Features"), true, variant);
		version.connect(ctx, new RelationshipType("Configuration Features"), true, variant);

		JsonNode analysis = byIds("models-by-ids", model.getPhysicalId(ctx)).get("modelAnalysis").get(0);
		// path() gives a missing node instead of null, so an absent count reads as 0 and fails the
		// assertion rather than throwing.
		assertEquals(1, analysis.path("numberOfConfigurationOptions").asInt(), analysis.toString());
	}

	@Test
	void productSpecificationsReportTheConfigurationWithItsModelVersionAndCompiledForm() throws Exception {
		Context ctx = TestServer.context();
		// The stored compiled form is read first, so the report's oldCompiledForm can be compared
		// with it.
		String compiledForm = MQLCommand.exec(ctx, "print bus $1 select $2 dump", PRODUCT_CONFIGURATION, "attribute[Filter Compiled Form]");
		JsonNode good = byIds("product-specifications-by-ids", PRODUCT_CONFIGURATION).get("goodObjects").get(0);
		assertEquals(BIKE_V1, good.get("parentModelVersion").get("PID").asText());
		assertEquals(compiledForm, good.get("oldCompiledForm").asText());

		// A limit of 1000 is expected to fit every configuration on one page, so the page's size
		// equals totalObjects.
		JsonNode all = post("product-specifications-all?page=1&limit=1000", "{" + SIMULATION + "}", 200);
		assertTrue(all.get("goodObjects").toString().contains(PRODUCT_CONFIGURATION));
		assertEquals(all.get("goodObjects").size(), all.get("pagination").get("totalObjects").asInt());

		// Both configurations sent by PID come back good.
		assertEquals(2, post("product-specifications-by-ids", "{'PIDs':['" + PRODUCT_CONFIGURATION + "','" + RED_SMALL_BIKE + "']," + SIMULATION + "}",
				200).get("numberOfGoodObjects").asInt());
		// the repair compiles the filter of the options the configuration selects (Red, Small)
		JsonNode repaired = post("product-specifications-by-ids", "{'PIDs':['" + RED_SMALL_BIKE + "'],'operationMode':'CFG_REPAIR_MODE'}", 200)
				.get("goodObjects").get(0);
		// Both option PIDs must appear in the newly compiled form.
		assertTrue(repaired.get("newCompiledForm").asText().contains("5EED0000000000000000000000000012")
				&& repaired.get("newCompiledForm").asText().contains("5EED0000000000000000000000000015"), repaired.toString());
	}

	@Test
	void variantValuesReportAValueWithoutCompiledFormAsCorrupted() throws Exception {
		Context ctx = TestServer.context();
		String suffix = UUID.randomUUID().toString();
		BusinessObject variant = create(ctx, "Variant", "chk-Finish-" + suffix, "Configuration Feature");
		BusinessObject option = create(ctx, "Configuration Option", "chk-Matt-" + suffix, "Configuration Feature");
		// A variant value made here has no compiled form yet, which is the corruption the check
		// reports.
		String value = variant.connect(ctx, new RelationshipType("Variant Values"), true, option).getPhysicalId(ctx);

		// displayOnlyCorruptions false keeps good values in the report too. Here the single value
		// is corrupted, with its option and feature names reported.
		JsonNode report = post("variant-values-by-ids", "{'PIDs':['" + value + "'],'displayOnlyCorruptions':false," + SIMULATION + "}", 200);
		assertEquals(1, report.get("numberOfCorruptedVariantValues").asInt());
		JsonNode corrupted = report.get("corruptedVariantValues").get(0);
		assertEquals(value, corrupted.get("PID").asText());
		assertEquals("chk-Matt-" + suffix, corrupted.get("childVariantValue").get("name").asText());
		assertEquals("chk-Finish-" + suffix, corrupted.get("parentVariant").get("name").asText());

		// the repair writes the product's empty compiled form, which the next check (engine and index) finds good
		post("variant-values-by-ids", "{'PIDs':['" + value + "'],'displayOnlyCorruptions':false,'operationMode':'CFG_REPAIR_MODE'}", 200);
		// A second simulation after the repair finds the same value good, so what the repair wrote
		// passes the check.
		JsonNode checked = post("variant-values-by-ids", "{'PIDs':['" + value + "'],'displayOnlyCorruptions':false," + SIMULATION + "}", 200);
		assertEquals(1, checked.get("numberOfGoodVariantValues").asInt(), checked.toString());

		// Page 2 with limit 1 holds one value and names page 1 as previous. This needs at least
		// two variant values in the database.
		JsonNode page = post("variant-values-all?page=2&limit=1", "{'displayOnlyCorruptions':false," + SIMULATION + "}", 200);
		assertEquals(1, page.get("numberOfVariantValues").asInt());
		assertEquals(2, page.get("pagination").get("currentPage").asInt());
		assertEquals(1, page.get("pagination").get("prevPage").asInt());
	}

	@Test
	void variantValuesReportAValueWithoutCompiledFormWhoseVariantIsAttachedByAConfigurationContext() throws Exception {
		Context ctx = TestServer.context();
		String suffix = UUID.randomUUID().toString();
		BusinessObject variant = create(ctx, "Variant", "chk-Finish-" + suffix, "Configuration Feature");
		// The feature is tied to the seeded model through a Configuration Context relationship.
		// The report lists that model in setOfModelsAttachedViaConfigurationContextRelationships.
		variant.connect(ctx, new RelationshipType("Configuration Context"), true, new BusinessObject(MODEL));
		BusinessObject option = create(ctx, "Configuration Option", "chk-Matt-" + suffix, "Configuration Feature");
		String value = variant.connect(ctx, new RelationshipType("Variant Values"), true, option).getPhysicalId(ctx);

		JsonNode corrupted = post("variant-values-by-ids", "{'PIDs':['" + value + "'],'displayOnlyCorruptions':false," + SIMULATION + "}", 200)
				.get("corruptedVariantValues").get(0);
		assertEquals("[\"" + MODEL + "\"]", corrupted.get("effectivity").get("setOfModelsAttachedViaConfigurationContextRelationships").toString(), corrupted.toString());
	}

	@Test
	void variantValuesCheckedWithAReportDirectoryKeepTheirResultsForTheCaller(@TempDir java.nio.file.Path dir) throws Exception {
		Context ctx = TestServer.context();
		String suffix = UUID.randomUUID().toString();
		BusinessObject variant = create(ctx, "Variant", "chk-Finish-" + suffix, "Configuration Feature");
		BusinessObject option = create(ctx, "Configuration Option", "chk-Matt-" + suffix, "Configuration Feature");
		String value = variant.connect(ctx, new RelationshipType("Variant Values"), true, option).getPhysicalId(ctx);

		// The tool is taken by name and given the temporary directory as its report directory.
		// Input must be set before execute. Results are then read from the same tool object, both
		// as a list and as the JSON report.
		IConfigCheckerTool tool = ConfigCheckerToolsFactory.getConfigCheckerTool("ConfigCheckerVariantValues");
		tool.setInputDataWithInstances(ctx, List.of(value), dir.toString());
		tool.execute(ctx, IConfigCheckerTool.CfgToolMode.CFG_SIMULATION_MODE);
		assertEquals(1, tool.getCorruptedObjects().size());
		assertEquals(1, tool.createJsonReports().getInt("numberOfCorruptedVariantValues"));
	}

	@Test
	void aPagePastTheEndIsAnsweredAsTheLastPage() throws Exception {
		// Page 99 lies past the end; the answer clamps to the last page and leaves out nextPage.
		JsonNode pagination = post("variant-values-all?page=99&limit=3", "{'displayOnlyCorruptions':false," + SIMULATION + "}", 200)
				.get("pagination");
		int total = pagination.get("totalObjects").asInt();
		// (total + 2) / 3 is total / 3 rounded up: 7 objects give 3 pages, 6 give 2.
		assertEquals((total + 2) / 3, pagination.get("totalPages").asInt());
		assertEquals(pagination.get("totalPages").asInt(), pagination.get("currentPage").asInt());
		assertFalse(pagination.has("nextPage"));
	}

	@Test
	void wrongRequestsAnswerTheCodedErrorWithTheBundleMessage() throws Exception {
		// Without operationMode the answer is 101; the messages come from the bundle and are
		// checked by substring.
		JsonNode missing = post("effectivities-by-ids", "{'PIDs':['" + SCOOTER + "']}", 500);
		assertEquals("101", missing.get("errorID").asText());
		assertTrue(missing.get("errorMessage").asText().contains("Missing parameter operationMode"), missing.toString());
		// PIDs given as a string instead of an array gets 102.
		JsonNode wrongType = post("reset-by-ids", "{'PIDs':'" + SCOOTER + "'," + SIMULATION + "}", 500);
		assertEquals("102", wrongType.get("errorID").asText());
		assertTrue(wrongType.get("errorMessage").asText().contains("got STRING, expected ARRAY"), wrongType.toString());
		// The unknown mode CFG_FIX gets 103.
		assertEquals("103", post("models-by-ids", "{'PIDs':['" + MODEL + "'],'operationMode':'CFG_FIX'}", 500).get("errorID").asText());
		// An empty PIDs array gets 104.
		JsonNode empty = post("change-action-impacts-by-ids", "{'PIDs':[]," + SIMULATION + "}", 500);
		assertEquals("104", empty.get("errorID").asText());
		assertTrue(empty.get("errorMessage").asText().contains("Wrong size for the array PIDs"), empty.toString());
	}

	/**
	 * PIDs of one built structure: the reference, its configuration context, the instance and the
	 * instance's effectivity.
	 */
	static class Structure {
		String reference, context, instance, effectivity;
	}

	/** A configured reference of its own: its context pointing to the model, an instance and the effectivity on it. */
	static Structure structure(Context ctx) throws Exception {
		// Order matters: the reference is flagged before its context is created and owned by it.
		// The instance must exist before the effectivity, which is named after the instance PID
		// and points at it.
		Structure s = new Structure();
		String suffix = UUID.randomUUID().toString();
		BusinessObject reference = create(ctx, "VPMReference", "chk-ref-" + suffix, "VPLM_SMB_Definition");
		BusinessObject child = create(ctx, "VPMReference", "chk-child-" + suffix, "VPLM_SMB_Definition");
		s.reference = reference.getPhysicalId(ctx);
		// Marks the reference configured with V_hasConfigContext TRUE and V_EffectivityKind 1, the
		// values the reset repair turns to FALSE and 0.
		MQLCommand.exec(ctx, "modify bus $1 PLMEntity.PLM_ExternalID $2 PLMReference.V_hasConfigContext TRUE PLMReference.V_EffectivityKind 1"
				+ " add interface ConfiguredReference", s.reference, "chk-ref-" + suffix);
		MQLCommand.exec(ctx, "modify bus $1 PLMEntity.PLM_ExternalID $2", child.getPhysicalId(ctx), "chk-child-" + suffix);
		// The context is named after the reference PID and owned by it through V_Owner. A semantic
		// path points it at MODEL with role CFG_AttachedModelReference.
		BusinessObject context = create(ctx, "VPMCfgContext", s.reference, "VPLM_SMB_CX_Context");
		reference.connect(ctx, new RelationshipType("VPLMrel/PLMConnection/V_Owner"), true, context);
		context.addPath(ctx, "SemanticRelation", new Path.Element[] { element("Model", MODEL, 1) }, role("CFG_AttachedModelReference"));
		s.context = context.getPhysicalId(ctx);
		Relationship instance = reference.connect(ctx, new RelationshipType("VPMInstance"), true, child);
		s.instance = instance.getPhysicalId(ctx);
		// The instance flag is set TRUE and its compiled form names MODEL, so the checkers find a
		// configured instance to reset or compare.
		MQLCommand.exec(ctx, "modify connection $1 PLMInstance.PLM_ExternalID $2 PLMInstance.V_hasConfigEffectivity TRUE"
				+ " PLMInstance.V_EffectivityCompiledForm $3", s.instance, "chk-inst-" + suffix, "{\"models\":[\"" + MODEL + "\"]}");
		// Like the context, the effectivity is owned by the reference through V_Owner. Its
		// semantic path points at the instance.
		BusinessObject effectivity = create(ctx, "VPMCfgEffectivity", s.instance, "VPLM_SMB_CX_Effectivity");
		reference.connect(ctx, new RelationshipType("VPLMrel/PLMConnection/V_Owner"), true, effectivity);
		effectivity.addPath(ctx, "SemanticRelation", new Path.Element[] { element("VPMInstance", s.instance, 2) },
				role("CFG_FilterableObjectReference7"));
		s.effectivity = effectivity.getPhysicalId(ctx);
		return s;
	}

	static BusinessObject create(Context ctx, String type, String name, String policy) throws Exception {
		// Every object built here gets revision A.1 and vplm as vault. Callers make names unique
		// with their suffix.
		BusinessObject bo = new BusinessObject(type, name, "A.1", "vplm");
		bo.create(ctx, policy);
		return bo;
	}

	static Path.Element element(String type, String pid, int kind) {
		// The PID fills three fields in a row. Callers pass kind 1 for the Model element and 2 for
		// the VPMInstance element.
		return new Path.Element(0, kind, type, pid, pid, pid, "", false);
	}

	static AttributeList role(String roleSemantics) {
		// The path's attributes: the given RoleSemantics and AppIndex 1.
		AttributeList attributes = new AttributeList();
		attributes.add(new Attribute(new AttributeType("RoleSemantics"), roleSemantics));
		attributes.add(new Attribute(new AttributeType("AppIndex"), "1"));
		return attributes;
	}

	/** The entry of a report list that names the PID. */
	static JsonNode find(JsonNode list, String pid) {
		// Matches on the whole serialized entry, so a PID nested inside, such as an instance under
		// its reference, also selects the entry.
		for (JsonNode entry : list)
			if (entry.toString().contains("\"PID\":\"" + pid + "\""))
				return entry;
		// The message carries the whole list, showing what the report held instead.
		throw new AssertionError(pid + " not in " + list);
	}
}
