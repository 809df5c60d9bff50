/*
 * Holds one reference/instance row produced by a compiled-form check and renders it as a CSV row,
 * a one-sentence text line, a multi-line dump and a JSON object. The caller fills the public
 * fields. The copy constructor copies them one by one, sharing the same String and enum
 * references. None of the four renderers changes any field, so they can run in any order once the
 * fields are set.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

public class ComputeInstancesCompiledFormOutputObject implements IConfigCheckerOutputData, Cloneable {

	/**
	 * The status decides the first CSV cell and the first line of toString, so set it before
	 * calling either one.
	 */
	public CfgObjectStatus getStatus() { return status; }
	public CfgObjectStatus status = null;
	public String RefExternalID = null;
	public String refType = null;
	public String refPID = null;
	public String HasConfigContext = null;
	public String listOfModels = null;
	public String instExternalID = null;
	public String instType = null;
	public String instPID = null;
	public String instHasEff = null;
	public String instEffPID = null;
	public String instCompiledForm = null;
	public boolean isIRPC = true;

	public ComputeInstancesCompiledFormOutputObject() {
	}

	/**
	 * All thirteen fields are copied here, so any field added to the class must also be added
	 * here, or copies will lose it.
	 */
	public ComputeInstancesCompiledFormOutputObject(
			ComputeInstancesCompiledFormOutputObject obj) {
		this.status = obj.status;
		this.RefExternalID = obj.RefExternalID;
		this.refType = obj.refType;
		this.refPID = obj.refPID;
		this.HasConfigContext = obj.HasConfigContext;
		this.listOfModels = obj.listOfModels;
		this.instExternalID = obj.instExternalID;
		this.instType = obj.instType;
		this.instPID = obj.instPID;
		this.instHasEff = obj.instHasEff;
		this.instEffPID = obj.instEffPID;
		this.instCompiledForm = obj.instCompiledForm;
		this.isIRPC = obj.isIRPC;

	}

	
	/**
	 * The eleven titles match, in order, the eleven cells written by getCSVOutput, and both end
	 * with a trailing semicolon. listOfModels has no column, so keep the two methods in step when
	 * a column is added.
	 */
	public String getCSVColumnsTitle() {

		return "Status;Reference External ID;Reference type;Reference PID;Reference Cfg Context;Instance External ID;Instance type;Instance PID;Instance Has Effectivity;Effectivity PID;Compiled Form;";

	}

	public String getCSVOutput() {
		String outputCSV = null;
		// Three statuses map to bracketed labels. Any other status leaves outputCSV null, and the
		// concatenation below then turns it into the text "null".
		switch (this.status) {
		case CFG_STATUS_COMPILED_FORM_TO_BE_COMPUTED:
			outputCSV = "[COMPILED FORM TO BE COMPUTED]";
			break;
		case CFG_STATUS_COMPILED_FORM_HAS_BEEN_SET:
			outputCSV = "[COMPILED FORM HAS BEEN SET]";
			break;
		case CFG_STATUS_INSTANCE_WITHOUT_EFFECTIVITY:
			outputCSV = "[INSTANCE WITHOUT EFFECTIVITY]";
			break;
		default:
			break;
		}

		// Every cell is followed by a semicolon, and a null field prints as "null". For example,
		// status CFG_STATUS_COMPILED_FORM_HAS_BEEN_SET with reference ID R1 starts the row
		// "[COMPILED FORM HAS BEEN SET];R1;".
		outputCSV += ";";

		outputCSV += RefExternalID;
		outputCSV += ";";
		outputCSV += this.refType;
		outputCSV += ";";
		outputCSV += refPID;
		outputCSV += ";";
		outputCSV += this.HasConfigContext;
		outputCSV += ";";
		outputCSV += this.instExternalID;
		outputCSV += ";";
		outputCSV += this.instType;
		outputCSV += ";";
		outputCSV += this.instPID;
		outputCSV += ";";
		outputCSV += this.instHasEff;
		outputCSV += ";";
		outputCSV += this.instEffPID;
		outputCSV += ";";
		outputCSV += this.instCompiledForm;
		outputCSV += ";";

		return outputCSV;
	}

	public String getTXTOutput() {

		String outputTXT = null;

		outputTXT = this.refType + " " + this.RefExternalID + " (" + this.refPID + ")";

		// The context clause is written only when HasConfigContext is set. Only the exact,
		// case-sensitive "TRUE" counts as connected. Models are listed only inside this branch, so
		// they are dropped when HasConfigContext is null.
		if (this.HasConfigContext != null) {
			if (this.HasConfigContext.equals("TRUE")) {

				outputTXT += " has a VPM Cfg context connection";
			} else {

				outputTXT += " has no VPM Cfg context connection";
			}

			if (this.listOfModels != null) {
				outputTXT += " Models attached : " + this.listOfModels;
			}

		}
		// There are three cases. With no type and no effectivity PID, the line says "has no
		// children". With both type and PID, the instance clause is written. Any other mix, such
		// as a type without a PID, adds nothing about the instance.
		if (this.instType == null && this.instEffPID == null){
			outputTXT += " has no children";
		} else if (this.instType != null && this.instPID != null){
			outputTXT += " " + instType + " " + this.instExternalID + " (" + this.instPID + ")";
			if (this.instHasEff != null) {
				if (this.instHasEff.equals("TRUE")) {

					outputTXT += " has an effectivity";
					if (this.instEffPID != null) {
						outputTXT += "(effectivity PID : " + this.instEffPID + ")";
					}

				} else {

					outputTXT += " doesn't have an effectivity";
				}
			}
		}
		

		// The compiled form is appended whichever instance branch ran above, even after "has no
		// children".
		if (this.instCompiledForm != null) {

			outputTXT += " has Compiled Form : " + this.instCompiledForm;
		}
		return outputTXT;
	}

	/**
	 * Every field, including null ones, is printed as text. status.toString() needs a non-null
	 * status.
	 */
	public String toString() {

		String out = null;
		// Add Status line
		out = "Status : " + this.status.toString() + "\n";

		// add generic info
		out += "Reference Information" + " : " + "\n";
		out += "PID : " + this.refPID + ", type : " + this.refType + ", external ID : " + this.RefExternalID
				+ ", has Config Context : " + this.HasConfigContext + ", attached Models : " + this.listOfModels
				+ "\n";

		out += "Instance Information" + " : " + "\n";
		out += "PID : " + this.instPID + ", type : " + this.instType + ", external ID : " + this.instExternalID
				+ " has Effectivity : " + this.instHasEff + ", effectivity PID : " + this.instEffPID
				+ ", compiled Form : " + this.instCompiledForm + "\n";

		return out;
	}

	/**
	 * Reference data sits under REFERENCE, and instance data is nested under INSTANCE inside the
	 * reference object, not beside it.
	 */
	public JsonObject getJsonOutput() {
		JsonObjectBuilder objBuilder = Json.createObjectBuilder();

		JsonObjectBuilder jsonReference = Json.createObjectBuilder();
		// A jakarta JsonObjectBuilder throws NullPointerException on a null value, so refType,
		// RefExternalID and refPID must be non-null here.
		jsonReference.add(ConfigCheckerOutpuEnum.TYPE.getName(), this.refType);
		jsonReference.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), this.RefExternalID);
		jsonReference.add(ConfigCheckerOutpuEnum.PID.getName(), this.refPID);

		if (this.HasConfigContext != null) {
			// This is stored as a JSON boolean that is true only for the exact "TRUE"; any other
			// non-null text becomes false.
			jsonReference.add(ConfigCheckerOutpuEnum.HAS_VPM_CONFIG_CONTEXT.getName(),
					this.HasConfigContext.equals("TRUE"));
			if (this.listOfModels != null) {
				jsonReference.add(ConfigCheckerOutpuEnum.MODELS.getName(), this.listOfModels);
			}

		}

		JsonObjectBuilder jsonInstance = Json.createObjectBuilder();
		// These are the same cases as in getTXTOutput. The no-children message goes on the
		// reference object, so the instance builder stays empty unless a compiled form is added
		// below.
		if (this.instType == null && this.instEffPID == null) {
			jsonReference.add(ConfigCheckerOutpuEnum.MESSAGE.getName(),
					"This refrence has no children");
		} else if (this.instType != null && this.instPID != null) {
			jsonInstance.add(ConfigCheckerOutpuEnum.TYPE.getName(), this.instType);
			if (this.instExternalID != null) {
				jsonInstance.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), instExternalID);
			}
			jsonInstance.add(ConfigCheckerOutpuEnum.PID.getName(), this.instPID);
			if (instHasEff != null) {
				if (this.instHasEff.equals("TRUE")) {
					jsonInstance.add(ConfigCheckerOutpuEnum.HAS_EFFECTIVITY.getName(),
							this.instHasEff.equals("TRUE"));
					if (this.instEffPID != null) {
						jsonInstance.add(ConfigCheckerOutpuEnum.HAS_EFFECTIVITY.getName(),
								this.instHasEff.equals("TRUE"));
						jsonInstance.add(ConfigCheckerOutpuEnum.EFFECTIVITY_PID.getName(), this.instEffPID);
					}
				} else {
					// A value other than "TRUE" produces a message instead of a false
					// HAS_EFFECTIVITY flag.
					jsonInstance.add(ConfigCheckerOutpuEnum.MESSAGE.getName(),
							"This instance doesn't have an effectivity");
				}
			}
		}

		// In the no-children case, this can be the only instance key, giving an INSTANCE object
		// that holds only COMPILED_FORM.
		if (this.instCompiledForm != null) {
			jsonInstance.add(ConfigCheckerOutpuEnum.COMPILED_FORM.getName(), this.instCompiledForm);
		}
		// INSTANCE is attached only when at least one instance key was added above.
		// build() empties the builder, so the built object is the one added
		JsonObject builtInstance = jsonInstance.build();
		if (!builtInstance.isEmpty()) {
			jsonReference.add(ConfigCheckerOutpuEnum.INSTANCE.getName(), builtInstance);
		}

		objBuilder.add(ConfigCheckerOutpuEnum.REFERENCE.getName(), jsonReference);
		return objBuilder.build();
	}

}
