package com.lanvebex.vplm.config.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices.DictionaryLoadingMode;

import matrix.db.Context;
import testsupport.TestServer;

class ConfigDictionaryServicesTest {

	static final String BIKE = "5EED0000000000000000000000000001";
	/** configuration context of the Cart Assembly, its model attached: Bike */
	static final String CART_CONTEXT = "5EED0000000000000000000000007004";
	static final String RED = "5EED0000000000000000000000000012";
	static final String BIKE_V1 = "5EED0000000000000000000000000002";
	/** an option of the Trike model, in no dictionary of the Bike */
	static final String BASIC_SEAT = "5EED0000000000000000000000006032";

	/** the Name attributes of the elements of that kind in a dictionary, in document order */
	static List<String> names(String xml, String element) throws Exception {
		List<String> result = new ArrayList<String>();
		NodeList nodes = ConfigPartialDictionaryLoader.parse(xml).getElementsByTagNameNS("urn:com:lanvebex:config", element);
		for (int i = 0; i < nodes.getLength(); i++)
			result.add(((Element) nodes.item(i)).getAttribute(element.equals("Context") ? "HolderName" : "Name"));
		return result;
	}

	@Test
	void theBikeDictionaryHoldsItsVariantsWithTheirValuesAndItsModelVersions() throws Exception {
		Context ctx = TestServer.context();
		ExpressionContext all = new ConfigDictionaryServices().generateExpressionContextFromModels(ctx, List.of(BIKE, BIKE));
		assertEquals(Set.of(BIKE), all.getXMLDictionariesMap().keySet());
		assertEquals(1, all.listDictionaries.size());
		String xml = all.getXMLDictionariesMap().get(BIKE);
		assertEquals(List.of("Bike"), names(xml, "Context"));
		assertEquals(List.of("Color", "Size"), names(xml, "Feature"));
		assertEquals(List.of("Red", "Blue", "Small", "Large"), names(xml, "Option"));
		assertTrue(xml.contains("Name=\"Red\" RelPID=\"5EED0000000000000000000000000112\""), xml);
		assertEquals(List.of("Bike V1", "Bike V2"), names(xml, "Single"));

		ConfigDictionaryServices services = new ConfigDictionaryServices();
		String variant = services.generateExpressionContextFromModels(ctx, List.of(BIKE), DictionaryLoadingMode.CFG_DICTIONARY_LOAD_VARIANT)
				.getXMLDictionariesMap().get(BIKE);
		assertEquals(List.of("Color", "Size"), names(variant, "Feature"));
		assertEquals(List.of(), names(variant, "Single"));
		String evolution = services.generateExpressionContextFromModels(ctx, List.of(BIKE), DictionaryLoadingMode.CFG_DICTIONARY_LOAD_EVOLUTION)
				.getXMLDictionariesMap().get(BIKE);
		assertEquals(List.of(), names(evolution, "Feature"));
		assertEquals(List.of("Bike V1", "Bike V2"), names(evolution, "Single"));
	}

	@Test
	void aConfigurationContextGetsTheDictionariesOfItsModelsAndAnUnknownIdNone() throws Exception {
		Context ctx = TestServer.context();
		ConfigDictionaryServices services = new ConfigDictionaryServices();
		String xml = services.generateExpressionContextFromModels(ctx, List.of(CART_CONTEXT)).getXMLDictionariesMap().get(CART_CONTEXT);
		assertTrue(xml.contains("DictionaryPID=\"" + CART_CONTEXT + "\""), xml);
		assertEquals(List.of("Bike"), names(xml, "Context"));
		assertEquals(List.of("Color", "Size"), names(xml, "Feature"));

		String unknown = "5EED0000000000000000000000011999";
		Exception e = assertThrows(Exception.class, () -> services.generateExpressionContextFromModels(ctx, List.of(BIKE, unknown)));
		assertTrue(String.valueOf(e.getMessage()).contains(unknown), String.valueOf(e));
	}

	/** a compiled expression as stored: its dictionary and the criteria it uses (ConfigPartialDictionaryLoader) */
	@SuppressWarnings("unchecked")
	static ExpressionCfgData compiled(String... criteria) {
		ExpressionCfgData data = new ExpressionCfgData();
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
