/*
 * Holds the string constants shared by the config revision web services: the names of JSON members
 * read from requests and written into responses, two capitalised word values and the trace key.
 * ConfigRevisionWebServicesUtils reads LOGGER as its trace key, and STR_ERROR_ID and
 * STR_ERROR_MESSAGE as the member names of the error object it builds. Every field is public
 * static final, so callers refer to them through the class name.
 */
package com.lanvebex.plm.configrevision.webservices.utils;

/**
 * This class contains constants for the config revision web services
 */
public class ConfigRevisionWebServicesConstants {

    // Constants to access JSON elements in WS request and response
    public static final String STR_VERSION                          = "version";
    /**
     * configRevision and configRevisions further down differ only in the final letter, and picking
     * the wrong one looks up a different member of the JSON object without raising any error.
     */
    public static final String STR_CONFIG_REVISION                  = "configRevision";
    public static final String STR_CHANGE_ACTIONS                   = "changeActions";
    public static final String STR_CONTENT_BY_LOCAL_CHANGE          = "contentByLocalChange";
    public static final String STR_CONTENT_BY_INHERITED_CHANGE      = "contentByInheritedChange";
    public static final String STR_CONTENT_BY_SELECTED_INSTANCES    = "contentBySelectedInstances";
    public static final String STR_CONTENT_BY_LOCAL_INSTANCES       = "contentByLocalInstances";
    public static final String STR_CONTENT_BY_INHERITED_INSTANCES   = "contentByInheritedInstances";
    public static final String STR_STATUS                           = "status";
    /**
     * Member name for the message text in the object built by createErrorJson, which pairs it with
     * STR_ERROR_ID.
     */
    public static final String STR_ERROR_MESSAGE                    = "errorMessage";
    public static final String STR_IDENTIFIER                       = "identifier";
    public static final String STR_CHANGE_DEFINITION                = "changeDefinition";
    public static final String STR_LOCAL_CHANGE_ACTION              = "localChangeAction";
    public static final String STR_INHERITED_CHANGE_ACTION          = "inheritedChangeAction";
    public static final String STR_IMPLICIT_CHANGE_ACTION           = "implicitChangeAction";
    public static final String STR_INSTANCE_DEFINITION              = "instanceDefinition";
    /**
     * Unlike the camelCase names around them, these two are capitalised words, so a case-sensitive
     * comparison such as String.equals matches only that exact spelling.
     */
    public static final String STR_YES                              = "Yes";
    public static final String STR_NO                               = "No";
    public static final String STR_IMPLICIT_CHANGES_REQUIRED        = "implicitChangesRequired";
    public static final String STR_RELEVANT_CHANGE_ACTIONS          = "relevantChangeActions";
    public static final String STR_RESOURCES                        = "resources";
    public static final String STR_ADDRESOURCES                     = "addResources";
    public static final String STR_REMOVERESOURCES                  = "removeResources";
    public static final String STR_CONFIG_REVISIONS                 = "configRevisions";
    public static final String STR_LOCAL_INSTANCES                  = "localInstances";
    public static final String STR_INHERITED_INSTANCES              = "inheritedInstances";
    /**
     * Spelled with a capital ID, unlike the camelCase names above, so clients reading the error
     * object must use errorID exactly.
     */
    public static final String STR_ERROR_ID                         = "errorID";

    // Tracing Service
    public static final String LOGGER                               = "ConfigRevisionWebServicesModeler";

    /**
     * Declared apart from the grouped JSON names above, but it uses the same camelCase form.
     */
    public static final String STR_NEXTGENFILTER = "nextGenFilter";
}
