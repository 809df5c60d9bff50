/*
 * Calls the authoring routes for configuration revisions, then checks both the JSON answers and
 * the stored result. The routes tested are defining content by change actions, defining content by
 * instances, and attaching or detaching a next-gen filter. Stored results are read back as
 * revision attributes, the ConfigurationBaselineByChange interface flag, instance effectivity from
 * the revision services, or the navigation routes. Each test works on revisions it creates, in In
 * Work or Released state, over the seeded cart.
 */
package com.lanvebex.plm.configrevision.webservices.authoring_services;

import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.BASKET_1;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CART;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_1;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_2;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.CA_3;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.HANDLE_1;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.HANDLE_2;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.newRevision;
import static com.lanvebex.plm.configrevision.ConfigRevisionTestData.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.FilterableFixture;
import testsupport.TestServer;

class ConfigRevisionAuthoringWebServicesTest {

	static final String PATH = "/resources/modeler/configurationRevision/authoringServices/";
	static final String NAVIGATION = "/resources/modeler/configurationRevision/navigationServices/";
	static final ObjectMapper MAPPER = new ObjectMapper();

	static JsonNode post(String route, String json, int status) throws Exception {
		String answer = TestServer.post(PATH + route, json);
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		// An answer of exactly "200 " has no body, so this returns null.
		return answer.length() > 4 ? MAPPER.readTree(answer.substring(4)) : null;
	}

	static JsonNode defineByChanges(String revision, String... changes) throws Exception {
		// ("A","B") gives "A","B", and no arguments give an empty changeActions array. The request
		// asks for both local and inherited content.
		String list = changes.length == 0 ? "" : "\"" + String.join("\",\"", changes) + "\"";
		return post("defineContentByChanges", "{\"version\":\"1.0\",\"configRevision\":\"" + revision + "\",\"changeActions\":[" + list
				+ "],\"contentByLocalChange\":\"Yes\",\"contentByInheritedChange\":\"Yes\"}", 200).get("changeDefinition");
	}

	static Set<String> fullSpecification(Context ctx, String revision) throws Exception {
		// The set is sorted so order in the comma list does not matter; an empty attribute yields
		// a set holding one empty string.
		return new TreeSet<>(List.of(select(ctx, revision, "attribute[ConfigurationBaselineByChange.FullChangeSpecification]").split(",")));
	}

	@Test
	void defineContentByChangesTakesTheChangeActionWithItsImplicitOnes() throws Exception {
		Context ctx = TestServer.context();
		String revision = newRevision(ctx, "CR-T-byChanges", "In Work");

		JsonNode definition = defineByChanges(revision, CA_1);

		JsonNode local = definition.get("localChangeAction");
		assertEquals(1, local.size());
		assertEquals(CA_1, local.get(0).get("identifier").asText());
		// CA_2 comes in as CA_1's implicit change action, and both land in the full specification.
		assertEquals("[\"" + CA_2 + "\"]", local.get(0).get("implicitChangeAction").toString());
		assertEquals(0, definition.get("inheritedChangeAction").size());
		assertEquals(new TreeSet<>(List.of(CA_1, CA_2)), fullSpecification(ctx, revision));
		// Defining content by changes sets the ConfigurationBaselineByChange interface on the
		// revision.
		assertEquals("TRUE", select(ctx, revision, "interface[ConfigurationBaselineByChange]"));
		// the instances the change actions realize are now in the revision
		assertEquals("{" + HANDLE_1 + "=true, " + BASKET_1 + "=true, " + HANDLE_2 + "=false}",
				new TreeMap<>(ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx).getConfigurationRevisionServices(ctx)
						.doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(HANDLE_1, BASKET_1, HANDLE_2), revision)).toString());
	}

	@Test
	void aNewImplicitChangeActionBecomesExplicitAndAnEmptyListEmptiesTheRevision() throws Exception {
		Context ctx = TestServer.context();
		String revision = newRevision(ctx, "CR-T-redefine", "In Work");
		defineByChanges(revision, CA_1);

		// CA_2 was a New implicit of CA_1: it becomes explicit, CA_1 stays as its New implicit
		JsonNode definition = defineByChanges(revision, CA_2);
		// The explicit and implicit roles swap: CA_2 is now explicit, with CA_1 as its implicit.
		assertEquals(CA_2, definition.get("localChangeAction").get(0).get("identifier").asText());
		assertEquals("[\"" + CA_1 + "\"]", definition.get("localChangeAction").get(0).get("implicitChangeAction").toString());
		assertEquals(new TreeSet<>(List.of(CA_1, CA_2)), fullSpecification(ctx, revision));

		// An empty list clears the local content, removes the interface and takes the instances
		// out of the revision.
		definition = defineByChanges(revision);
		assertEquals(0, definition.get("localChangeAction").size());
		assertEquals("FALSE", select(ctx, revision, "interface[ConfigurationBaselineByChange]"));
		assertEquals("{" + HANDLE_1 + "=false}", ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx)
				.getConfigurationRevisionServices(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(HANDLE_1), revision).toString());
	}

	@Test
	void defineContentByChangesRefusesACancelledChangeActionAndAFrozenRevision() throws Exception {
		Context ctx = TestServer.context();
		String revision = newRevision(ctx, "CR-T-refused", "In Work");
		String released = newRevision(ctx, "CR-T-released", "Released");

		JsonNode error = post("defineContentByChanges",
				"{\"version\":\"1.0\",\"configRevision\":\"" + revision + "\",\"changeActions\":[\"" + CA_3 + "\"]}", 500);
		assertEquals("199", error.get("errorID").asText());
		assertEquals("The current ChangeAction " + CA_3 + " is cancelled, it cannot be used for a configuration revision",
				error.get("errorMessage").asText());
		// The refused call leaves the revision without the interface.
		assertEquals("FALSE", select(ctx, revision, "interface[ConfigurationBaselineByChange]"));

		error = post("defineContentByChanges", "{\"version\":\"1.0\",\"configRevision\":\"" + released + "\",\"changeActions\":[\"" + CA_1 + "\"]}", 500);
		// A released revision is refused with a different errorID.
		assertEquals("102", error.get("errorID").asText());
	}

	@Test
	void defineContentByInstancesAddsThenRemovesAnInstance() throws Exception {
		Context ctx = TestServer.context();
		String revision = newRevision(ctx, "CR-T-byInstances", "In Work");

		JsonNode answer = post("defineContentByInstances", "{\"version\":\"1.1\",\"configRevision\":\"" + revision
				+ "\",\"addResources\":[\"" + HANDLE_2 + "\"],\"contentByLocalInstances\":\"Yes\"}", 200);
		assertEquals(revision, answer.get("configRevision").asText());
		assertEquals("{" + HANDLE_2 + "=true}", ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx)
				.getConfigurationRevisionServices(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(HANDLE_2), revision).toString());
		// Compared as raw text, the navigation answer lists the added instance as the only local
		// instance.
		assertEquals("200 {\"version\":\"1.0\",\"configRevision\":\"" + revision + "\",\"instanceDefinition\":{\"localInstances\":[\"" + HANDLE_2 + "\"]}}",
				TestServer.post("/resources/modeler/configurationRevision/navigationServices/getContent",
						"{\"version\":\"1.0\",\"configRevision\":\"" + revision + "\",\"contentByLocalInstances\":\"Yes\"}"));

		// Only removeResources is sent, so the instance leaves the revision.
		post("defineContentByInstances", "{\"version\":\"1.1\",\"configRevision\":\"" + revision + "\",\"removeResources\":[\"" + HANDLE_2 + "\"]}", 200);
		assertEquals("{" + HANDLE_2 + "=false}", ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx)
				.getConfigurationRevisionServices(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(HANDLE_2), revision).toString());
	}

	@Test
	void addingAnInstanceRefreshesTheEffectivitiesAlreadyInTheRevision() throws Exception {
		// The context and the two new instances under the cart come from FilterableFixture.
		Context ctx = FilterableFixture.author();
		String revision = newRevision(ctx, "CR-T-refresh", "In Work");
		FilterableFixture cart = new FilterableFixture(new BusinessObject(CART));
		String first = cart.instance(ctx);
		String red = cart.instanceWithVariant(ctx, FilterableFixture.RED);
		// The first instance is added while it still has no variant effectivity.
		post("defineContentByInstances", "{\"version\":\"1.1\",\"configRevision\":\"" + revision + "\",\"addResources\":[\"" + first + "\"]}", 200);

		// the first instance takes the effectivity of the red one, then the red one is added
		IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
		((IConfigPrivateNavFilterable) factory.createFilterable(ctx, first)).copyExpression(ctx, factory.createFilterable(ctx, red).getEffectivity(ctx));
		// Adding the red instance must also refresh the photo of the first instance.
		post("defineContentByInstances", "{\"version\":\"1.1\",\"configRevision\":\"" + revision + "\",\"addResources\":[\"" + red + "\"]}", 200);

		// The path goes from an instance connection to its ConfigurationBaselineEffectivity
		// connection's VariantExpression attribute.
		String photo = "frommid[ConfigurationBaselineEffectivity].attribute[ConfigurationBaselineEffectivity.VariantExpression]";
		assertEquals(MQLCommand.exec(ctx, "print connection $1 select $2 dump", red, photo), MQLCommand.exec(ctx, "print connection $1 select $2 dump", first, photo));
		// Both photos must be equal and name RED, which shows the first instance's photo was
		// refreshed.
		assertTrue(MQLCommand.exec(ctx, "print connection $1 select $2 dump", first, photo).contains(FilterableFixture.RED));
	}

	@Test
	void defineContentByInstancesRefusesAnInstanceOfAnotherReference() throws Exception {
		Context ctx = TestServer.context();
		String revision = newRevision(ctx, "CR-T-otherReference", "In Work");
		String frameOfTheBike = "5EED0000000000000000000000000151";

		JsonNode error = post("defineContentByInstances",
				"{\"version\":\"1.1\",\"configRevision\":\"" + revision + "\",\"addResources\":[\"" + frameOfTheBike + "\"]}", 500);
		// An instance of another reference is refused with errorID 106 and is not added.
		assertEquals("106", error.get("errorID").asText());
		assertEquals("{" + frameOfTheBike + "=false}", ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx)
				.getConfigurationRevisionServices(ctx).doInstancesHaveConfigurationRevisionEffectivity(ctx, List.of(frameOfTheBike), revision).toString());
	}

	@Test
	void attachAndDetachNextGenFilterCheckTheRevisionState() throws Exception {
		Context ctx = TestServer.context();
		String revision = newRevision(ctx, "CR-T-filter", "In Work");
		String released = newRevision(ctx, "CR-T-filter-released", "Released");
		String filter = "5EED0000000000000000000000003041";
		String getFilter = "{\"version\":\"1.0\",\"resources\":[\"" + revision + "\"]}";
		// Completed with either the filter id or the warning text, depending on whether a filter
		// is attached.
		String answer = "200 {\"version\":\"1.0\",\"resources\":[{\"identifier\":\"" + revision + "\",\"nextGenFilter\":\"";

		// Success answers carry no body, so they are compared as raw text.
		assertEquals("200 ", TestServer.post(PATH + "attachNextGenFilter",
				"{\"version\":\"1.0\",\"resources\":[{\"identifier\":\"" + revision + "\",\"nextGenFilter\":\"" + filter + "\"}]}"));
		JsonNode error = post("attachNextGenFilter",
				"{\"version\":\"1.0\",\"resources\":[{\"identifier\":\"" + released + "\",\"nextGenFilter\":\"" + filter + "\"}]}", 500);
		// A released revision is refused, and the whole error body is compared.
		assertEquals("{\"errorID\":\"1\",\"errorMessage\":\"The current ConfigurationRevision is not Private or In Work\"}", error.toString());
		// an unknown filter is refused and the revision keeps its filter
		post("attachNextGenFilter", "{\"version\":\"1.0\",\"resources\":[{\"identifier\":\"" + revision + "\",\"nextGenFilter\":\"F1\"}]}", 500);
		assertEquals(answer + filter + "\"}]}", TestServer.post(NAVIGATION + "getNextGenFilter", getFilter));

		// After a detach, the navigation route answers with a warning in place of a filter id.
		assertEquals("200 ", TestServer.post(PATH + "detachNextGenFilter", "{\"version\":\"1.0\",\"resources\":[\"" + revision + "\"]}"));
		assertEquals(answer + "WARNING - NextGenFilter is not yet defined.\"}]}", TestServer.post(NAVIGATION + "getNextGenFilter", getFilter));
		error = post("detachNextGenFilter", "{\"version\":\"1.0\",\"resources\":[\"" + released + "\"]}", 500);
		assertEquals("The current ConfigurationRevision is not Private or In Work", error.get("errorMessage").asText());
		// An empty resources array is refused as a missing mandatory attribute.
		error = post("detachNextGenFilter", "{\"version\":\"1.0\",\"resources\":[]}", 500);
		assertEquals("ERROR : Mandatory attribute resources is null or empty.", error.get("errorMessage").asText());
	}
}
