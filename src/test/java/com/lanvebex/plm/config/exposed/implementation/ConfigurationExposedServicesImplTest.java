/*
 * Integration tests of getCompiledFilterBinary from the exposed services factory, run with the
 * test server's default context. The success case parses the returned string as JSON and checks
 * that it repeats the filter XML together with its mode and view numbers. The failure cases check
 * the messages given for an unknown model PID and for a blank filter.
 */
package com.lanvebex.plm.config.exposed.implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import com.lanvebex.plm.config.exposed.factory.ConfigurationExposedServicesFactory;
import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import matrix.db.Context;
import testsupport.TestServer;

class ConfigurationExposedServicesImplTest {

	private static final String BIKE_MODEL = "5EED0000000000000000000000000001";

	/**
	 * Strict selection of the Bike V1 state at revision A in the Bike model. It is compared
	 * character for character with the filter field of the result.
	 */
	private static final String FILTER = "<CfgFilterExpression xmlns='urn:com:lanvebex:config'>"
			+ "<FilterSelection SelectionMode='Strict'><Context HolderType='Model' HolderName='Bike'>"
			+ "<TreeSeries Type='ProductState' Name='Bike'><Single Name='Bike V1' Revision='A'/></TreeSeries>"
			+ "</Context></FilterSelection></CfgFilterExpression>";

	@Test
	void compiledFilterBinaryIsTheFilterCompiledOnTheModel() throws Exception {
		Context context = TestServer.context();
		IConfigurationExposedServices services = new ConfigurationExposedServicesFactory().getIPublicConfigurationExposedServices();

		String binary = services.getCompiledFilterBinary(context, FILTER, BIKE_MODEL);

		JsonObject compiled = Json.createReader(new StringReader(binary)).readObject();
		assertEquals(FILTER, compiled.getString("filter"));
		// For this strict filter on the Bike model the result must carry mode 1 and view 3.
		assertEquals(1, compiled.getInt("mode"));
		assertEquals(3, compiled.getInt("view"));
	}

	@Test
	void filterOnAnUnknownModelOrWithoutFilterIsRefused() throws Exception {
		Context context = TestServer.context();
		IConfigurationExposedServices services = new ConfigurationExposedServicesFactory().getIPublicConfigurationExposedServices();

		// An unknown model PID must appear in the exception message. The message is also passed as
		// the assertion's failure text.
		Exception unknown = assertThrows(Exception.class,
				() -> services.getCompiledFilterBinary(context, FILTER, "5EED00000000000000000000000099FF"));
		assertTrue(unknown.getMessage().contains("5EED00000000000000000000000099FF"), unknown.getMessage());
		// A filter made of a single space counts as empty and gets the fixed message.
		Exception empty = assertThrows(Exception.class, () -> services.getCompiledFilterBinary(context, " ", BIKE_MODEL));
		assertEquals("The filter is empty", empty.getMessage());
	}
}
