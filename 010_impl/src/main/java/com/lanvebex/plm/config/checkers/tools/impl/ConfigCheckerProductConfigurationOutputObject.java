/*
 * Holds one Product Configuration as seen by the checker, filled field by field by the checker
 * tool and rendered through the IConfigCheckerOutputData methods as text or JSON. The status
 * defaults to OK and is changed only when repair fails; the CSV methods return empty strings.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

/**
 * Product Configuration representation
 *
 */
public class ConfigCheckerProductConfigurationOutputObject implements IConfigCheckerOutputData {
    // The Physicalid, type, revision, name & marketing name of a Product
    // Configuration
    public String PCPID = null;
    public String PCType = null;
    public String PCRevision = null;
    /**
     * The "<empty>" defaults last only while the tool leaves a field unset; it assigns every field
     * from the record map, possibly null.
     */
    public String PCExternalID = "<empty>";
    public String PCMarketingName = "<empty>";
    public String PCPurpose = "<empty>";
    public String PCOldCompiledForm = null;
    /**
     * Set only in repair mode after a successful reread; while null, the text line and the JSON
     * key for it are both left out.
     */
    public String PCNewCompiledForm = null;

    // The Physicalid, type, revision, name & marketing name of the model version
    public String fromMVPID = null;
    public String fromMVType = null;
    public String fromMVName = "<empty>";
    public String fromMVRevision = null;
    public String fromMVMarketingName = "<empty>";

    // Current status
    public IConfigCheckerOutputData.CfgObjectStatus status = IConfigCheckerOutputData.CfgObjectStatus.CFG_STATUS_OK;
    /**
     * Null in simulation mode; in repair mode it holds either the comparison outcome or the error
     * text.
     */
    public String message = null;

    @Override
    public IConfigCheckerOutputData.CfgObjectStatus getStatus() {
        return status;
    }

    /**
     * CSV output is not produced for this object; both the title and the row are empty strings.
     */
    @Override
    public String getCSVColumnsTitle() {
        return "";
    }

    @Override
    public String getCSVOutput() {
        return "";
    }

    @Override
    public String getTXTOutput() {
        // Example first line: "Product Configuration : M P [T,E,R,ID]". String concatenation
        // prints a null field as "null", and the old compiled form line is printed even when that
        // value is null.
        String result = "Product Configuration : " + PCMarketingName + " " + PCPurpose + " [" + PCType + "," + PCExternalID + "," + PCRevision + "," + PCPID + "]" + "\n";
        result += "Parent Model Version  : " + fromMVMarketingName + " [" + fromMVType + "," + fromMVName + "," + fromMVRevision + "," + fromMVPID + "]" + "\n";
        result += "Old compiled form     : " + PCOldCompiledForm + "\n";
        if (PCNewCompiledForm != null) {
            result += "New compiled form     : " + PCNewCompiledForm + "\n";
        }
        if (message != null) {
            result += "Information           : " + message + "\n";
        }
        return result;
    }


    @Override
    public JsonObject getJsonOutput() {

        JsonObjectBuilder objToBuild = Json.createObjectBuilder();
        JsonObjectBuilder subObjToBuild = Json.createObjectBuilder();

        // JsonObjectBuilder.add with a null String throws NullPointerException, so each null field
        // here becomes an explicit JSON null and the key is always present.
        subObjToBuild.add(ConfigCheckerOutpuEnum.MARKETING_NAME.getName(), PCMarketingName == null ? JsonValue.NULL : Json.createValue(PCMarketingName));
        subObjToBuild.add(ConfigCheckerOutpuEnum.PURPOSE.getName(), PCPurpose == null ? JsonValue.NULL : Json.createValue(PCPurpose));
        subObjToBuild.add(ConfigCheckerOutpuEnum.TYPE.getName(), PCType == null ? JsonValue.NULL : Json.createValue(PCType));
        subObjToBuild.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(), PCExternalID == null ? JsonValue.NULL : Json.createValue(PCExternalID));
        subObjToBuild.add(ConfigCheckerOutpuEnum.REVISION.getName(), PCRevision == null ? JsonValue.NULL : Json.createValue(PCRevision));
        subObjToBuild.add(ConfigCheckerOutpuEnum.PID.getName(), PCPID == null ? JsonValue.NULL : Json.createValue(PCPID));
        objToBuild.add(ConfigCheckerOutpuEnum.PRODUCT_CONFIGURATION.getName(), subObjToBuild);

        // A fresh builder is used for the parent model version; these values are added as plain
        // strings.
        subObjToBuild = Json.createObjectBuilder();
        subObjToBuild.add(ConfigCheckerOutpuEnum.MARKETING_NAME.getName(), fromMVMarketingName);
        subObjToBuild.add(ConfigCheckerOutpuEnum.TYPE.getName(), fromMVType);
        subObjToBuild.add(ConfigCheckerOutpuEnum.NAME.getName(), fromMVName);
        subObjToBuild.add(ConfigCheckerOutpuEnum.REVISION.getName(), fromMVRevision);
        subObjToBuild.add(ConfigCheckerOutpuEnum.PID.getName(), fromMVPID);
        objToBuild.add(ConfigCheckerOutpuEnum.PARENT_MODEL_VERSION.getName(), subObjToBuild);

        // The old compiled form key is always written, as JSON null when absent, while the new
        // compiled form and the message are added only when they are non-null.
        objToBuild.add(ConfigCheckerOutpuEnum.OLD_COMPILED_FORM.getName(), PCOldCompiledForm == null ? JsonValue.NULL : Json.createValue(PCOldCompiledForm));
        if (PCNewCompiledForm != null) {
            objToBuild.add(ConfigCheckerOutpuEnum.NEW_COMPILED_FORM.getName(), PCNewCompiledForm);
        }

        if (message != null) {
            objToBuild.add(ConfigCheckerOutpuEnum.MESSAGE.getName(), message);
        }

        return objToBuild.build();
    }
}
