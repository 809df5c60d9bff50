/*
 * Tests the filtering web services by posting JSON bodies to createVolatileFilter and
 * getFilterDefinition and checking the JSON they return. The post helper adds the route to PATH
 * and sends the request as text. It then checks the three-digit status at the head of the answer
 * and parses the rest, from index 4, as JSON. volatileFilter builds the body both volatile-filter
 * tests start from, around FILTER and BIKE. The tests share only static constants and the mapper,
 * so they need no order among them.
 */
package com.lanvebex.plm.config.webservices.filtering_services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import testsupport.TestServer;

class ConfigFilteringWebServicesTest {

	static final String PATH = "/resources/modeler/configuration/filteringServices/";
	static final String BIKE = "5EED0000000000000000000000000001";
	/**
	 * Answers are compared against this text character for character, so an edit here must keep it
	 * well-formed XML and still select the Red option the assertions look for.
	 */
	static final String FILTER = "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection SelectionMode=\"Strict\">"
			+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Feature Name=\"Color\"><Option Name=\"Red\"/></Feature></Context></FilterSelection></CfgFilterExpression>";
	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Answers take the form of a three-digit status, one separator character, then JSON, so "200
	 * {...}" gives status 200 and body "{...}". A wrong status fails the test with the whole
	 * answer as its message, and a non-numeric head throws NumberFormatException.
	 */
	static JsonNode post(String route, JsonNode request, int status) throws Exception {
		String answer = TestServer.post(PATH + route, request.toString());
		assertEquals(status, Integer.parseInt(answer.substring(0, 3)), answer);
		return MAPPER.readTree(answer.substring(4));
	}

	/**
	 * The version is left to the caller so the same body can serve both the accepted "1.2" case
	 * and the refused "1.0" case.
	 */
	static ObjectNode volatileFilter(String version) {
		ObjectNode request = MAPPER.createObjectNode().put("version", version);
		request.putObject("expression").put("content", FILTER);
		request.putObject("dictionary").putObject("id").put("pid", BIKE);
		request.putObject("output").put("targetFormat", "XML");
		return request;
	}

	@Test
	void volatileFilterCompilesTheFilterGiven() throws Exception {
		JsonNode filter = post("createVolatileFilter", volatileFilter("1.2"), 200);
		// The compiled binary is itself JSON text, so the quotes around Red appear in it escaped
		// as \", which the Java literal writes as \\\".
		assertTrue(filter.get("filterBinaryForExpand").asText().contains("Option Name=\\\"Red\\\""), filter.toString());
		assertEquals(FILTER, filter.get("filterExpression").get(0).get("content").asText());
		// The same body sent with version "1.0" must fail with 500, and the error must name that
		// version.
		assertTrue(post("createVolatileFilter", volatileFilter("1.0"), 500).toString().contains("1.0"));
	}

	@Test
	void volatileFilterWithoutTheOptionalOutputGivesTheFilterAsSent() throws Exception {
		ObjectNode request = volatileFilter("1.2");
		// Without the output block the service must still answer 200 and give back the expression
		// exactly as it was sent.
		request.remove("output");
		assertEquals(FILTER, post("createVolatileFilter", request, 200).get("filterExpression").get(0).get("content").asText());
	}

	@Test
	void filterDefinitionGivesTheCompiledFormOfTheFilter() throws Exception {
		ObjectNode request = MAPPER.createObjectNode().put("version", "1.0").put("modelPID", BIKE).put("filterExpressionXML", FILTER);
		JsonNode definition = post("getFilterDefinition", request, 200);
		// Both checks read the compiled form as text, so they hold for any field order in it.
		assertTrue(definition.get("compiledForm").asText().contains("\"mode\":1"), definition.toString());
		assertTrue(definition.get("compiledForm").asText().contains("Option Name=\\\"Red\\\""), definition.toString());
		// the criteria the filter names, and the dictionaries holding them
		String trike = "5EED0000000000000000000000006001", comfortSeat = "5EED0000000000000000000000006033";
		String comfort = "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection SelectionMode=\"150%\"><Context HolderType=\"Model\" HolderName=\"Trike\">"
				+ "<Feature Name=\"Seat\"><Option PID=\"" + comfortSeat + "\"/></Feature></Context></FilterSelection></CfgFilterExpression>";
		// put changes the same ObjectNode, so version "1.0" is kept and only the model and the
		// expression are replaced.
		JsonNode seat = post("getFilterDefinition", request.put("modelPID", trike).put("filterExpressionXML", comfort), 200);
		// The comparison is on serialized array text, so the answer must hold exactly this one
		// PID, with nothing around it.
		assertEquals("[\"" + comfortSeat + "\"]", seat.get("orderedCriteria").toString(), seat.toString());
		assertEquals("[\"" + trike + "\"]", seat.get("orderedCriteriaDictionaries").toString());
	}
}
