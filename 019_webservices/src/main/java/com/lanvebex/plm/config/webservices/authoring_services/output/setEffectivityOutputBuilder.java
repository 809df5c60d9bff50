/*
 * Turns the effectivity data held by a JsonOutputUtil into a JSON response. The response has a
 * version and a format at top level. Under "expressions" it holds the effectivity flag, the
 * status, error details when the status is an error, and a content object of existing expressions.
 * The single method reads everything from the util it is given and returns the outer builder
 * unbuilt, so the caller can still add to it.
 */
package com.lanvebex.plm.config.webservices.authoring_services.output;

import com.lanvebex.plm.config.webservices.utils.JsonOutputUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.List;

public class setEffectivityOutputBuilder
{
	  private static final String strTraceKey = "ConfigWebServicesModeler";
	  
	  /**
	   * The keys list picks which expression groups appear, and types is used only for the
	   * Evolution group; for example, keys [Evolution, Variant] with types [A, B] gives content
	   * {Evolution:{A:..,B:..}, Variant:..}.
	   */
	  public JsonObjectBuilder getJsonBuilder_setEffectivity(JsonOutputUtil utilsJsonforOutput, List<String> keys,List<String> types,String version, String content)throws Exception
	  {
	    ConfigTrace.TraceIn(strTraceKey, "getJsonBuilder_setEffectivity");
	    
	    JsonObjectBuilder getEffectivExpresions = Json.createObjectBuilder();
	    
	    JsonObjectBuilder output = Json.createObjectBuilder();
	    // Exceptions are traced and then rethrown to the caller.
	    try
	    {
	      getEffectivExpresions.add("hasEffectivity", utilsJsonforOutput.getHasEffectivity());
	      getEffectivExpresions.add("status", utilsJsonforOutput.getStatus());
	      // The comparison ignores case, so a status of "error" also adds errorDetails.
	      if ("ERROR".equalsIgnoreCase(utilsJsonforOutput.getStatus())) {
	        getEffectivExpresions.add("errorDetails", utilsJsonforOutput.getErrorDetails());
	      }
	      
	      // Evolution expressions are grouped per type, Variant has a single expression
	      JsonObjectBuilder contentBuilder = Json.createObjectBuilder();
	      for (int idx = 0; idx < keys.size(); idx++) {
	        String key = keys.get(idx);
	        // Keys other than Evolution and Variant are skipped and add no entry; a key repeated
	        // in the list replaces the earlier content entry, because the builder keeps one value
	        // per name.
	        if (key.equalsIgnoreCase("Evolution")) {
	          JsonObjectBuilder evolutionBuilder = Json.createObjectBuilder();
	          for (int typeIdx = 0; typeIdx < types.size(); typeIdx++) {
	            String type = types.get(typeIdx);
	            evolutionBuilder.add(type, utilsJsonforOutput.getExistingEffectivityExpression(key, type));
	          }
	          contentBuilder.add(key, evolutionBuilder.build());
	        } else if (key.equalsIgnoreCase("Variant")) {
	          contentBuilder.add(key, utilsJsonforOutput.getExistingEffectivityExpression(key, ""));
	        }
	      }
	      getEffectivExpresions.add("content", contentBuilder.build());
	      
	      output.add("version", version);
	      output.add("format", content);
	      output.add("expressions", getEffectivExpresions.build());
	      
	      ConfigTrace.Trace(strTraceKey, "setEffectivityOutputBuilder.getJsonBuilder_setEffectivity -> output JSON object is : " + output.toString());
	    }
	    catch (Exception excep)
	    {
	      ConfigTrace.Trace(strTraceKey, "setEffectivityOutputBuilder.getJsonBuilder_setEffectivity: ERROR " + excep.getMessage());
	      ConfigTrace.TraceOut(strTraceKey);
	      throw excep;
	    }
	    ConfigTrace.TraceOut(strTraceKey);
	    return output;
	  }
	  
}
