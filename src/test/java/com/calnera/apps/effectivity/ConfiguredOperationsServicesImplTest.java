/*
 * Runs the configured-operation services Add and Delete on instance connections built by
 * FilterableFixture, then reads the stored result back from the instance through MQL. Each test
 * starts from an author context and a fresh instance. The session's "Change Id" custom data
 * decides the outcome. Under a change, Add and Delete stack operations in the instance's compiled
 * form. Outside one, Add leaves the instance without effectivity, and Delete on an instance that
 * has a variant throws instead of cutting it.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import matrix.db.Context;
import matrix.db.MQLCommand;
import testsupport.FilterableFixture;

class ConfiguredOperationsServicesImplTest {

	/**
	 * A new filterable is asked for on each call, so every assertion works on one made after the
	 * operation ran, not before it.
	 */
	static IConfigNavFilterable filterable(Context context, String pid) throws Exception {
		return ConfigFilterablesFactory.getConfigFilterablesFactory(context).createFilterable(context, pid);
	}

	static String print(Context context, String pid, String select) throws Exception {
		// The PID and the select go in as $1 and $2. dump prints only the selected value, such as
		// the compiled-form JSON or TRUE/FALSE.
		return MQLCommand.exec(context, "print connection $1 select $2 dump", pid, select);
	}

	/** Works under a new change action, as the session of the user sets it. */
	static String workUnderNewChange(Context context) throws Exception {
		String change = FilterableFixture.create(context, "Change Action", "flt-CA-" + UUID.randomUUID(), "Fasttrack Change").getPhysicalId(context);
		// Operations called after this point run under the new change action. Calling again
		// replaces it, so each operation can be given its own change.
		context.setCustomData("Change Id", change);
		return change;
	}

	@Test
	void addThenDeleteUnderChangesStackTheirOperationsOnTheInstance() throws Exception {
		Context context = FilterableFixture.author();
		String pid = FilterableFixture.reference(context).instance(context);
		IConfiguredOperationsServices services = ConfigOperationsServicesFactory.getConfiguredOperationsServices();

		String adding = workUnderNewChange(context);
		services.Add(context, filterable(context, pid));
		assertTrue(filterable(context, pid).hasEffectivity(context));
		assertEquals("{\"ops\":[{\"op\":\"CFG_OPERATION_CONSTRAIN\",\"chg\":\"" + adding + "\",\"st\":\"Unpublished\",\"dom\":[]}]}",
				print(context, pid, "attribute[PLMInstance.V_EffectivityCompiledForm]"));

		// A second change, distinct from the first, lets the compiled form show which change each
		// stacked operation belongs to.
		String deleting = workUnderNewChange(context);
		services.Delete(context, filterable(context, pid));
		// Delete under the second change does not remove the first operation. It appends a CUT
		// after the CONSTRAIN, so ops holds both in call order, each with its own chg and state
		// Unpublished.
		assertEquals("{\"ops\":[{\"op\":\"CFG_OPERATION_CONSTRAIN\",\"chg\":\"" + adding + "\",\"st\":\"Unpublished\",\"dom\":[]},"
				+ "{\"op\":\"CFG_OPERATION_CUT\",\"chg\":\"" + deleting + "\",\"st\":\"Unpublished\",\"dom\":[]}]}",
				print(context, pid, "attribute[PLMInstance.V_EffectivityCompiledForm]"));
	}

	@Test
	void outsideAChangeAddLeavesTheInstanceAndDeleteAsksForThePhysicalDeletion() throws Exception {
		Context context = FilterableFixture.author();
		FilterableFixture reference = FilterableFixture.reference(context);
		String plain = reference.instance(context);
		String withVariant = reference.instanceWithVariant(context, FilterableFixture.RED);
		IConfiguredOperationsServices services = ConfigOperationsServicesFactory.getConfiguredOperationsServices();

		// This test sets no Change Id. Add then leaves the plain instance without any effectivity.
		services.Add(context, filterable(context, plain));
		assertFalse(filterable(context, plain).hasEffectivity(context));

		IConfigNavFilterable filterable = filterable(context, withVariant);
		// The instance carrying RED's variant cannot be cut here. Delete throws
		// ConfigObjectNeedsPhysicalOperation with the instance PID as its message, and the
		// instance's V_hasConfigEffectivity is expected to print FALSE.
		ConfigObjectNeedsPhysicalOperation asked = assertThrows(ConfigObjectNeedsPhysicalOperation.class, () -> services.Delete(context, filterable));
		assertEquals(withVariant, asked.getMessage());
		assertEquals("FALSE", print(context, withVariant, "attribute[PLMInstance.V_hasConfigEffectivity]"));
	}
}
