/*
 * Holds one configuration item's attributes as strings, plus its list of links, and renders the
 * item three ways: an indented text line, a semicolon-separated CSV row and a JSON object builder
 * keyed by ConfigCheckerOutpuEnum names. All three renderers write the core identity fields
 * unconditionally. They then append each optional attribute only when it is non-null and
 * non-empty, in the same fixed order. getChildren walks listOfLinks and keeps the links whose
 * relation type passes the dictionary check for the requested kind. It resolves each kept link's
 * to value through a caller-supplied map, so a target is returned only if the map already holds
 * it.
 */
package com.lanvebex.plm.config.checkers.infra.impl;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.Context;

/**
 * The Class ConfigCheckerModelElement.
 * 
 */
public class ConfigCheckerModelElement {

	/**
	 * Every attribute is a public string left null until a caller sets it. The text renderers
	 * print an unset core field as the word null but skip an unset optional one.
	 */
	public String physicalID = null;
	public String logicalID = null;
	public String type = null;
	public String name = null;
	public String revision = null;
	public String description = null;
	public String owner = null;
	public String created = null;
	public String status = null;
	public String marketingName = null;
	public String nodeIndex = null;
	public String title = null;
	public String milestoneDiscipline = null;
	public String COCount = null;
	public String CFSelectionType = null;
	public String milestoneDate = null;
	public String filterCompiledBin = null;

	/**
	 * parentPID is written only by displayCSV, as the first column, and by displayJson; display
	 * never shows it.
	 */
	public String parentPID = null;
	/**
	 * message is written under the label Status:, while status is written under State:, in both
	 * text outputs.
	 */
	public String message = null;

	/**
	 * The three renderers never read this list; getChildren is its only reader here.
	 */
	public ArrayList <ConfigCheckerModelLink> listOfLinks = new ArrayList <ConfigCheckerModelLink> ();


	/**
	 * Display.
	 * 
	 * @param displayLinks
	 *            the display links
	 * 
	 * @return the string
	 */
	public String display(boolean displayLinks) {

		// When displayLinks is true, the arrow prefix marks this line as nested under a link line;
		// otherwise the line starts with the type.
		String bufferedString = (displayLinks ? "|----> " : "");
		// Example: type T, name N, revision A, owner o, created c, status s, physicalID p and
		// nothing else set gives "T : N A(Owner:o,Created:c,State:s,PID:p)".
		bufferedString += this.type + " : " + this.name + " " + this.revision + "(";
		if(this.message != null && !this.message.isEmpty()) {
			bufferedString += "Status:" + this.message + ",";
		}
		// These four fields and PID are always written, so a null one appears as null rather than
		// being skipped.
		bufferedString += "Owner:" + this.owner + ",Created:" + this.created + ",State:" + this.status + ",PID:" + this.physicalID; 
		if(this.logicalID != null && !this.logicalID.isEmpty()) {
			bufferedString += ",LID:" + this.logicalID;
		}
		if(this.description != null && !this.description.isEmpty()) {
			bufferedString += ",Description:" + this.description;
		}
		if(this.marketingName != null && !this.marketingName.isEmpty()) {
			bufferedString += ",MarketingName:" + this.marketingName;
		}
		if(this.nodeIndex != null && !this.nodeIndex.isEmpty()) {
			bufferedString += ",NodeIndex:" + this.nodeIndex;
		}
		if(this.title != null && !this.title.isEmpty()) {
			bufferedString += ",Title:" + this.title;
		}
		if(this.milestoneDiscipline != null && !this.milestoneDiscipline.isEmpty()) {
			bufferedString += ",MilestoneDiscipline:" + this.milestoneDiscipline;
		}
		if(this.COCount != null && !this.COCount.isEmpty()) {
			bufferedString += ",OptionCount:" + this.COCount;
		}
		if(this.CFSelectionType != null && !this.CFSelectionType.isEmpty()) {
			bufferedString += ",SelectionType:" + this.CFSelectionType;
		}
		if(this.milestoneDate != null && !this.milestoneDate.isEmpty()) {
			bufferedString += ",MilestoneDate:" + this.milestoneDate;
		}
		if(this.filterCompiledBin != null && !this.filterCompiledBin.isEmpty()) {
			bufferedString += ",CompiledBinary:" + this.filterCompiledBin;
		}
		// Closes the parenthesis opened after the revision and must stay after every optional
		// attribute.
		bufferedString += ")";			
		return bufferedString;
	}
	
	/**
	 * Display CSV.
	 * 
	 * @return the string
	 */
	public String displayCSV() {
		
		// The row has five columns: parentPID, physicalID, type, name, then one comma-joined
		// detail column. With parentPID P1 and the example values from display, it reads
		// "P1;E1;T;N;Revision:A,Owner:o,Created:c,State:s".
		String bufferedString = this.parentPID + ";" + this.physicalID + ";" + this.type + ";" +  this.name + ";";
		// Message
		if(this.message != null && !this.message.isEmpty()) {
			bufferedString += "Status:" + this.message + ",";
		}		
		// Unlike display, revision moves into the detail column here, and PID is not repeated
		// there.
		bufferedString += "Revision:" + this.revision + ",Owner:" + this.owner + ",Created:" + this.created + ",State:" + this.status;
		if(this.logicalID != null && !this.logicalID.isEmpty()) {
			bufferedString += ",LID:" + this.logicalID;
		}
		if(this.description != null && !this.description.isEmpty()) {
			bufferedString += ",Description:" + this.description;
		}
		if(this.marketingName != null && !this.marketingName.isEmpty()) {
			bufferedString += ",MarketingName:" + this.marketingName;
		}
		if(this.nodeIndex != null && !this.nodeIndex.isEmpty()) {
			bufferedString += ",NodeIndex:" + this.nodeIndex;
		}
		if(this.title != null && !this.title.isEmpty()) {
			bufferedString += ",Title:" + this.title;
		}
		if(this.milestoneDiscipline != null && !this.milestoneDiscipline.isEmpty()) {
			bufferedString += ",MilestoneDiscipline:" + this.milestoneDiscipline;
		}
		if(this.COCount != null && !this.COCount.isEmpty()) {
			bufferedString += ",OptionCount:" + this.COCount;
		}
		if(this.CFSelectionType != null && !this.CFSelectionType.isEmpty()) {
			bufferedString += ",SelectionType:" + this.CFSelectionType;
		}
		if(this.milestoneDate != null && !this.milestoneDate.isEmpty()) {
			bufferedString += ",MilestoneDate:" + this.milestoneDate;
		}
		if(this.filterCompiledBin != null && !this.filterCompiledBin.isEmpty()) {
			bufferedString += ",CompiledBinary:" + this.filterCompiledBin;
		}		
		// No closing parenthesis or trailing separator, so the detail column ends with the last
		// attribute written.
		return bufferedString;
	}
	
	/**
	 * Display JSON.
	 * 
	 * @return the JSON object builder
	 */
	public JsonObjectBuilder displayJson() {
		
		// JsonObjectBuilder.add throws NullPointerException for a null value, so type, name,
		// revision, owner, status and physicalID must all be set before this is called.
		JsonObjectBuilder builder = Json.createObjectBuilder();		
		builder.add(ConfigCheckerOutpuEnum.TYPE.getName(), this.type);		
		builder.add(ConfigCheckerOutpuEnum.NAME.getName(), this.name);		
		builder.add(ConfigCheckerOutpuEnum.REVISION.getName(), this.revision);		
		builder.add(ConfigCheckerOutpuEnum.OWNER.getName(), this.owner);		
		builder.add(ConfigCheckerOutpuEnum.STATUS.getName(), this.status);		
		builder.add(ConfigCheckerOutpuEnum.PID.getName(), this.physicalID);		
		// parentPID and created are only null-checked, so an empty string is still emitted as an
		// empty JSON value.
		if(this.parentPID != null) {
			builder.add(ConfigCheckerOutpuEnum.PARENT_PID.getName(), this.parentPID);		
		}
		if(this.message != null && !this.message.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), this.message);		
		}
		if(this.created != null) {
			builder.add(ConfigCheckerOutpuEnum.CREATED.getName(), this.created);		
		}
		if(this.logicalID != null && !this.logicalID.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.LOGICAL_PID.getName(), this.logicalID);		
		}
		if(this.description != null && !this.description.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.DESCRIPTION.getName(), this.description);		
		}
		if(this.marketingName != null && !this.marketingName.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.MARKETING_NAME.getName(), this.marketingName);		
		}
		if(this.nodeIndex != null && !this.nodeIndex.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.NODE_INDEX.getName(), this.nodeIndex);		
		}
		if(this.title != null && !this.title.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.TITLE.getName(), this.title);		
		}
		if(this.milestoneDiscipline != null && !this.milestoneDiscipline.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.MILESTONE_DISCIPLINE.getName(), this.milestoneDiscipline);		
		}
		if(this.COCount != null && !this.COCount.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.OPTION_COUNT.getName(), this.COCount);		
		}
		if(this.CFSelectionType != null && !this.CFSelectionType.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.SELECTION_TYPE.getName(), this.CFSelectionType);		
		}
		if(this.milestoneDate != null && !this.milestoneDate.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.MILESTONE_DATE.getName(), this.milestoneDate);		
		}
		if(this.filterCompiledBin != null && !this.filterCompiledBin.isEmpty()) {
			builder.add(ConfigCheckerOutpuEnum.COMPILED_BINARY.getName(), this.filterCompiledBin);		
		}
		// Returned unbuilt; calling build() is left to the caller.
		return builder;
	}

	/**
	 * Gets the children reached through links of the given relation kind.
	 * 
	 * @return the children
	 * @throws Exception
	 *             the exception
	 */
	public List<ConfigCheckerModelElement> getChildren(Context ctx, String childType, HashMap<String, ConfigCheckerModelElement> listOfConfItems) throws Exception {

		// Children are returned in listOfLinks order.
		List<ConfigCheckerModelElement> searchListofChild = new ArrayList<ConfigCheckerModelElement>();
		for(int i=0; i< this.listOfLinks.size(); i++) {
			ConfigCheckerModelLink link = this.listOfLinks.get(i);				
			// Null entries in listOfLinks are skipped rather than failing.
			if(link != null ) {
				// The kind check is delegated to ConfigInfraDicoAccess with the caller's context,
				// and any exception it throws propagates out of getChildren.
				if(ConfigInfraDicoAccess.isKindOfRelationClass(ctx, link.type, childType)) {
					// A link whose target is absent from the map is dropped silently. Two links
					// with the same to value add the same element twice.
					ConfigCheckerModelElement linkConItem = listOfConfItems.get(link.to);					
					if(linkConItem != null) {
						searchListofChild.add(linkConItem);
					}
				}
			}
		}
		// Returns an empty list, never null, when no link matches.
		return searchListofChild;
	}
}
