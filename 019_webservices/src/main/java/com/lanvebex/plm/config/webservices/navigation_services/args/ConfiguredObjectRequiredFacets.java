package com.lanvebex.plm.config.webservices.navigation_services.args;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

/**
 * Define all parameters needed to relate all required data linked to a given <tt>configured object</tt>:<br> 
 * all required data can be:<br>
 * <ul>
 * <li>The corresponding configurations, the whole <tt>configuration context</tt> or/and the enabled criteria list</li>
 * </ul>
 * <br>
 * This class is delivered to be instantiated and completed in a way to command the service delivered by its caller.
 *
 */ 
public class ConfiguredObjectRequiredFacets {

    /**
     * Trace key shared with the other argument classes of these services, so all their traces land
     * under one key.
     */
    private static final String strTraceKey   = "ConfigWebServicesModeler";

    /**
     * Never null or empty once the constructor returns.
     */
    private String pid;

    private boolean bCfgCtxt;

    private boolean bConfigurations;

    private boolean bEnabledCriteria;
    
    private boolean bIsUnique = false; 
    
    private boolean bHasConfigurationRevision = false; 


	/**
	 * Kept exactly as given; the constructor guarantees it parses to a number of at least 1.2.
	 */
	private String strVersion = null; 

	
    /**
     * <i>Constructor : </i>Parameters initialization for a configured object.<br>
     * A flag is set when its value is "1".
     * 
     * @param pidStr
     *            part id
     *
     * @param cfgCtxtFlag
     *            Service will return the available context configurations to give for a given variant
     *
     * @param configurationsFlag
     *            Service will return all available context configurations values that this object could use
     *
     * @param enabledCriteriaFlag
     *            Service will return all enabled criteria (UUID) of the context that this object will evaluate
     *
     * @param isUniqueFlag
     *            Specifies if PID should be considered as a unique PID.
     *            If false, a minor revision would be created for non-unique PID.
     *            If true, no minor revision would be created for given unique PID.
     *            This parameter has no effect for a linear object.
     * 
     * @param hasConfigurationRevisionFlag
     *            Shall the revision be kept for comparison against the revision when the compiled result has been returned
     *            (this way shall be used from navigation phase and the compiled result will be returned later when all
     *            the data will already be present)
     * 
     * @param version
     *            Gives the version of the behavior, 1.2 is the minimum
     *
     * @throws Exception
     *                when the part id is null or empty, or the version is lower than 1.2
     */
    public ConfiguredObjectRequiredFacets(String pidStr, String cfgCtxtFlag, String configurationsFlag, String enabledCriteriaFlag, String isUniqueFlag, String hasConfigurationRevisionFlag, String version) throws Exception
    {
        // Every exit must close this trace. The catch block closes it before rethrowing, and the
        // success path closes it after the try.
        ConfigTrace.TraceIn(strTraceKey, "ConfiguredObjectRequiredFacets");
        try {
        	// The pid is checked before the version, so input missing both reports the pid error.
        	if (pidStr == null || pidStr.isEmpty()) {
                throw (new Exception("ERROR : Mandatory attribute \"pid\" is empty or null....!"));
            }

            pid = pidStr;           
            
            // Compared as a number, not as text: "1.2" and "2" pass, but "1.10" parses to 1.1 and
            // is rejected. A null version throws NullPointerException and a non-numeric one throws
            // NumberFormatException; both are traced and rethrown.
            double versionValue = Double.parseDouble(version); 
            if(versionValue < 1.2) {
            	throw (new Exception("ERROR : Given version is incorrect : " + version + ". The expected version is minimum \"1.2\""));
            }

            // The original string is stored, so "1.20" is returned as "1.20", not as the parsed
            // double.
            strVersion = version; 
            
            // Get cfgcontext flag if set to "1"
            if ("1".equals(cfgCtxtFlag)) {
                // Only the exact string "1" sets a flag. Null, "true", " 1" or "01" leave it
                // false.
                this.bCfgCtxt = true;
            }

            // Get configurations flag if set to "1"
            if ("1".equals(configurationsFlag)) {
                this.bConfigurations = true;
            }

            // Get enabled criteria flag if set to "1"
            if ("1".equals(enabledCriteriaFlag)) {
                this.bEnabledCriteria = true;
            }
            
            // Get isUniqueFlag
            bIsUnique = "1".equals(isUniqueFlag) ? true : false;
            
            // Get hasConfigurationRevision
            bHasConfigurationRevision = "1".equals(hasConfigurationRevisionFlag) ? true : false;

        }
        catch (Exception e) {
            ConfigTrace.Trace(strTraceKey, e);
            ConfigTrace.TraceOut(strTraceKey);
            // Rethrows the caught exception itself, so callers see its original type and message.
            throw (e);
        }
        ConfigTrace.TraceOut(strTraceKey);
    }
    
    /**
     * <i>Getter : </i>Returns the part id value.
     *
     * @return logical part id
     */
    public String getPid()
    {
    	return(pid);
    }
    /**
     * <i>Getter : </i>Returns the requirement : is the available configurations values required? (used for a variant)
     *
     * @return <i>true</i> if needed ("1"), <i>false</i> else
     */
    public boolean isConfigurationsRequired()
    {
    	return(bConfigurations);
    }
    /**
     * <i>Getter : </i>Returns the requirement : is the available enabled criteria UUIDs required? (used for a variant)
     *
     * @return <i>true</i> if needed ("1"), <i>false</i> else
     */
    public boolean isEnabledCriteriasRequired()
    {
    	return(bEnabledCriteria);
    }
    /**
     * <i>Getter : </i>Returns the requirement : is the configuration context full description required? (used for a variant)
     *
     * @return <i>true</i> if needed ("1"), <i>false</i> else
     */
    public boolean isConfigContextsRequired()
    {
    	return(bCfgCtxt);
    }
    

    /**
     * <i>Getter : </i>Returns the requirement : if flag is set to "1" then suppose that it is a unique pid 
     * 					i.e. we do not want to create Minor revision when we do evolution on it. 
     *
     * @return <i>true</i> if needed ("1"), <i>false</i> else
     */
    public boolean isUnique()
    {
    	return(bIsUnique);
    }
   

    /**
     * <i>Getter : </i>Returns the requirement : the revision shall be kept for comparison
     *                 against the revision when the compiled result has been returned
     *                 (this way shall be used from navigation phase and the compiled result
     *                 will be returned later when all the data will already be present)
     *
     * @return <i>true</i> if requested ("1"), <i>false</i> else
     */
    public boolean hasConfigurationRevision()
    {
    	return(bHasConfigurationRevision);
    }
	/**
     * <i>Getter : </i>Returns the version of the behavior  
     *
     * @return <i>version</i> 
     */
    public String getVersion()
    {
    	return strVersion; 
    }
}
