package com.lanvebex.vplm.config.services;

import static com.lanvebex.vplm.config.services.ConfigDictionaryServicesTest.BIKE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.*;

import matrix.db.Context;
import testsupport.TestServer;

class ConfigExpressionXMLServicesTest {

	static final String RED_OR_SMALL = "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Variant\">"
			+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Or>"
			+ "<Feature Name=\"Color\"><Option PID=\"5EED0000000000000000000000000012\" Name=\"Red\"/></Feature>"
			+ "<Feature Name=\"Size\"><Option PID=\"5EED0000000000000000000000000015\" Name=\"Small\"/></Feature>"
			+ "</Or></Context></Expression></CfgEffectivityExpression>";

	@Test
	void anExpressionComesBackFromItsCompiledFormAsSetAndMeetsTheSchemas() throws Exception {
		Context ctx = TestServer.context();
		String xsdPath = ConfigExpressionXMLServices.getXSDPath(ctx);
		ExpressionContext dictionary = new ConfigDictionaryServices().generateExpressionContextFromModels(ctx, List.of(BIKE));
		IConfigExpressionServices services = ConfigServicesToolbox.getExpressionServices(ctx, xsdPath);
		CfgDomain[] variant = { CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT };
		ExpressionCfgData data = services.generateEffectivityExpressionData(dictionary,
				new CfgExpressionDomain[] { CfgExpressionDomain.set(RED_OR_SMALL, variant[0]) }, new ExpressionCfgData());
		// the dictionary of the Bike names both options: the compiled form depends on it
		assertEquals(List.of(BIKE), data.listOfOrderedCriteriaDictionaries);
		String back = services.getXMLExpressionForEffectivity(dictionary, data, CfgExpressionView.CFG_EXPRVIEW_SOURCE, variant, false, false)[0];
		assertEquals(RED_OR_SMALL, back);

		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new URL(xsdPath + "CfgEffectivityExpressionV2.xsd")).newValidator();
		validator.validate(new StreamSource(new StringReader(back)));
		assertThrows(SAXException.class, () -> validator.validate(new StreamSource(new StringReader(back.replace(" HolderName=\"Bike\"", "")))));
	}

	@Test
	void theReadableFormIsWrittenByTheStylesheetInUse() throws Exception {
		Context ctx = TestServer.context();
		String before = ConfigExpressionXMLServices.getXSLStringFromPage(ctx);
		String delivered = new String(ConfigExpressionXMLServices.class.getResourceAsStream("CfgExpressionDefault.xsl").readAllBytes(),
				StandardCharsets.UTF_8);
		try {
			ConfigExpressionXMLServices.setXSLToCustomPage(ctx, delivered);
			assertEquals("ConfigChange_Variant: Context Bike{(Feature Color{Option Red} OR Feature Size{Option Small})}",
					ConfigExpressionXMLServices.formatExpression(ctx, RED_OR_SMALL));
			assertEquals("Bike{(Color{Red} OR Size{Small})}", ConfigExpressionXMLServices.formatExpression(ctx, RED_OR_SMALL, Map.of("CompactView", "true")));
			assertThrows(CfgException.class, () -> ConfigExpressionXMLServices.formatExpression(ctx, "<Expression>"));

			String custom = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
					+ "<xsl:template match=\"/\">options: <xsl:value-of select=\"count(//*[local-name()='Option'])\"/></xsl:template></xsl:stylesheet>";
			assertEquals(custom, ConfigExpressionXMLServices.setXSLToCustomPage(ctx, custom));
			assertEquals("options: 2", ConfigExpressionXMLServices.formatExpression(ctx, RED_OR_SMALL));
			assertThrows(Exception.class, () -> ConfigExpressionXMLServices.setXSLToCustomPage(ctx, "<xsl:stylesheet"));
		} finally {
			ConfigExpressionXMLServices.setXSLToCustomPage(ctx, before);
		}
	}
}
