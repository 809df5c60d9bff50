/*
 * Collects, for one root object, which change actions impact which elements. The outer addImpact
 * creates a per-change bucket on first use and delegates to it. The bucket records each element
 * once by PID and keeps a recompute flag. The map getters return shallow copies, and the toString
 * methods render the root, the change PIDs and each bucket's elements for logging.
 */
package com.lanvebex.plm.configrevision.itf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RealizedForCPID
{
	/**
	 * Non-static inner class, so each instance is bound to an enclosing RealizedForCPID; it has no
	 * setters.
	 */
	public class ImpactedElement
	{
		private String _objectPID = null;
		private String _objectType = null;
		private int _objectKind = 0 ;
		
		public ImpactedElement(String objectPID, String objectType, int objectKind)
		{
			super();
			this._objectPID = objectPID;
			this._objectType = objectType;
			this._objectKind = objectKind;
		}
		
		public String getObjectPID()
		{
			return _objectPID;
		}
		
		public String getObjectType()
		{
			return _objectType;
		}

		public int getObjectKind()
		{
			return _objectKind;
		}

		public String toString()
		{	
			return  "======> _objectPID : " + _objectPID + "_objectType : " + _objectType + "_objectKind : " + _objectKind + "\n";
		}
	}		
			
	public class ImpactedElements
	{
		/**
		 * Keyed by object PID; the first addImpact for a PID wins, and later calls with another
		 * type or kind leave it unchanged.
		 */
		private Map<String , ImpactedElement> _impactedElementsPIDToDetails = new HashMap<String, RealizedForCPID.ImpactedElement>();
		/**
		 * Sticky flag: it becomes true once any addImpact passes true, and nothing in this class
		 * resets it.
		 */
		private boolean _toBeRecomputed = false;
		
		public boolean getToBeRecomputed()
		{
			return this._toBeRecomputed;
		}
		
		public Map<String, ImpactedElement> getImpactedElementsPIDToDetails()
		{
			return new HashMap<String , ImpactedElement> (this._impactedElementsPIDToDetails);
		}

		/**
		 * Example: addImpact("P1","T",1,false) then addImpact("P1","U",2,true) keeps P1 as T/1 but
		 * sets the flag to true.
		 */
		public void addImpact(String objectPID, String objectType, int objectKind, boolean bToBeRecomputed)
		{
			if(bToBeRecomputed == true)
			{
				this._toBeRecomputed = true;
			}
			if (this._impactedElementsPIDToDetails.get(objectPID) == null )
			{
				this._impactedElementsPIDToDetails.put(objectPID,new ImpactedElement(objectPID, objectType, objectKind) );
			}
		}
		
		public String toString()
		{
			String sMsg = "";
			
			sMsg =  "====> _toBeRecomputed : " + this._toBeRecomputed + "\n";
			Iterator iterator_impactedElementsPIDToDetails = this._impactedElementsPIDToDetails.entrySet().iterator();
			while (iterator_impactedElementsPIDToDetails.hasNext()) 
			{
				Map.Entry pairs = (Map.Entry)iterator_impactedElementsPIDToDetails.next();
				ImpactedElement impactedElement = (ImpactedElement) pairs.getValue();
				sMsg = sMsg	+ impactedElement.toString()+ "\n";
		    }
			return sMsg; 
		}
	}
	//attributes
	// rootPID
	private String _rootPID = null;
	
	
	/**
	 * One ImpactedElements bucket per change action PID, created lazily by addImpact.
	 */
	private Map<String,  ImpactedElements> _changePIDToImpactedElements = new HashMap<String, RealizedForCPID.ImpactedElements>();
	
	public RealizedForCPID(String rootPID)
	{
		this._rootPID = rootPID;
	}
	
	//get methods
	public String getRootPID()
	{
		return this._rootPID;
	}
	
	public Set<String> getImpactingChangeActionsPIDs()
	{
		// Returns the live key set view, not a copy, so removing from it drops entries from this
		// object.
		return this._changePIDToImpactedElements.keySet();
	}
	
	public Map<String,  ImpactedElements> getChangePIDToImpactedElements()
	{
		// Shallow copy: the ImpactedElements values are shared, so adding impacts through them
		// still changes this object.
		return new HashMap<String, RealizedForCPID.ImpactedElements> (this._changePIDToImpactedElements);
	}

	//add methods 
	public void addImpact(String changePID,String objectPID, String objectType, int objectKind, boolean bToBeRecomputed)
	{	
		// Creates the bucket on the first impact for this change PID, so the delegating call below
		// never reads null.
		if (this._changePIDToImpactedElements.get(changePID) == null )
		{
			this._changePIDToImpactedElements.put(changePID, new ImpactedElements());
		}
		this._changePIDToImpactedElements.get(changePID).addImpact(objectPID, objectType, objectKind, bToBeRecomputed);
	}
	
	public String toString()
	{
		String sMsg = "";
		
		// Entries follow HashMap iteration order, which is unspecified.
		sMsg =  "==> _rootPID : " + this._rootPID + " _impactingChangeActionsPIDs : " + this.getImpactingChangeActionsPIDs() + "\n";
		Iterator it = this._changePIDToImpactedElements.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry pairs = (Map.Entry)it.next();
			ImpactedElements impactedElements = (ImpactedElements) pairs.getValue();
			sMsg = sMsg	+ impactedElements.toString()+ "\n";
	    }
		return sMsg; 
	}
}
