/*
 * Implements a checker that, for each collected model version, asks two services for its available
 * variant values and records both answers side by side. analyzeData first runs one batched select
 * over the Products relationship. That select maps each model version PID to its model's PID, and
 * each model PID to the model's name. analyzeData then loops over the model versions. For each one
 * it builds a strict filter XML naming the model and the version's name and revision, then calls a
 * model service and a product service loaded by reflection. It stores the two results as text in
 * an output object on listOfGoodObjects, which createReports writes to a text report.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerBase;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerReport;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.calnera.apps.domain.util.MapList;

import jakarta.json.JsonObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigCheckerGetAvailableVariantValues extends ConfigCheckerBase 
{

	// Constructor
	public ConfigCheckerGetAvailableVariantValues() throws Exception 
	{
		super("ConfigCheckerGetAvailableVariantValues");
		
		ConfigTrace.TraceIn("ConfigCheckerTools","ConfigCheckerGetAvailableVariantValues");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	// Protected interface specific to the checker's implementation

	protected void completeReferenceSelectClause(StringList iSelectClause) 
	{
		// getAvailableVariantValues reads a name entry from each reference's data map.
		ConfigTrace.TraceIn("ConfigCheckerTools","completeReferenceSelectClause");
		
		// Add here the select entries necessary for the data collection
		iSelectClause.add("name");
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	protected void completeInstanceSelectClause(StringList iSelectClause) 
	{
		// No selects are added here; this checker reads only reference data, through
		// listOfReferences.
		ConfigTrace.TraceIn("ConfigCheckerTools","completeInstanceSelectClause");
		
		// Add here the select entries necessary for the data collection
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	protected void completeEffectivitySelectClause(StringList iSelectClause) 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools","completeEffectivitySelectClause");
		
		// Add here the select entries necessary for the data collection
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	protected boolean analyzeData() throws Exception 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools","analyzeData");
		
		// The status stays true. Any failure surfaces as an exception from the two calls below
		// rather than as false.
		boolean status = true;
		
		// Model version and model data
		HashMap<String,String> mapOfModelVersions = new HashMap<String,String>();
		HashMap<String,String> mapOfModels        = new HashMap<String,String>();
		
		// readModelVersions must run first because getAvailableVariantValues iterates the maps it
		// fills.
		readModelVersions(mapOfModelVersions,mapOfModels);
		getAvailableVariantValues(mapOfModelVersions,mapOfModels);
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		return status;
	}
	
	private void readModelVersions(Map<String,String> iMapOfMVsPIDstoModel,
							 	   Map<String,String> iMapOfModelsPIDstoName) throws Exception 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools","readModelVersions");
		
		StringList listOfPIDs = new StringList();
		// The key set is cast through Set<?> so that the keys of listOfReferences can be read as
		// Strings. Each key is used as a physical ID in the query below.
		for(String theKey : (Set<String>) (Set<?>) listOfReferences.keySet())
		{
			listOfPIDs.add(theKey);
		}
		
		StringList selectBOs  = new StringList();
		// One batched query returns, for each model version, its own physical ID. It also returns
		// the physical ID and name of the object on the from side of its Products relationship,
		// which is taken here as the model.
		selectBOs.add("physicalid");
		selectBOs.add("to[Products].from.physicalid");
		selectBOs.add("to[Products].from.name");
		
		BusinessObjectWithSelectList BOLWS = BusinessObject.getSelectBusinessObjectData(
				context, 
				listOfPIDs, 
				selectBOs, false);
		
		int numberOfBOs = BOLWS.size();      
        for(int i=0; i<numberOfBOs;i++)
        {
        	// Each model version adds one entry to both maps. Several versions of the same model
        	// write the same model PID key with the same name, so the second map holds one entry
        	// per model.
        	BusinessObjectWithSelect theBOWS = (BusinessObjectWithSelect) BOLWS.getElement(i);
        	
        	String theModelVersionPID = theBOWS.getSelectData("physicalid");
        	String theModelPID        = theBOWS.getSelectData("to[Products].from.physicalid");
        	String theModelName 	  = theBOWS.getSelectData("to[Products].from.name");
        	
        	iMapOfMVsPIDstoModel.put(theModelVersionPID, theModelPID);
        	iMapOfModelsPIDstoName.put(theModelPID, theModelName);
        }
        
        ConfigTrace.TraceOut("ConfigCheckerTools");
        
	}
	
	private void getAvailableVariantValues(Map<String,String> iMapOfMVsPIDstoModel,
										   Map<String,String> iMapOfModelsPIDstoName) throws Exception 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools","getAvailableVariantValues");
		
		// Loop for each Model version
		for(String theMVPID:iMapOfMVsPIDstoModel.keySet())
		{
			String theModelPID = iMapOfMVsPIDstoModel.get(theMVPID);
			String theModelName = iMapOfModelsPIDstoName.get(theModelPID);
			
			// A model version without an entry in listOfReferences is skipped and produces no
			// output object.
			HashMap<?,?> datas = (HashMap<?,?>) listOfReferences.get(theMVPID);
			
			if(datas!=null)
			{
				// A missing name or revision is null here, and getFilterXML then writes the text
				// null into the attribute.
				String theRefName     = (String) datas.get("name");
				String theRefRevision = (String) datas.get("revision");
				
				// Build the Filter XML
				String filterXML = getFilterXML(theModelName,theRefName,theRefRevision);
			
				ConfigTrace.Trace("ConfigCheckerTools","---------------------------------------------------------------------------");
				ConfigTrace.Trace("ConfigCheckerTools","ModelVersionPID      : "+theMVPID);
				ConfigTrace.Trace("ConfigCheckerTools","ModelVersionName     : "+theRefName);
				ConfigTrace.Trace("ConfigCheckerTools","ModelVersionRevision : "+theRefRevision);
				ConfigTrace.Trace("ConfigCheckerTools","ModelName            : "+theModelName);
				ConfigTrace.Trace("ConfigCheckerTools","XMLFilter            : "+filterXML);

				// ---------------- Retrieve Data with CV
				
				// Call the CloudView model service through reflection
				String theCVresult = null;
				
				// The model class is looked up by name at run time. If it is absent, or the
				// reflective call fails, the exception propagates out of analyzeData and the
				// remaining model versions are not processed.
				Class<?> modelClass = Class.forName("com.lanvebex.enovia.cfggovbrowseservice.Model");
				Constructor<?> modelConstructor = modelClass.getConstructor(String.class);
				Method getDicoMethod = modelClass.getMethod("getDicoFromCV", Context.class, String.class);
				// A new Model is built from the model PID, and its getDicoFromCV is given the
				// filter XML. The result is cast to String.
				Object theCVresultStructure = getDicoMethod.invoke(modelConstructor.newInstance(theModelPID), context, filterXML);
				theCVresult = (String)theCVresultStructure;
				
				ConfigTrace.Trace("ConfigCheckerTools","CVresult             : "+theCVresult);
				
				// ----------------- Retrieve Data with DB
				
				// Compile filter binary
				ConfigFilterBinaryServices bServices = new ConfigFilterBinaryServices();
				// The same filter XML is compiled against the model into a binary form. The
				// product structure query below takes this binary form instead of the XML.
				String theCompiledFilterBinary 		 = bServices.getCompiledFilterBinary(context, filterXML, theModelPID);
				
				// Select lists for the Product structure query
				StringList typesToInclude = new StringList();
				// The include and exclude lists are passed positionally to getCfgFeatureStructure.
				// The exclude list is the include list without name and revision.
				typesToInclude.add("physicalid");
				typesToInclude.add("type");
				typesToInclude.add("name");
				typesToInclude.add("revision");
				typesToInclude.add("current");
				typesToInclude.add("owner");
				typesToInclude.add("vault");
				
				StringList typesToExclude = new StringList();
				typesToExclude.add("physicalid");
				typesToExclude.add("type");
				typesToExclude.add("current");
				typesToExclude.add("owner");
				typesToExclude.add("vault");
				
				// Call the database product service through reflection
				MapList theDBresultStructure = null;
				String theDBresult = null;
				
				Class<?> productClass = Class.forName("com.lanvebex.enovia.cfggovbrowseservice.Product");
				Constructor<?> productConstructor = productClass.getConstructor(String.class);
				Method getStructureMethod = productClass.getMethod("getCfgFeatureStructure", 
																   Context.class, StringList.class,
																   StringList.class,String.class,
																   short.class,boolean.class);
				// The product service is built from the model version PID, whereas the model
				// service above was built from the model PID.
				theDBresultStructure = (MapList) getStructureMethod.invoke(productConstructor.newInstance(theMVPID),
																		   context, 
				                                          				   typesToInclude,
				                                          				   typesToExclude,
				                                          				   theCompiledFilterBinary,
				                                          				   (short)0,
				                                          				   true);
				
				// The MapList is kept only as its toString text, so both results end up as plain
				// text in the output object.
				theDBresult = theDBresultStructure.toString();
				ConfigTrace.Trace("ConfigCheckerTools","DBresult             : "+theDBresult);
				
				// Store the output object
				ConfigCheckerGetAvailableVariantValuesOutputObject obj = new ConfigCheckerGetAvailableVariantValuesOutputObject();
				
				obj.MVPID 		    = theMVPID;
				obj.MVRevision 		= theRefRevision;
				obj.MVName 			= theRefName;
				obj.CVVariantValues = theCVresult;
				obj.DBVariantValues = theDBresult;
				
				// Every processed model version goes to the good list with the default OK status.
				// Nothing compares the two results.
				listOfGoodObjects.add(obj);
			}
		}
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
	}
	
	// Return a Filter XML with only one tree series of one single structure
	private String getFilterXML(String iModelName,String iRefName,String iRefRevision) throws Exception  
	{
		// For example, model M1 and version V1 at revision A give a Single element with Name="V1"
		// Revision="A". It sits inside a ProductState tree series named M1, under a Model context
		// named M1, with Strict selection mode.
		String filterXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+ 
				"<CfgFilterExpression xmlns:xs='http://www.w3.org/2001/XMLSchema-instance'"+ 
				" xmlns='urn:com:lanvebex:config'"+ 
				" xs:schemaLocation='urn:com:lanvebex:config CfgFilterExpression.xsd'>";
		
		filterXML += "<FilterSelection SelectionMode='Strict'>";
		filterXML += "<Context HolderType=\"Model\" HolderName=\""+escapeXmlAttribute(iModelName)+"\">";
		filterXML += "<TreeSeries Type=\"ProductState\" Name=\""+escapeXmlAttribute(iModelName)+"\">";
		
		filterXML += "<Single Name=\""+escapeXmlAttribute(iRefName)+"\" Revision=\""+escapeXmlAttribute(iRefRevision)+"\"/>";
		
		filterXML += "</TreeSeries></Context></FilterSelection></CfgFilterExpression>";
			
		return filterXML;
	}
	
	// Escape a value placed inside an XML attribute
	private static String escapeXmlAttribute(String iValue)
	{
		// A null value passes through as null, and the caller's concatenation then writes the text
		// null. Other values are escaped: for example, R"1 becomes R&quot;1.
		if(iValue==null)
		{
			return null;
		}
		// The "&" must be replaced first. Otherwise the entities produced by the later
		// replacements would be escaped again, for example "<" to "&lt;" to "&amp;lt;".
		return iValue.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
	}
	
	protected boolean repairData() throws Exception 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools","repairData");
		
		boolean status = true;
		
		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		return status;
	}
	
	public boolean createReports() throws Exception 
	{
		ConfigTrace.TraceIn("ConfigCheckerTools","createReports");
		
		boolean status = true;

		// Writes a txt report into outputReportDirectory under the tool name. The report is closed
		// at the end of this method.
		ConfigCheckerReport report = new ConfigCheckerReport(context,outputReportDirectory,
				                                                     toolName,"txt");
		
		// Header
		report.printEmptyLine();
		
		report.printLine(toolName);
		report.printLine(new Date().toString());
		report.printLine("user : "+context.getUser());
		String theMode = "simulation mode" ;
		report.printLine(theMode);
		report.printLine("Execution time : "+executionTime);
		report.printEmptyLine();
		
		report.printLine("****************************************************************************************************************************************");
		
		int iterator;
		int numberOfElementsInList; 
		
		// Good objects
		numberOfElementsInList = listOfGoodObjects.size();
		
		// The count is the number of model versions that had reference data, not the number of
		// keys in listOfReferences.
		report.printLine("  "+numberOfElementsInList+" Model Versions and their available Variant Values");
		
		report.printLine("****************************************************************************************************************************************");
		
		report.printEmptyLine();
		report.printEmptyLine();
		
		for(iterator=0;iterator<numberOfElementsInList;iterator++)
		{
			IConfigCheckerOutputData obj = listOfGoodObjects.get(iterator);
			report.printLine(obj.getTXTOutput());
			// Separators go only between entries, so three objects get two dividers and a single
			// object gets none.
			if(iterator < numberOfElementsInList - 1)
			{
				report.printEmptyLine();
				report.printEmptyLine();
				report.printLine("-------------------------------------------------------------------------------------------------------------------");
				report.printEmptyLine();
			}
		}
		
		report.printEmptyLine();
		report.printEmptyLine();
		report.printLine("****************************************************************************************************************************************");
		
		report.close();

		ConfigTrace.TraceOut("ConfigCheckerTools");
		
		return status;
	}
	
	public JsonObject createJsonReports() throws Exception 
	{
		return null;
	}

}
