/*
 * Holds the shared constants of the xRevision web services. These are the trace key and resource
 * bundle name, the JSON field names read from requests and written to replies, status words and
 * HTTP status codes.
 */
package com.lanvebex.plm.configxrevision.webservices.utils;

public class ConfigXRevisionServicesConstants {

        // Trace
        public static final String STR_TRACE_KEY = "ConfigXRevisionWebServicesModeler";        
        /**
         * STR_TRACE_KEY above is the key of every ConfigTrace call in the request and output
         * classes. This bundle name is passed to EnoviaResourceBundle.getProperty to turn error
         * keys such as Error.xRevision.AttributeVersionIsInvalid into localized messages.
         */
        public static final String STR_RESOURCE = "ConfigXRevisionServicesStringResource";

        // Input & Output
        public static final String STR_VERSION = "version";
        public static final String STR_REFERENCE_PID = "referencePID";
        public static final String STR_XREVISION_PID = "xRevisionPID";	
        public static final String STR_XREVISION_Graph_PID = "xRevisionGraphPID";

        public static final String STR_ERROR_CODE = "errorCode";
        public static final String STR_ERROR_MESSAGE = "errorMessage";

        /**
         * Singular key: read as one string by GetScopesFromXRevision and written into every entry
         * of the allocations "result" array.
         */
        public static final String STR_XREVISION_ELEMENT_PID = "xRevisionElementPID";
        /**
         * Written only in a scopes reply that has no error code.
         */
        public static final String STR_XREVISION_SCOPES = "scopes";
        public static final String STR_ALLOCATIONS = "allocations";        
        public static final String STR_ALLOCATION_PIDs = "allocationPIDs";
        public static final String STR_STATUS = "status";
                
        /**
         * Plural key: read as a non-empty array of strings by GetAllocationsForXRevision.
         */
        public static final String STR_XREVISION_ELEMENT_PIDS = "xRevisionElementPIDs";
        /**
         * Top-level array of the allocations reply, present even when it is empty.
         */
        public static final String STR_RESULT = "result";
       
        public static final String STR_DEALLOCATIONS = "deallocations";
        public static final String STR_DEALLOCATION_PIDs = "deallocationPIDs";
        
        public static final String STR_XREVISION_GRAPH_TO_ATTACH = "xRevisionGraphsToAttach";
        public static final String STR_REUSABLE_GRAPH_REFERENCE_PID = "reusableGraphReferencePID";
        public static final String STR_INSTANCES = "instances";
        public static final String STR_VARIANT_VALUE_PIDS = "variantValuePIDs";
        public static final String  STR_INSTANCE_PID = "instancePID";
        
        public static final String STR_CHANGE_ID = "Change Id";
        public static final String STR_AUTHORING_CONTEXT_ID = "AuthoringContextID";
        public static final String STR_MODEL_PIDS = "modelPIDs";
        public static final String STR_MODEL_PID = "modelPID";
        
        public static final String STR_FEATURES = "features";
        public static final String STR_OPTIONS = "options";
        public static final String STR_WORK_UNDER_COMPILED_FORM = "workUnderCompiledForm";
        public static final String STR_EFFECTICITY_COMPILED_FORM = "effectivityCompiledForm";
        
        //status
        public static final String STR_SUCCESS = "Success";
		public static final String STR_ERROR = "Error";
        
		//Http status code
        public static final int HTTP_STATUS_200 = 200;
        public static final int HTTP_STATUS_400 = 400;
        
}
