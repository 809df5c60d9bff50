/*
 * Turns a raw error message into a numbered error code and a user-facing text, then wraps that
 * pair as a JSON object. getErrorCodeAndMessage scans the message for known phrases in a fixed
 * order. On the first hit it pairs the matching ERR_ code with text read from the
 * ConfigXRevisionServicesStringResource bundle in the context's locale. A message with no known
 * phrase gets ERR_199 and is passed through unchanged. getErrorJson is the entry point: it guards
 * against a null message, calls that lookup, and builds an object with errorCode and errorMessage
 * members. The only shared state is one static JSON builder factory that every call reuses.
 */
package com.lanvebex.plm.configxrevision.webservices.utils;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.Pair;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;

public class ConfigXRevisionServicesErrorUtils
{
    /**
     * Created once with no configuration map and shared by every getErrorJson call. Each call
     * takes a fresh object builder from it, so no builder state carries over between responses.
     */
    private static JsonBuilderFactory		JsonBuilderFactoryObj 		= Json.createBuilderFactory(null);

    /**
     * The codes returned by getErrorCodeAndMessage are among these. They are strings because they
     * go straight into the errorCode member of the JSON response.
     */
    public static final String ERR_101 = "101";
    public static final String ERR_102 = "102";
    public static final String ERR_103 = "103";
    public static final String ERR_104 = "104";
    public static final String ERR_105 = "105";

    public static final String ERR_106 = "106";
    public static final String ERR_107 = "107";
    public static final String ERR_108 = "108";
    public static final String ERR_109 = "109";
    public static final String ERR_110 = "110";

    public static final String ERR_111 = "111";
    public static final String ERR_112 = "112";
    public static final String ERR_113 = "113";
    public static final String ERR_114 = "114"; 
    public static final String ERR_115 = "115"; 
    public static final String ERR_116 = "116"; 
    public static final String ERR_117 = "117"; 
    public static final String ERR_118 = "118"; 
    public static final String ERR_119 = "119"; 
    public static final String ERR_120 = "120"; 

    public static final String ERR_121 = "121";
    public static final String ERR_122 = "122";
    public static final String ERR_123 = "123";
    public static final String ERR_124 = "124";
    public static final String ERR_125 = "125";
    public static final String ERR_126 = "126";
    public static final String ERR_127 = "127";
    public static final String ERR_128 = "128";
    public static final String ERR_129 = "129";
    public static final String ERR_130 = "130";
    public static final String ERR_131 = "131";
    public static final String ERR_132 = "132";
    public static final String ERR_133 = "133";
    public static final String ERR_134 = "134";
    public static final String ERR_135 = "135";
    public static final String ERR_136 = "136";
    /**
     * Catch-all code for any message that matches none of the known phrases; its text is the raw
     * message, not a bundle entry.
     */
    public static final String ERR_199 = "199";

    /**
     * Matching uses String.contains, so a phrase may sit anywhere inside a longer message, such as
     * a wrapped exception text. The test is case-sensitive and the first matching branch wins, so
     * a message holding two known phrases gets the code of the earlier branch. A null errorMessage
     * throws NullPointerException on the first contains call, which is why getErrorJson passes an
     * empty string instead. Example: "Failed: Attribute version is not present in input" yields
     * ("101", the localized AttributeVersionIsNotPresent text), while "Timeout" yields ("199",
     * "Timeout"). Any exception from a bundle lookup propagates to the caller.
     */
    public Pair<String, String> getErrorCodeAndMessage(Context context, String errorMessage) throws Exception
    {
        ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "getErrorCodeAndMessage");

        // Every branch below assigns this, so it is never null when returned.
        Pair<String, String> jsonObjectPair = null;

        if(errorMessage.contains("Attribute version is not present in input"))
        {
            // Each matched branch reads its text from the same bundle in the caller's locale, so
            // the returned text is localized while the code stays the same across languages.
            jsonObjectPair = new Pair<String, String>(ERR_101, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute version value is not valid. Valid value is 1.0"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_102, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionIsInvalid"));
        }
        else if(errorMessage.contains("Attribute referencePID is not present in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_103, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionReferencePIDNotPresent"));
        }
        else if(errorMessage.contains("Attribute referencePID is null or empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_104, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeVersionReferencePIDNotInvalid"));
        }
        else if(errorMessage.contains("Attribute xRevisionElementPID is not present in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_106, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute xRevisionElementPID is null or empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_107, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDNullOREmpty"));
        }
        else if(errorMessage.contains("Error, cannot create the allocations, the input is not correct"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_108, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.MultiAllocationIsNotSupported"));
        }
        else if(errorMessage.contains("the input parent element given to allocate the current graph element is not part of a parent graph"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_109, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AllocationPIDIsNotValid"));
        }
        else if(errorMessage.contains("The xRevision Element physicalid is not valid in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_110, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDNotValid"));
        }
        else if(errorMessage.contains("already has some allocations"))
        {
            // This phrase is a bare fragment rather than a full sentence, so it matches any
            // message containing it. It is tested only after the more specific attribute phrases
            // above it, and those take priority when a message holds both.
            jsonObjectPair = new Pair<String, String>(ERR_111, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.xRevElementAlreadyHasAllocation"));
        }
        else if(errorMessage.contains("At least one of the allocation physicalid in input is null or empty"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_112, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AtleastOneAllocationPIDIsNullOREmpty"));
        }
        else if(errorMessage.contains("Attribute allocationPIDs is not present in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_113, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeAllocationPIDsIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute allocationPIDs is null or empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_114, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeAllocationPIDsIsNullOREmpty"));
        }
        else if(errorMessage.contains("Attribute allocations is not present in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_115, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeAllocationsIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute allocations is null or empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_116, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeAllocationsIsNullOREmpty"));
        }
        else if(errorMessage.contains("Attribute xRevisionElementPIDs is not present in input"))
        {
            // The plural xRevisionElementPIDs phrase does not contain the singular one tested for
            // ERR_106, because the letter s breaks the match. The two attributes are therefore
            // told apart despite the substring test.
            jsonObjectPair = new Pair<String, String>(ERR_118, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDSIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute xRevisionElementPIDs is null or empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_119, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeXRevElementPIDSNullOREmpty"));
        }
        else if(errorMessage.contains("At least one of the xRevision Element physicalid in input is null or empty"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_120, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AtleastOneXRevElementPIDIsNullOREmpty"));
        }
        else if(errorMessage.contains("Attribute deallocations is not present in input"))
        {
            // Likewise "Attribute deallocations" does not contain "Attribute allocations", so the
            // deallocation checks are not caught by the allocation branches earlier in the chain.
            jsonObjectPair = new Pair<String, String>(ERR_121, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeDeallocationsIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute deallocations is null or empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_122, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeDeallocationsIsNullOREmpty"));
        }
        else if(errorMessage.contains("Attribute deallocationPIDs is not present in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_123, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeDeallocationPIDsIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute deallocationPIDs is null or empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_124, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeDeallocationPIDsIsNullOREmpty"));
        }
        else if(errorMessage.contains("does not have any allocation"))
        {
            // Like the ERR_111 phrase, this is a bare fragment that matches any message containing
            // it, and it is checked only after every earlier phrase has failed.
            jsonObjectPair = new Pair<String, String>(ERR_125, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.xRevElementDoesNotHaveAllocation"));
        }
        else if(errorMessage.contains("At least one of the deallocation physicalid in input is null or empty"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_126, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AtleastOneDeallocationPIDIsNullOREmpty"));
        }
        else if(errorMessage.contains("Attribute xRevisionGraphsToAttach is not present in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_127, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributexRevGraphsToAttachIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute xRevisionGraphsToAttach is empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_128, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributexRevGraphsToAttachIsEmpty"));
        }
        else if(errorMessage.contains("Attribute reusableGraphReferencePID is not present in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_129, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeReusableGraphReferenceIsNotPresent"));
        }
        else if(errorMessage.contains("Attribute reusableGraphReferencePID is null or empty in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_130, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttributeReusableGraphReferenceIsEmpty"));
        }
        else if(errorMessage.contains("Attach of existing xRevision Graph from one reference to another is failed for one of the reference in input"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_131, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AttachExistingXRevGraphFailed"));
        }
        else if(errorMessage.contains("It is not possible to attach a XRevision Graph for one of the reference, because the reference is already having XRevision Graph"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_132, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.CannotAttachXRevGraphItIsAlreadyExist"));
        }
        else if(errorMessage.contains("At least one of the Instance physicalid in input is null or empty"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_133, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AtleastOneInstancePIDIsNullOREmpty"));
        }
        else if(errorMessage.contains("At least one of the Model physicalid in input is null or empty"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_134, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AtleastOneModelPIDIsNullOREmpty"));
        }
        else if(errorMessage.contains("One of them is required in input, either list of Instances or Change Action or Authoring Context"))
        {
            jsonObjectPair = new Pair<String, String>(ERR_135, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.InstancesOrCAOrACShouldBePresent"));
        }
        else if(errorMessage.contains("will cross the existing allocation between"))
        {
            // Another fragment match: any message mentioning crossing an existing allocation maps
            // to ERR_136.
            jsonObjectPair = new Pair<String, String>(ERR_136, EnoviaResourceBundle.getProperty(context, "ConfigXRevisionServicesStringResource", context.getLocale(), "Error.xRevision.AllocationCrossesExistingOne"));
        }
        else
        {
            // No phrase matched, so the caller's text is returned untranslated under the generic
            // code. An empty input therefore gives ("199", "").
            jsonObjectPair = new Pair<String, String>(ERR_199, errorMessage);
        }

        // TraceOut is reached only on success. If a bundle lookup throws, the method exits without
        // it, and getErrorJson's finally block records its own TraceOut instead.
        ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
        
        return jsonObjectPair;
    }

    /**
     * Wraps getErrorCodeAndMessage for callers that need a response body. A null message is
     * replaced by an empty string, which falls through to ERR_199 with an empty text. Failures
     * inside the lookup are logged and swallowed rather than thrown, so exceptions from the lookup
     * do not reach the caller. The method returns whatever the builder holds at that point, which
     * is an empty object {} if the lookup itself failed.
     */
    public JsonObject getErrorJson(Context context, String errorMessage) throws Exception
    {
        ConfigTrace.TraceIn("ConfigXRevisionWebServicesModeler", "getErrorJson");
        // Logs the raw message before any mapping, so the trace keeps the original text even when
        // the response carries a localized one.
        ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", "Error Message - " + errorMessage);
        
        JsonObjectBuilder jOBuilderResponse = JsonBuilderFactoryObj.createObjectBuilder();

        try
        {
        	Pair<String, String> errorInfo = getErrorCodeAndMessage(context, errorMessage == null ? "" : errorMessage);

            // Members are added as errorCode, then errorMessage. jakarta.json builders reject a
            // null value with NullPointerException, so if the bundle returned null, the catch
            // below leaves an object holding only errorCode.
            jOBuilderResponse.add("errorCode", errorInfo.getKey());
            jOBuilderResponse.add("errorMessage", errorInfo.getValue());
        }
        catch(Exception e)
        {
            // The exception is only traced and the caller still receives a built object. A failed
            // lookup therefore shows up as a response without errorCode and errorMessage rather
            // than as an error.
            ConfigTrace.Trace("ConfigXRevisionWebServicesModeler", e);
        }
		finally
		{
            ConfigTrace.TraceOut("ConfigXRevisionWebServicesModeler");
		}
        
        // build runs after the finally block, so a response object is produced on both the success
        // and the failure paths.
        return jOBuilderResponse.build();
    }
}
