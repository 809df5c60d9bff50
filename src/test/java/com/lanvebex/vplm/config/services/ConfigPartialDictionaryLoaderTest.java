package com.lanvebex.vplm.config.services;

import static com.lanvebex.vplm.config.services.ConfigDictionaryServicesTest.BIKE;
import static com.lanvebex.vplm.config.services.ConfigDictionaryServicesTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;

import matrix.db.Context;
import testsupport.TestServer;

class ConfigPartialDictionaryLoaderTest {

	static final String RED = "5EED0000000000000000000000000012";
	static final String BIKE_V1 = "5EED0000000000000000000000000002";
	/** an option of the Trike model, in no dictionary of the Bike */
	static final String BASIC_SEAT = "5EED0000000000000000000000006032";

	/** a compiled expression as stored: its dictionary and the criteria it uses */
	@SuppressWarnings("unchecked")
	static ExpressionCfgData compiled(String... criteria) {
		ExpressionCfgData data = new ExpressionCfgData();
		data.exprCompiledForm = "compiled";
		data.listOfOrderedCriteriaDictionaries.add(BIKE);
		data.listOfOrderedCriteriaUUID.addAll(List.of(criteria));
		return data;
	}

	@Test
	void aCompiledExpressionGetsOnlyTheCriteriaItUsesAndAnXMLTheWholeDictionary() throws Exception {
		Context ctx = TestServer.context();
		ExpressionContext partial = new ExpressionContext();
		new ConfigPartialDictionaryLoader(false).computePartialExpressionContext(ctx, partial, null, compiled(RED, BIKE_V1), List.of(BIKE));
		String xml = partial.getXMLDictionariesMap().get(BIKE);
		assertEquals(List.of("Color"), names(xml, "Feature"));
		assertEquals(List.of("Red"), names(xml, "Option"));
		assertEquals(List.of("Bike V1"), names(xml, "Single"));
		assertEquals(ExpressionCtxtUsageMode.READ_WRITE, partial.getUsageMode());

		ExpressionContext complete = new ExpressionContext();
		new ConfigPartialDictionaryLoader(false).computePartialExpressionContext(ctx, complete,
				new String[] { "<Expression Domain='ConfigChange_Variant'/>" }, compiled(RED), List.of(BIKE));
		assertEquals(List.of("Red", "Blue", "Small", "Large"), names(complete.getXMLDictionariesMap().get(BIKE), "Option"));
	}

	@Test
	void aCriterionFoundInNoDictionaryMakesTheContextReadOnlyUnlessPAndOIssuesAreIgnored() throws Exception {
		Context ctx = TestServer.context();
		ExpressionContext checked = new ExpressionContext();
		new ConfigPartialDictionaryLoader(false).computePartialExpressionContext(ctx, checked, null, compiled(RED, BASIC_SEAT), List.of(BIKE));
		assertEquals(ExpressionCtxtUsageMode.READ_ONLY, checked.getUsageMode());
		assertEquals(List.of("Red"), names(checked.getXMLDictionariesMap().get(BIKE), "Option"));

		ExpressionContext ignored = new ExpressionContext();
		new ConfigPartialDictionaryLoader(false, true).computePartialExpressionContext(ctx, ignored, null, compiled(RED, BASIC_SEAT), List.of(BIKE));
		assertEquals(ExpressionCtxtUsageMode.READ_WRITE, ignored.getUsageMode());
	}
}
