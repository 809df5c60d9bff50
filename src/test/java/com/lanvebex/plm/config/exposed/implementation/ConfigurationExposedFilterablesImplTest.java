/*
 * Integration tests of the public filterables service that its factory returns, run on the test
 * server as a new user whose person has the Author configuration role. Fixture helpers build a
 * reference configured by the Bike model with one child instance. They can also give that instance
 * a stored variant effectivity on the Red option, plus the effectivity object and semantic
 * relations that criteria are read from. Two tests switch DecouplingActivation to EnableDecoupling
 * and put the previous value back in a finally block, so the server setting does not carry into
 * later tests. The tests cover reading, criteria listing, copying, the refusal on setting, and the
 * error codes for bad input.
 */
package com.lanvebex.plm.config.exposed.implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvebex.plm.config.exposed.constants.CopyResultStatus;
import com.lanvebex.plm.config.exposed.constants.Domain;
import com.lanvebex.plm.config.exposed.constants.Format;
import com.lanvebex.plm.config.exposed.constants.View;
import com.lanvebex.plm.config.exposed.exception.CfgExposedException;
import com.lanvebex.plm.config.exposed.exception.EnumCfgExposedException;
import com.lanvebex.plm.config.exposed.factory.ConfigurationExposedFilterablesFactory;
import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedFilterables;
import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedFilterables.EffectivitiesContent;
import com.lanvebex.plm.config.exposed.interfaces.IConfigurationExposedFilterables.ListOfExpressionCriteria;
import com.lanvebex.vplm.config.util.ConfigUtil;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.RelationshipType;
import testsupport.TestServer;

/**
 * Each test creates its own objects under names with a random UUID suffix, so repeated runs do not
 * collide on names.
 */
class ConfigurationExposedFilterablesImplTest {

	private static final String BIKE_MODEL = "5EED0000000000000000000000000001";
	private static final String RED = "5EED0000000000000000000000000012";
	/**
	 * Input for setVariantEffectivities: a full variant expression that chooses the Red option of
	 * one feature of the Bike model, in the namespaced XML form the service accepts.
	 */
	private static final String RED_VARIANT = "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Variant\">"
			+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Feature Type=\"ConfigFeature\" PID=\"5EED0000000000000000000000000011\">"
			+ "<Option PID=\"" + RED + "\"/></Feature></Context>"
			+ "</Expression></CfgEffectivityExpression>";

	/**
	 * Form in which the variant domain is stored and read back: only the option element under the
	 * domain, with single quotes. effectiveInstance writes it straight into the compiled form, and
	 * both reads and the copy check compare against it exactly.
	 */
	private static final String RED_STORED = "<Expression Domain='ConfigChange_Variant'><Option PID='" + RED + "'/></Expression>";
	/**
	 * Evolution expression that names the Bike V1 state at revision A by name and revision. It is
	 * used only to show that setEvolutionEffectivities reports the refusal as false.
	 */
	private static final String V1_EVOLUTION = "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Evolution\">"
			+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><TreeSeries Type=\"ProductState\" Name=\"Bike\"><Single Name=\"Bike V1\" Revision=\"A\"/>"
			+ "</TreeSeries></Context></Expression></CfgEffectivityExpression>";

	@Test
	void effectivitiesAreReadCountedAndCopiedThroughTheFactory() throws Exception {
		Context context = author();
		// The current value is read first so the finally block can restore it.
		String decoupling = ConfigUtil.getMQLExpressionValue(context, "DecouplingActivation");
		ConfigUtil.setMQLExpressionValue(context, "DecouplingActivation", "EnableDecoupling");
		try {
			String source = effectiveInstance(context);
			String target = configuredInstance(context);
			IConfigurationExposedFilterables api = new ConfigurationExposedFilterablesFactory().getIPublicConfigurationFilterablesServices();

			// Reads one instance in the variant domain, XML format and current view. The result
			// map is keyed by the instance PID that was passed in.
			EffectivitiesContent content = api.getEffectivitiesContent(context, List.of(source), Domain.VARIANT, Format.XML, View.CURRENT)
					.get(source);
			assertEquals(RED_STORED, content.getEffectivity_Variant());
			// An instance with a stored variant must report both that it has an effectivity and
			// that it is filterable.
			assertTrue(content.getHasEffectivity() && content.getIsFilterable());

			// The only Model path on the effectivity object is the one added in effectiveInstance,
			// and the single dictionary criterion must carry that model's type, name and PID.
			ListOfExpressionCriteria criteria = api.getExpressionUsedCriteria(context, List.of(source)).get(source);
			assertEquals(1, criteria.getDictionaryCriteria().size());
			assertEquals(List.of("Model", "Bike", BIKE_MODEL), List.of(criteria.getDictionaryCriteria().get(0).getType(),
					criteria.getDictionaryCriteria().get(0).getName(), criteria.getDictionaryCriteria().get(0).getPID()));

			// Copying one source onto one target answers with a status per target PID. The read
			// that follows proves the target now holds exactly the same stored variant string.
			assertEquals(Map.of(target, CopyResultStatus.COPY_SUCCESS_EFFECTIVITY_COPY),
					api.copyFullEffectivitiesContent(context, List.of(source), List.of(target)));
			assertEquals(RED_STORED, api.getEffectivitiesContent(context, List.of(target), Domain.VARIANT, Format.XML, View.CURRENT)
					.get(target).getEffectivity_Variant());
		} finally {
			// When the expression had no value before, DisableDecoupling is written instead of
			// null.
			ConfigUtil.setMQLExpressionValue(context, "DecouplingActivation", decoupling == null ? "DisableDecoupling" : decoupling);
		}
	}

	@Test
	void settingEffectivitiesAnswersWithTheLicenceRefusal() throws Exception {
		Context context = author();
		String decoupling = ConfigUtil.getMQLExpressionValue(context, "DecouplingActivation");
		ConfigUtil.setMQLExpressionValue(context, "DecouplingActivation", "EnableDecoupling");
		try {
			String instance = configuredInstance(context);
			IConfigurationExposedFilterables api = new ConfigurationExposedFilterablesFactory().getIPublicConfigurationFilterablesServices();

			// Setting a variant on a configured instance throws with the ERR_CFG_0000 type, which
			// the test name calls the licence refusal.
			CfgExposedException refused = assertThrows(CfgExposedException.class,
					() -> api.setVariantEffectivities(context, Map.of(instance, RED_VARIANT)));
			assertEquals(EnumCfgExposedException.ERR_CFG_0000, refused.getExceptionType());
			// the evolution call reaches the same check; its refusal is reported as a false result
			assertFalse(api.setEvolutionEffectivities(context, Map.of(instance, V1_EVOLUTION)));
			// The instance attribute still reads FALSE after both calls, so neither refused call
			// marked the instance as effective.
			assertEquals("FALSE", MQLCommand.exec(context, "print connection $1 select $2 dump", instance,
					"attribute[PLMInstance.V_hasConfigEffectivity]"));
		} finally {
			ConfigUtil.setMQLExpressionValue(context, "DecouplingActivation", decoupling == null ? "DisableDecoupling" : decoupling);
		}
	}

	@Test
	void wrongInputsGetTheirErrorCodes() throws Exception {
		Context context = author();
		String source = effectiveInstance(context);
		IConfigurationExposedFilterables api = new ConfigurationExposedFilterablesFactory().getIPublicConfigurationFilterablesServices();

		// An empty instance list gives ERR_CFG_0005. The same code comes back for an empty map on
		// set and for two empty lists on copy.
		assertEquals(EnumCfgExposedException.ERR_CFG_0005,
				assertThrows(CfgExposedException.class, () -> api.getExpressionUsedCriteria(context, List.of())).getExceptionType());
		assertEquals(EnumCfgExposedException.ERR_CFG_0005,
				assertThrows(CfgExposedException.class, () -> api.setVariantEffectivities(context, Map.of())).getExceptionType());
		// One source against two targets gives ERR_CFG_0006 instead. The two targets are built
		// inside the lambda, so their creation also runs within assertThrows.
		assertEquals(EnumCfgExposedException.ERR_CFG_0006, assertThrows(CfgExposedException.class,
				() -> api.copyFullEffectivitiesContent(context, List.of(source), List.of(configuredInstance(context), configuredInstance(context))))
				.getExceptionType());
		assertEquals(EnumCfgExposedException.ERR_CFG_0005,
				assertThrows(CfgExposedException.class, () -> api.copyFullEffectivitiesContent(context, List.of(), List.of())).getExceptionType());
	}

	/** A configured instance whose stored variant effectivity is the Red option of the Bike model. */
	private static String effectiveInstance(Context context) throws Exception {
		// The instance's parent physical id is read because the effectivity object is connected to
		// that parent, not to the instance.
		String instance = configuredInstance(context);
		String parent = MQLCommand.exec(context, "print connection $1 select $2 dump", instance, "from.physicalid");
		// Marks the instance as effective and writes the compiled form as JSON. The variant domain
		// key maps to RED_STORED, and the models array lists the Bike model.
		MQLCommand.exec(context, "modify connection $1 PLMInstance.V_hasConfigEffectivity TRUE PLMInstance.V_EffectivityCompiledForm $2", instance,
				"{\"dom\":{\"CFG_DOMAIN_CONFIG_CHANGE_VARIANT\":\"" + RED_STORED + "\"},\"models\":[\"" + BIKE_MODEL + "\"]}");
		// The effectivity object is named after the instance PID, so each instance gets its own
		// object name.
		BusinessObject effectivity = create(context, "VPMCfgEffectivity", instance, "VPLM_SMB_CX_Effectivity");
		new BusinessObject(parent).connect(context, new RelationshipType("VPLMrel/PLMConnection/V_Owner"), true, effectivity);
		// Two semantic relations tie the effectivity to what it concerns. The first is the
		// instance, with kind 2, role CFG_FilterableObjectReference7 and index 1. The second is
		// the Bike model, with kind 1, role CFG_CriteriaModelReference and index 2.
		addRole(context, effectivity, 2, "VPMInstance", instance, "CFG_FilterableObjectReference7", "1");
		addRole(context, effectivity, 1, "Model", BIKE_MODEL, "CFG_CriteriaModelReference", "2");
		return instance;
	}

	/**
	 * Adds one semantic relation path of a single element to the owner. The same pid fills all
	 * three identifier slots, and the role semantics and app index go in as attributes of the
	 * path.
	 */
	private static void addRole(Context context, BusinessObject owner, int kind, String type, String pid, String role, String index)
			throws Exception {
		AttributeList attributes = new AttributeList();
		attributes.add(new Attribute(new AttributeType("RoleSemantics"), role));
		attributes.add(new Attribute(new AttributeType("AppIndex"), index));
		owner.addPath(context, "SemanticRelation", new Path.Element[] { new Path.Element(0, kind, type, pid, pid, pid, "", false) }, attributes);
	}

	/** A session of a user whose person holds the Author configuration role (the writing commands). */
	private static Context author() throws Exception {
		// Creating the person needs the admin session. The context returned is for the new user,
		// built from the name alone.
		Context admin = TestServer.context();
		// A random name gives every call a fresh person, so tests never share one.
		String user = "exp-author-" + UUID.randomUUID();
		BusinessObject person = new BusinessObject("Person", user, "-", "vplm");
		person.create(admin, "Person");
		person.setAttributeValue(admin, "Configuration Role", "Author");
		return new Context(user);
	}

	/** A new reference configured by the Bike model (its context points to the model), with one instance. */
	private static String configuredInstance(Context context) throws Exception {
		// One random suffix is shared by the names of all objects created in this call.
		String suffix = UUID.randomUUID().toString();
		BusinessObject parent = create(context, "VPMReference", "exp-parent-" + suffix, "VPLM_SMB_Definition");
		BusinessObject child = create(context, "VPMReference", "exp-child-" + suffix, "VPLM_SMB_Definition");
		// Adds the ConfiguredReference interface and marks the parent as having a configuration
		// context with effectivity kind 3.
		MQLCommand.exec(context, "modify bus $1 add interface ConfiguredReference PLMReference.V_hasConfigContext TRUE PLMReference.V_EffectivityKind 3",
				parent.getPhysicalId(context));
		// The parent points at the Bike model through a one-element Configuration Context path.
		parent.addPath(context, "Configuration Context",
				new Path.Element[] { new Path.Element(0, 1, "Model", BIKE_MODEL, BIKE_MODEL, BIKE_MODEL, "", false) }, null);
		// The configuration context object is owned by the parent and points at the model through
		// a semantic relation with role CFG_AttachedModelReference at index 1.
		BusinessObject cfgContext = create(context, "VPMCfgContext", "exp-context-" + suffix, "VPLM_SMB_CX_Context");
		parent.connect(context, new RelationshipType("VPLMrel/PLMConnection/V_Owner"), true, cfgContext);
		AttributeList role = new AttributeList();
		role.add(new Attribute(new AttributeType("RoleSemantics"), "CFG_AttachedModelReference"));
		role.add(new Attribute(new AttributeType("AppIndex"), "1"));
		cfgContext.addPath(context, "SemanticRelation",
				new Path.Element[] { new Path.Element(0, 1, "Model", BIKE_MODEL, BIKE_MODEL, BIKE_MODEL, "", false) }, role);
		// Returns the physical id of the VPMInstance connection, not the id of either reference.
		return parent.connect(context, new RelationshipType("VPMInstance"), true, child).getPhysicalId(context);
	}

	/**
	 * Every fixture object is created in vault vplm at revision A.1, with the policy given by the
	 * caller.
	 */
	private static BusinessObject create(Context context, String type, String name, String policy) throws Exception {
		BusinessObject bo = new BusinessObject(type, name, "A.1", "vplm");
		bo.create(context, policy);
		return bo;
	}
}
