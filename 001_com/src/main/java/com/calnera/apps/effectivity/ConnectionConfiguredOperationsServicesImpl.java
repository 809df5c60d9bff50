/*
 * Runs a configured evolve operation on a single connection. It wraps the connection as a
 * configuration filterable, passes it with the caller's parameters to the configured operations
 * service, and returns the resulting connection. When the connection cannot be wrapped or is not
 * configured, it reports ConfigObjectNeedsPhysicalOperation with an empty message.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConnectionConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.Hashtable;

import matrix.db.Context;

/**
 * The <code>ConnectionConfiguredOperationsServicesImpl</code> class implements the {@link IConnectionConfiguredOperationsServices}
 * interface to run configured operations on connections.
 * 
 */

public class ConnectionConfiguredOperationsServicesImpl implements IConnectionConfiguredOperationsServices {
	
	public INavBusConnection EvolveInstance(final Context ctx
             ,final INavBusConnection connection
             ,final Hashtable<String,Object> params) throws ConfigObjectNeedsPhysicalOperation,ConfigInvalidOperationException,Exception
    {		

        // A null filterable means the factory did not treat this connection as configurable.
        IConfigNavFilterable ft=ConfigFilterablesFactory.getConfigFilterablesFactory(ctx).createFilterable(ctx, connection);

        INavBusConnection retValue=null;
        if (ft!=null) {
    		try {
    			 retValue= ConfigOperationsServicesFactory.getConfiguredOperationsServices().EvolveInstance(ctx, ft, params).getNavBusConnection(ctx);
    		}catch (CfgPartIsNotConfiguredException pe) {
    			// A not-configured part gets the same exception type as the null-filterable case,
    			// so callers handle both alike.
    			throw (new ConfigObjectNeedsPhysicalOperation(""));
    		}
    		catch (Exception e) {
    	        // Any other failure propagates unchanged.
    	        throw(e);
    		}

        } else {
            throw(new ConfigObjectNeedsPhysicalOperation(""));
        }

        return retValue;
    }
	
}
