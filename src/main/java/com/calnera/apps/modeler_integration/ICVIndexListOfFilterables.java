package com.calnera.apps.modeler_integration;

/**
 * A list of filterables whose expressions are read for the cloud view index.
 */
public interface ICVIndexListOfFilterables extends IConfigNavListOfFilterables
{
}
