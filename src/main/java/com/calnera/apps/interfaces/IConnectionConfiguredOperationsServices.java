package com.calnera.apps.interfaces;

/**
 * Configured operations on an instance given as a connection.
 */
public interface IConnectionConfiguredOperationsServices
{
}
