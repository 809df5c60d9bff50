package com.lanvebex.plm.config.checkers.webservices.impl.enums;

/**
 * Keys read from the checker request JSON. Lookups are case-sensitive, so the strings must match
 * exactly what clients send.
 */
public enum CheckersInputKeysEnum
{
    PIDS("PIDs"),
    OPERATION_MODE("operationMode"),
    DISPLAY_CORRUPTIONS("displayOnlyCorruptions"),
    PAGE("page"),
    LIMIT("limit"),
    INSTANCE_TYPE("instanceType"),
    SINGLE_LEVEL_EXPAND("singleLevelExpand");
    
    
    /** Input key as sent in the JSON request */
    private String	name;

    /**
     * Constructor of CheckersInputKeysEnum
     * 
     * @param name
     */
    private CheckersInputKeysEnum(String name)
    {
        this.name = name;
    }

    /**
     * Getter of the Variable name
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }
}
