// Stand-in for the platform's semantic relations services: semantic relations kept as "SemanticRelation" paths of the kernel stand-in.
package com.lanvebex.platform.model.services;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.itf.nav.INavBus;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.Relationship;
import matrix.util.StringList;

class SRService implements ISRService {

	private static final String PATH_TYPE = "SemanticRelation";
	private static final String SELECT_PATH_IDS = "paths[" + PATH_TYPE + "].path.id";

	/**
	 * Adds one path per PathHolder to the source object, with the attributes the configuration modeler reads:
	 * IDRel (after the highest one the object has), Role, Semantics, RoleSemantics (role followed by
	 * semantics), AppIndex (1-based among the paths of that RoleSemantics), OutOfScopes and LastPIDAndRole.
	 */
	@Override
	public void createSR(Context context, Oxid source, SRHolder holder) throws Exception {
		BusinessObject owner = new BusinessObject(source.getPhysicalid());
		String roleSemantics = holder.getRole() + holder.getSemantics();
		int idRel = 0;
		int appIndex = 0;
		for (PathWithSelect path : existingPaths(context, owner, "attribute[IDRel]", "attribute[RoleSemantics]")) {
			String value = path.getSelectData("attribute[IDRel]");
			if (value != null && !value.isEmpty()) {
				idRel = Math.max(idRel, Integer.parseInt(value));
			}
			if (roleSemantics.equals(path.getSelectData("attribute[RoleSemantics]"))) {
				appIndex++;
			}
		}
		for (PathHolder pathHolder : holder.getPaths()) {
			List<Path.Element> elements = elements(context, pathHolder);
			StringBuilder outOfScopes = new StringBuilder("0");
			for (int i = 1; i < elements.size(); i++) {
				outOfScopes.append("|0");
			}
			AttributeList attributes = new AttributeList();
			attributes.add(attribute("IDRel", Integer.toString(++idRel)));
			attributes.add(attribute("Role", holder.getRole()));
			attributes.add(attribute("Semantics", holder.getSemantics()));
			attributes.add(attribute("RoleSemantics", roleSemantics));
			attributes.add(attribute("AppIndex", Integer.toString(++appIndex)));
			attributes.add(attribute("OutOfScopes", outOfScopes.toString()));
			attributes.add(attribute("LastPIDAndRole", elements.get(elements.size() - 1).getPhysicalId() + "|" + holder.getRole()));
			owner.addPath(context, PATH_TYPE, elements.toArray(new Path.Element[elements.size()]), attributes);
		}
	}

	/** Deletes every semantic relation path of the source object. */
	@Override
	public void deleteSR(Context context, Oxid source) throws Exception {
		for (PathWithSelect path : existingPaths(context, new BusinessObject(source.getPhysicalid()))) {
			path.remove(context);
		}
	}

	/** Deletes the semantic relation paths of the source object that have this RoleSemantics. */
	@Override
	public void deleteSR(Context context, Oxid source, String roleSemantics) throws Exception {
		for (PathWithSelect path : existingPaths(context, new BusinessObject(source.getPhysicalid()), "attribute[RoleSemantics]")) {
			if (roleSemantics.equals(path.getSelectData("attribute[RoleSemantics]"))) {
				path.remove(context);
			}
		}
	}

	private static List<PathWithSelect> existingPaths(Context context, BusinessObject owner, String... selects) throws Exception {
		StringList ids = owner.select(context, new StringList(SELECT_PATH_IDS)).getSelectDataList(SELECT_PATH_IDS);
		if (ids == null) {
			return new ArrayList<PathWithSelect>();
		}
		return Path.getSelectPathData(context, ids.toStringArray(), StringList.create(selects));
	}

	private static Attribute attribute(String name, String value) {
		return new Attribute(new AttributeType(name), value);
	}

	/** The path elements, each read from the kernel (type, physical, major and logical ids, stamp). */
	private static List<Path.Element> elements(Context context, PathHolder pathHolder) throws Exception {
		List<Oxid> oxids = new ArrayList<Oxid>();
		if (pathHolder.getPhysicalIds() != null) {
			for (String pid : pathHolder.getPhysicalIds()) {
				oxids.add(IdentificationServicesProvider.getOxidService().getOxidFromPid(context, pid));
			}
		} else {
			for (INavBus navBus : pathHolder.getNavBuses()) {
				oxids.add(navBus.getOxid());
			}
		}
		List<Path.Element> elements = new ArrayList<Path.Element>();
		StringList selects = StringList.create("type", "physicalid", "majorid", "logicalid", "cestamp");
		for (Oxid oxid : oxids) {
			boolean isConnection = oxid.getKind() == BaseKind.connection;
			matrix.db.BusinessObjectWithSelect object = null;
			matrix.db.RelationshipWithSelect connection = null;
			if (isConnection) {
				connection = Relationship.getSelectRelationshipData(context, new String[] { oxid.getPhysicalid() }, selects).getElement(0);
			} else {
				object = BusinessObject.getSelectBusinessObjectData(context, new String[] { oxid.getPhysicalid() }, selects).getElement(0);
			}
			String[] values = new String[selects.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = isConnection ? connection.getSelectData(selects.get(i)) : object.getSelectData(selects.get(i));
			}
			elements.add(new Path.Element(elements.size(), isConnection ? 2 : 1, values[0], values[1], values[2], values[3], values[4], false));
		}
		return elements;
	}
}
