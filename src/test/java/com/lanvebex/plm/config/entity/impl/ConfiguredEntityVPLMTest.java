/*
 * Tests the configured entity below the licence check. The cases are reading what a configured
 * reference holds, attaching a model it already has, enabling a criterion and rereading it, the
 * model limit of a part-based entity, and detaching through the model detacher. VPLM entities come
 * from the configured-entities factory on a fresh fixture reference per test. Changes are checked
 * by building a new entity or printing the stored attribute, not by asking the same instance.
 */
package com.lanvebex.plm.config.entity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FilterableFixture.configuredReference;
import static testsupport.FilterableFixture.create;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.AttachStatus;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.CriteriaStatus;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.DetachStatus;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.pno.CfgUnauthorizedAccessException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.RelationshipType;
import testsupport.TestServer;

/**
 * The exposed configurables calls (attach, detach, enable criteria, configurable information) answer with the
 * licence refusal; these tests start behind the check, with what the entity hands on to.
 */
class ConfiguredEntityVPLMTest {

	/**
	 * BIKE_MODEL is the model the fixture reference starts with; OTHER_MODEL is one it does not
	 * hold, used to get the already-detached answer.
	 */
	private static final String BIKE_MODEL = "5EED0000000000000000000000000001";
	private static final String OTHER_MODEL = "5EED00000000000000000000000099FE";

	@Test
	void configurableInformationComesFromTheStoredReference() throws Exception {
		Context context = TestServer.context();
		ConfiguredEntityVPLM entity = entity(context, configuredReference(context));

		// The fixture leaves features and states enabled and units disabled, which the boolean
		// list checks in that criteria order.
		assertTrue(entity.isConfigurable());
		assertTrue(entity.hasConfigurationContext());
		assertEquals(List.of(BIKE_MODEL), entity.getAttachedModels(context));
		assertEquals(List.of(true, true, false), List.of(entity.isUnifiedCriteriaEnabled(context, Criteria.FEATURES),
				entity.isUnifiedCriteriaEnabled(context, Criteria.STATES), entity.isUnifiedCriteriaEnabled(context, Criteria.UNITS)));
	}

	@Test
	void anAttachedModelIsReportedAlreadyAttachedAndAnEnabledCriterionIsStored() throws Exception {
		Context context = TestServer.context();
		String reference = configuredReference(context);
		ConfiguredEntityVPLM entity = entity(context, reference);

		// Attaching a model that is already present gives no exception; the answer maps that model
		// id to the ALREADY_ATTACHED status as a string.
		assertEquals(Map.of(BIKE_MODEL, AttachStatus.ALREADY_ATTACHED.toString()),
				entity.internalAttachModels(context, List.of(BIKE_MODEL), new HashMap<>()));
		assertEquals(Map.of(Criteria.UNITS, CriteriaStatus.TRUE.toString()), entity.unifiedEnableCriterias(context, List.of(Criteria.UNITS)));

		// A new entity from the factory reads the stored state, so this shows the criterion and
		// the model list were persisted.
		ConfiguredEntityVPLM reread = entity(context, reference);
		assertTrue(reread.isUnifiedCriteriaEnabled(context, Criteria.UNITS));
		assertEquals(List.of(BIKE_MODEL), reread.getAttachedModels(context));
		// the units bit (32) joins the variant and model version bits
		assertEquals("35", MQLCommand.exec(context, "print bus $1 select $2 dump", reference, "attribute[ConfiguredReference.V_RefEffectivityKind]"));
	}

	@Test
	void anErReferenceCountsTheModelsItHoldsAgainstTheLimit() throws Exception {
		Context context = TestServer.context();
		// Twenty models are linked through Configuration Context first, so one more makes 21 and
		// passes the limit of 20 that the message quotes.
		BusinessObject part = create(context, "Part", "cbp-part-" + UUID.randomUUID(), "EffectivityBasedItem_Definition");
		for (int i = 0; i < 20; i++)
			part.connect(context, new RelationshipType("Configuration Context"), true, create(context, "Model", "cbp-model-" + UUID.randomUUID(), "Model"));
		String model = create(context, "Model", "cbp-model-" + UUID.randomUUID(), "Model").getPhysicalId(context);
		// The part-based entity is built directly from the business object rather than through the
		// factory.
		ConfiguredEntityCBP entity = new ConfiguredEntityCBP(context, part);

		assertEquals("Error, trying to attach 21 when the limit is at 20",
				assertThrows(Exception.class, () -> entity.internalAttachModels(context, List.of(model), new HashMap<>())).getMessage());
	}

	@Test
	void detachingKeepsTheModelUntilTheLicenceIsGranted() throws Exception {
		Context context = TestServer.context();
		String reference = configuredReference(context);
		ConfiguredEntityVPLM entity = entity(context, reference);

		// A model the reference does not hold is reported ALREADY_DETACHED, while detaching its
		// real model raises the unauthorized-access exception; the last argument passes the
		// currently attached models.
		assertEquals(Map.of(OTHER_MODEL, DetachStatus.ALREADY_DETACHED.toString()), new ConfiguredEntityModelDetacher(context, "IRPC")
				.detachModels(entity, reference, "VPMReference", List.of(OTHER_MODEL), entity.getAttachedModels(context)));
		assertThrows(CfgUnauthorizedAccessException.class, () -> new ConfiguredEntityModelDetacher(context, "IRPC")
				.detachModels(entity, reference, "VPMReference", List.of(BIKE_MODEL), entity.getAttachedModels(context)));
		// A fresh read still lists BIKE_MODEL, so the refused detach left the connection in place.
		assertEquals(List.of(BIKE_MODEL), entity(context, reference).getAttachedModels(context));
	}

	/**
	 * The cast succeeds only when the factory returns the VPLM entity for this reference; any
	 * other kind raises ClassCastException.
	 */
	private static ConfiguredEntityVPLM entity(Context context, String reference) throws Exception {
		return (ConfiguredEntityVPLM) ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context).CreateConfiguredEntity(context, reference);
	}
}
