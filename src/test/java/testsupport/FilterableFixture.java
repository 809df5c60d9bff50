package testsupport;

import java.util.UUID;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.RelationshipType;

/** Objects of the filterable and configurable tests: a reference configured by the Bike model, its instances and their effectivities. */
public final class FilterableFixture {

	public static final String BIKE = "5EED0000000000000000000000000001";
	public static final String COLOR = "5EED0000000000000000000000000011";
	public static final String RED = "5EED0000000000000000000000000012";
	public static final String BLUE = "5EED0000000000000000000000000013";

	public final BusinessObject parent;

	public FilterableFixture(BusinessObject parent) {
		this.parent = parent;
	}

	/** The XML of a variant effectivity on one option of Color. */
	public static String variant(String option) {
		return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression Domain=\"ConfigChange_Variant\">"
				+ "<Context HolderType=\"Model\" HolderName=\"Bike\"><Feature Type=\"ConfigFeature\" PID=\"" + COLOR + "\"><Option PID=\""
				+ option + "\"/></Feature></Context></Expression></CfgEffectivityExpression>";
	}

	/** A session of a new user whose person holds the Author configuration role (the writing commands). */
	public static Context author() throws Exception {
		return new Context(TestServer.person("Author"));
	}

	/** A new reference with features and states enabled, configured by the Bike model (the links as both the reference and its configuration context hold them). */
	public static FilterableFixture reference(Context context) throws Exception {
		String suffix = UUID.randomUUID().toString();
		BusinessObject parent = create(context, "VPMReference", "flt-parent-" + suffix, "VPLM_SMB_Definition");
		MQLCommand.exec(context, "modify bus $1 add interface ConfiguredReference PLMReference.V_hasConfigContext TRUE PLMReference.V_EffectivityKind 3",
				parent.getPhysicalId(context));
		parent.connect(context, new RelationshipType("Configuration Context"), true, new BusinessObject(BIKE));
		parent.addPath(context, "Configuration Context", elements(BIKE, "Model"), null);
		BusinessObject cfgContext = create(context, "VPMCfgContext", "flt-context-" + suffix, "VPLM_SMB_CX_Context");
		parent.connect(context, new RelationshipType("VPLMrel/PLMConnection/V_Owner"), true, cfgContext);
		cfgContext.addPath(context, "SemanticRelation", elements(BIKE, "Model"), role("CFG_AttachedModelReference", 1));
		return new FilterableFixture(parent);
	}

	/** A new reference attached to the Bike model, with the variant and model version criteria enabled; answers its physical id. */
	public static String configuredReference(Context context) throws Exception {
		BusinessObject bo = create(context, "VPMReference", "cfg-ref-" + UUID.randomUUID(), "VPLM_SMB_Definition");
		MQLCommand.exec(context, "modify bus $1 add interface ConfiguredReference PLMReference.V_EffectivityKind 0 ConfiguredReference.V_RefEffectivityKind 3",
				bo.getPhysicalId(context));
		bo.addPath(context, "Configuration Context", elements(BIKE, "Model"), null);
		return bo.getPhysicalId(context);
	}

	/** A new instance under the reference, without effectivity. */
	public String instance(Context context) throws Exception {
		BusinessObject child = create(context, "VPMReference", "flt-child-" + UUID.randomUUID(), "VPLM_SMB_Definition");
		return parent.connect(context, new RelationshipType("VPMInstance"), true, child).getPhysicalId(context);
	}

	/** A new instance under the reference, with a variant effectivity on the option as the kernel stores it. */
	public String instanceWithVariant(Context context, String option) throws Exception {
		return instanceWith(context, "CFG_DOMAIN_CONFIG_CHANGE_VARIANT", "<Expression Domain='ConfigChange_Variant'><Option PID='" + option + "'/></Expression>");
	}

	/** A new instance under the reference, with an effectivity of one domain (its Expression XML) as the kernel stores it. */
	public String instanceWith(Context context, String domain, String xml) throws Exception {
		String instance = instance(context);
		MQLCommand.exec(context, "modify connection $1 PLMInstance.V_hasConfigEffectivity TRUE PLMInstance.V_EffectivityCompiledForm $2", instance,
				"{\"dom\":{\"" + domain + "\":\"" + xml + "\"},\"models\":[\"" + BIKE + "\"]}");
		BusinessObject effectivity = create(context, "VPMCfgEffectivity", "flt-eff-" + UUID.randomUUID(), "VPLM_SMB_CX_Effectivity");
		effectivity.setAttributeValue(context, "VPMCfgCoreExpression.V_Expression", "{\"dom\":{\"" + domain + "\":\"" + xml + "\"}}");
		parent.connect(context, new RelationshipType("VPLMrel/PLMConnection/V_Owner"), true, effectivity);
		effectivity.addPath(context, "SemanticRelation", elements(instance, "VPMInstance"), role("CFG_FilterableObjectReference7", 1));
		effectivity.addPath(context, "SemanticRelation", elements(BIKE, "Model"), role("CFG_CriteriaModelReference", 2));
		return instance;
	}

	public static BusinessObject create(Context context, String type, String name, String policy) throws Exception {
		BusinessObject bo = new BusinessObject(type, name, "A.1", "vplm");
		bo.create(context, policy);
		return bo;
	}

	private static Path.Element[] elements(String pid, String type) {
		return new Path.Element[] { new Path.Element(0, 1, type, pid, pid, pid, "", false) };
	}

	private static AttributeList role(String role, int index) {
		AttributeList attributes = new AttributeList();
		attributes.add(new Attribute(new AttributeType("RoleSemantics"), role));
		attributes.add(new Attribute(new AttributeType("AppIndex"), Integer.toString(index)));
		return attributes;
	}
}
