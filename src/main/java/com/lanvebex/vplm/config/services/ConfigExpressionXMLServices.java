package com.lanvebex.vplm.config.services;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;

/**
 * The XML side of the configuration expressions: where their schemas (XSD) are, and their
 * presentation as text through an XSL stylesheet. The stylesheet is the content of the page
 * CfgExpressionXSLCustom when an administrator stored one (setXSLToCustomPage), otherwise of the
 * page CfgExpressionXSL, otherwise the stylesheet delivered with these services.
 */
public class ConfigExpressionXMLServices {

	private static final String TRACE_KEY = "ConfigExpressionModeler";
	static final String DEFAULT_PAGE = "CfgExpressionXSL";
	static final String CUSTOM_PAGE = "CfgExpressionXSLCustom";
	/** delivered stylesheet, beside the schemas of the expressions */
	private static final String DEFAULT_XSL_RESOURCE = "CfgExpressionDefault.xsl";
	private static final String EFFECTIVITY_XSD_RESOURCE = "CfgEffectivityExpressionV2.xsd";

	/** The directory (URL) of the schemas of the expressions: CfgEffectivityExpressionV2.xsd, CfgFilterExpression.xsd. */
	public static String getXSDPath(Context context) {
		URL url = ConfigExpressionXMLServices.class.getResource(EFFECTIVITY_XSD_RESOURCE);
		if (url == null)
			throw new IllegalStateException("The schemas of the configuration expressions are not installed");
		String path = url.toString();
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	public static String formatExpression(Context context, String iXMLExpression) throws CfgException {
		return formatExpression(context, iXMLExpression, Collections.<String, String>emptyMap());
	}

	/** The XML expression as text, the given values being passed to the stylesheet as parameters. An empty expression stays empty. */
	public static String formatExpression(Context context, String iXMLExpression, Map<String, String> iParameters) throws CfgException {
		if (iXMLExpression == null || iXMLExpression.trim().isEmpty())
			return "";
		try {
			Transformer transformer = compile(getXSLStringFromPage(context)).newTransformer();
			if (iParameters != null)
				for (Map.Entry<String, String> entry : iParameters.entrySet())
					if (entry.getKey() != null && entry.getValue() != null)
						transformer.setParameter(entry.getKey(), entry.getValue());
			StringWriter out = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(iXMLExpression)), new StreamResult(out));
			String text = out.toString().trim();
			ConfigTrace.Trace(TRACE_KEY, "formatted expression : " + text);
			return text;
		} catch (Exception e) {
			ConfigTrace.Trace(TRACE_KEY, e);
			throw new CfgException(e, EnumCfgException.ErrorXMLTransformation, "Unable to format the expression : " + e.getMessage());
		}
	}

	/** The stylesheet in use: the custom page, else the default page, else the delivered one. */
	public static String getXSLStringFromPage(Context context) throws Exception {
		String content = readPage(context, CUSTOM_PAGE);
		if (content == null)
			content = readPage(context, DEFAULT_PAGE);
		if (content == null) {
			try (InputStream in = ConfigExpressionXMLServices.class.getResourceAsStream(DEFAULT_XSL_RESOURCE)) {
				if (in == null)
					throw new Exception("No stylesheet for the configuration expressions");
				content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return content;
	}

	/** Stores the stylesheet (it must compile) in the custom page and returns what the page holds. */
	public static String setXSLToCustomPage(Context context, String iXSL) throws Exception {
		if (iXSL == null || iXSL.trim().isEmpty())
			throw new Exception("The stylesheet is empty");
		compile(iXSL);
		if (readPage(context, CUSTOM_PAGE) == null)
			MqlUtil.mqlCommand(context, "add page $1 content $2", new String[] { CUSTOM_PAGE, iXSL });
		else
			MqlUtil.mqlCommand(context, "modify page $1 content $2", new String[] { CUSTOM_PAGE, iXSL });
		return readPage(context, CUSTOM_PAGE);
	}

	/** content of a page, null when there is no such page */
	private static String readPage(Context context, String iPage) throws Exception {
		String exists = MqlUtil.mqlCommand(context, "list page $1", new String[] { iPage });
		if (exists == null || exists.trim().isEmpty())
			return null;
		return MqlUtil.mqlCommand(context, "print page $1 select $2 dump $3", new String[] { iPage, "content", "|" });
	}

	private static Templates compile(String iXSL) throws Exception {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		return factory.newTemplates(new StreamSource(new StringReader(iXSL)));
	}
}
