/*
 * Writes three node-index attributes onto a revision graph element: node index, derivation level
 * and child node index. It gets them by reflectively calling a derivation-node creator and copying
 * the values from the map it returns. initializeNodeIndex passes no parent and writes onto the
 * given element; computeNextNodeIndex passes a parent PID and writes onto a separate target.
 * Neither method keeps state between calls, and both resolve the class and method again on every
 * call.
 */
package com.lanvebex.plm.xrevisiongraph.impl;

import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.lang.reflect.Method;
import java.util.HashMap;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class xRevisionNodeIndexManager 
{
	/**
	 * The constructor only brackets itself with trace calls.
	 */
	public xRevisionNodeIndexManager()
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "xRevisionNodeIndexManager");
		
		ConfigTrace.TraceOut( "xRevisionAdmin" );
	}	
	
	// this method is called when the first xRevisionElement of the graph is created
	// it initializes the 3 attributes
	public void initializeNodeIndex( Context context, String xRevisionElementPID ) throws Exception
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "initializeNodeIndex");
		ConfigTrace.Trace( "xRevisionAdmin" , "This method is called when the first xRevisionElement of the graph is created to initialize the 3 attributes");
		ConfigTrace.Trace( "xRevisionAdmin" , "xRevisionElementPID : "+xRevisionElementPID);
		
		// The class is resolved by name at run time; a missing class or method throws before any
		// attribute is written.
		Class derivationCommonClass = Class.forName("com.lanvebex.enovia.governance.modeler.DerivationCommon");
		
		Method createDerivedNodeMethod = derivationCommonClass.getMethod( "createDerivedNode", Context.class, String.class, String.class, String.class);
		// A null parent id marks this as a root node; "Level0" and the revision type are passed
		// the same way as in computeNextNodeIndex.
		Object args[] = new Object[]{ context, null, "Level0", xRevisionStrings.revisionType };
		Object derivationCommonObj = derivationCommonClass.newInstance();
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> nodeIndexMap = (HashMap<String, String>)createDerivedNodeMethod.invoke( derivationCommonObj, args);
		ConfigTrace.Trace( "xRevisionAdmin" , "NodeIndexMap : " + nodeIndexMap);
		
		// The three attributes are written in three separate calls, in this order.
		BusinessObject bo = new BusinessObject( xRevisionElementPID );
		bo.setAttributeValue( context, xRevisionStrings.NodeIndexAttrWrite, nodeIndexMap.get(xRevisionStrings.NodeIndexAttrWrite));
		bo.setAttributeValue( context, xRevisionStrings.DerivationLevelAttrWrite, nodeIndexMap.get(xRevisionStrings.DerivationLevelAttrWrite));
		bo.setAttributeValue( context, xRevisionStrings.ChildNodeIndexAttrWrite, nodeIndexMap.get(xRevisionStrings.ChildNodeIndexAttrWrite));
	
		ConfigTrace.TraceOut( "xRevisionAdmin" );
	}

	/**
	 * The parentPID is passed to the creator so the new indices follow from the parent's. The
	 * result is written on targetPID, not on the parent.
	 */
	public void computeNextNodeIndex( Context context, String parentPID, String targetPID ) throws Exception
	{
		ConfigTrace.TraceIn( "xRevisionAdmin" , "computeNextNodeIndex");
		
		Class derivationCommonClass = Class.forName("com.lanvebex.enovia.governance.modeler.DerivationCommon");
		
		Method createDerivedNodeMethod = derivationCommonClass.getMethod( "createDerivedNode", Context.class, String.class, String.class, String.class);
		// Only the parent argument differs from the root case in initializeNodeIndex.
		Object args[] = new Object[]{ context, parentPID, "Level0", xRevisionStrings.revisionType };
		Object derivationCommonObj = derivationCommonClass.newInstance();
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> nodeIndexMap = (HashMap<String, String>)createDerivedNodeMethod.invoke( derivationCommonObj, args);
		ConfigTrace.Trace( "xRevisionAdmin" , "NodeIndexMap : " + nodeIndexMap);
		
		BusinessObject bo = new BusinessObject( targetPID );
		bo.setAttributeValue( context, xRevisionStrings.NodeIndexAttrWrite, nodeIndexMap.get(xRevisionStrings.NodeIndexAttrWrite));
		bo.setAttributeValue( context, xRevisionStrings.DerivationLevelAttrWrite, nodeIndexMap.get(xRevisionStrings.DerivationLevelAttrWrite));
		bo.setAttributeValue( context, xRevisionStrings.ChildNodeIndexAttrWrite, nodeIndexMap.get(xRevisionStrings.ChildNodeIndexAttrWrite));

		ConfigTrace.TraceOut( "xRevisionAdmin" );
	}

}
