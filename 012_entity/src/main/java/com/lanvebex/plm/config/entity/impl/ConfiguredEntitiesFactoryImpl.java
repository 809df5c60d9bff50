/*
 * Builds configuration wrappers from an object's physicalid. Both factory methods confirm the id
 * exists, resolve it to an object id, open the business object and read its type; the type then
 * chooses the implementation. Configured-entity creation picks the VPLM or CBP class by the type's
 * configurability and drops entities that report themselves not configurable.
 * Product-configuration creation separates VPMCfgConfiguration from every other type, and each
 * method returns null when the id is not confirmed as one existing object.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfiguredEntitiesFactoryImpl implements IConfiguredEntitiesFactory {


	public ConfiguredEntitiesFactoryImpl() throws Exception
	{

	}


	/**
	 * Takes the physicalid from the object's Oxid and delegates; the object must implement
	 * IOxIdentifiable or the cast throws.
	 */
	public IConfiguredEntity CreateConfiguredEntity(Context context,INavBusObject configuredEntity) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","CreateConfiguredEntity");
		IConfiguredEntity input = null;
		Oxid oxid =	((IOxIdentifiable)configuredEntity).getOxid();
		String physicalId = oxid.getPhysicalid();

		input = CreateConfiguredEntity(context, physicalId);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return input;
	}

	
	/**
	 * Returns a ConfiguredEntityVPLM for IRPC-configurable types or a ConfiguredEntityCBP for
	 * ER-configurable types. It returns null when the id is not confirmed, the type is neither, or
	 * the built entity's isConfigurable is false. The opened BusinessObject is passed to the
	 * wrapper.
	 */
	public IConfiguredEntity CreateConfiguredEntity(Context context,String physicalId) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","CreateConfiguredEntity");
		IConfiguredEntity input = null;


		List<String> idList  = new ArrayList<>();
		idList.add(physicalId);
		ConfigConfigurationsServices cfgService = new ConfigConfigurationsServices();
		List<String> existingList = cfgService.confirmExistenceOfBusinessObjects(context, idList);
		
		
		// One id was asked for, so exactly one confirmed id is required; otherwise null is
		// returned.
		if (existingList.size() == 1)
		{
			String elementID = existingList.get(0);
			String id = null;

			// A value containing a dot is taken as an object id already; anything else is resolved
			// to one by selecting id on it.
			if (elementID.contains("."))
				id = elementID;
			else
			{
				BusinessObjectWithSelectList objectSelectList = BusinessObject.getSelectBusinessObjectData(context,new String[]{elementID},new StringList("id"));
				BusinessObjectWithSelect busoSelect = (BusinessObjectWithSelect)objectSelectList.firstElement();
				id = busoSelect.getSelectData("id");
			}

			BusinessObject bo = new BusinessObject(id);
			bo.open(context);
			String elementType = bo.getTypeName();


			ConfigTrace.Trace("ConfigExpressionModeler","Reference type : "+elementType+"  id : "+id);
			if (TypeServices.isReferenceTypeIRPCConfigurable(context, elementType))
			{			
			
				input = new ConfiguredEntityVPLM(context, bo);
				ConfigTrace.Trace("ConfigExpressionModeler","This reference is IRPC configurable");
			}
			else if (TypeServices.isReferenceTypeERConfigurable(context, elementType))
			{
			
				input = new ConfiguredEntityCBP(context, bo);
				ConfigTrace.Trace("ConfigExpressionModeler","This reference is ER configurable");
			}

			if ((input != null) && !input.isConfigurable())
			{
				ConfigTrace.Trace("ConfigExpressionModeler","Although reference type is configurable, the reference is not configurable -  id : "+id);
				input = null;
			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return input;
	}
	
	
	/**
	 * Builds VPMCfgConfigurationImpl when the type name equals VPMCfgConfiguration exactly, so
	 * subtypes do not match, and VPMCfgProductConfigurationImpl for any other existing object. The
	 * wrapper gets the confirmed id rather than the resolved object id.
	 */
	public IProductConfiguration CreateProductConfiguration(Context context,String physicalId) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","CreateConfiguredEntity");
		IProductConfiguration input = null;


		List<String> idList  = new ArrayList<>();
		idList.add(physicalId);
		ConfigConfigurationsServices cfgService = new ConfigConfigurationsServices();
		List<String> existingList = cfgService.confirmExistenceOfBusinessObjects(context, idList);
		
		
		if (existingList.size() == 1)
		{
			String elementID = existingList.get(0);
			String id = null;

			if (elementID.contains("."))
				id = elementID;
			else
			{
				BusinessObjectWithSelectList objectSelectList = BusinessObject.getSelectBusinessObjectData(context,new String[]{elementID},new StringList("id"));
				BusinessObjectWithSelect busoSelect = (BusinessObjectWithSelect)objectSelectList.firstElement();
				id = busoSelect.getSelectData("id");
			}

			BusinessObject bo = new BusinessObject(id);
			bo.open(context);
			String elementType = bo.getTypeName();
			// The object is closed once its type is read, since only the type is needed here.
			bo.close(context);


			ConfigTrace.Trace("ConfigExpressionModeler","Configuration type : "+elementType+"  id : "+id);
			if (elementType.equals("VPMCfgConfiguration"))
			{						
				input = new VPMCfgConfigurationImpl (context, elementID);
				ConfigTrace.Trace("ConfigExpressionModeler","The input is a PredefinedConfiguration");
			} 
			else
			{
				input = new VPMCfgProductConfigurationImpl(context, elementID);
				ConfigTrace.Trace("ConfigExpressionModeler","The input is a ProductConfiguration");
			}
			
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return input;
	}

}
