/*
 * Defines the contract for synchronizing configuration data from lists of relationship and
 * business-object mappings, along with the value types those calls exchange. Callers build
 * SyncMapCfgDataRel and SyncMapCfgDataBus entries, each pairing one source identifier with any
 * number of target identifiers, and pass them in. The result is a SyncCfgReport that keeps one
 * status-and-message entry per reported mapping, in the order added, and can be queried by mapping
 * object or by source identifier.
 */
package com.lanvebex.plm.config.modelersMediatorItf;

import java.util.LinkedList;
import java.util.List;

import matrix.db.Context;

public interface IConfigSynchronizeServices {

	public SyncCfgReport SynchronizeConfiguration(Context context, List<SyncMapCfgDataRel> listSyncRels, List<SyncMapCfgDataBus> listSyncBusObj) throws Exception;
	
	public SyncCfgReport synchronizeConfigurationWithoutPendingCA(Context context, List<SyncMapCfgDataRel> listSyncRels, List<SyncMapCfgDataBus> listSyncBusObj, String syncMode) throws Exception;
	
	public static class SyncMapCfgData{

		private String  _sourcePhysId = "";  
		private List<String>  _targetPhysIdList = new LinkedList<>();
		private boolean _isRel = true;
		private boolean _isSourceVPM = false;    

		/**
		 * The subclasses call this with a fixed relationship flag. A null target list leaves the
		 * fresh empty list in place, while a non-null one is stored as given, not copied, so
		 * addTargetIdentifier also changes the caller's list.
		 */
		protected SyncMapCfgData(String sourcePhysId, List<String> targetPhysId,Boolean isSourceVPM, Boolean isRel){
			_sourcePhysId = sourcePhysId;
			_isRel = isRel;
			if(null != targetPhysId)
			{
				_targetPhysIdList = targetPhysId;
			}

			// Because of unboxing, a null isSourceVPM throws NullPointerException here.
			_isSourceVPM = isSourceVPM.booleanValue();       
		}

		public void addTargetIdentifier (String strTargetIdentifier)
		{
			_targetPhysIdList.add(strTargetIdentifier);
		}

		public Boolean isRelationship() {
			return _isRel;
		}

		public String getSourceIdentifier(){
			return _sourcePhysId;
		}

		/**
		 * Returns the live list, so changes made through it show up in this mapping.
		 */
		public List<String> getTargetIdentifiers(){
			return _targetPhysIdList;
		}

		public boolean isSourceVPM(){
			return _isSourceVPM;
		}

	}  

	public static class SyncMapCfgDataBus extends SyncMapCfgData{

		public  SyncMapCfgDataBus (String sourcePhysId, Boolean isSourceVPM)
		{
			super(sourcePhysId, null, isSourceVPM, false);
		}

		public SyncMapCfgDataBus(String sourcePhysId, List<String> targetPhysId, Boolean isSourceVPM){
			super(sourcePhysId, targetPhysId, isSourceVPM, false);
		}

	}

	public static class SyncMapCfgDataRel extends SyncMapCfgData{

		public  SyncMapCfgDataRel (String sourcePhysId, Boolean isSourceVPM)
		{
			super(sourcePhysId, null, isSourceVPM, true);
		}

		public SyncMapCfgDataRel(String sourcePhysId,List<String> targetPhysId, Boolean isSourceVPM){
			super(sourcePhysId, targetPhysId, isSourceVPM,true);
		}

	}

	public static class SyncCfgReport{    

		public class SyncMapCfgStatus{

			private SyncMapCfgData _syncMapCfgData = null;
			private String _status = "";
			private String _message = "";

			public SyncMapCfgStatus (SyncMapCfgData syncMapCfgData, String status, String message){
				_syncMapCfgData = syncMapCfgData;
				_status = status;
				_message = message;
			}

			public String getStatus(){
				return _status;
			}

			public String getMessage(){
				return _message;
			}

			public SyncMapCfgData getSyncMapCfgData()
			{
				return _syncMapCfgData;
			}

		}    

		/**
		 * Kept in insertion order; duplicate entries for one mapping are allowed, and lookups
		 * return the first match.
		 */
		private List<SyncMapCfgStatus> _syncMapCfgStatusList = new LinkedList<>(); 

		public void addSyncNodeReport(SyncMapCfgData syncMapCfgData, String status, String message){
			SyncMapCfgStatus syncMapCfgStatus = new SyncMapCfgStatus(syncMapCfgData, status, message);
			_syncMapCfgStatusList.add(syncMapCfgStatus);

		}    

		public String getStatusForSourceIdentifier(SyncMapCfgData syncMapCfgData){
			String strReturn = "";
			// The list holds status entries, so match on the data each entry wraps
			for (SyncMapCfgStatus syncMapCfgStatus : _syncMapCfgStatusList)
			{
				// Compares references, so a different object with the same source identifier does
				// not match; with no match the method returns an empty string.
				if(syncMapCfgStatus.getSyncMapCfgData() == syncMapCfgData)
				{
					strReturn = syncMapCfgStatus.getStatus();
					break;
				}
			}
			return strReturn;
		}

		public String getStatusForSourceIdentifier(String strSourceIdentifier){
			String strReturn = "";
			for (SyncMapCfgStatus syncMapCfgStatus : _syncMapCfgStatusList)
			{
				// Calling equals on the argument means a null identifier throws
				// NullPointerException. Relationship and business-object entries are searched
				// together, so the first entry with that source identifier wins.
				if(strSourceIdentifier.equals(syncMapCfgStatus.getSyncMapCfgData().getSourceIdentifier()))
				{
					strReturn = syncMapCfgStatus.getStatus();
					break;
				}
			}
			return strReturn;
		}

		public List<SyncMapCfgStatus> getAllSyncNodeData()
		{
			return _syncMapCfgStatusList;
		}

	}

}
