// Stand-in for the platform's change action module: an object of the kernel used as an operand of configured
// operations through the applicability expression that the configuration modeler stores on it.
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.plm.config.expression.itf.ConfigExpressionFactory;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;

import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class ApplicabilityOperand implements IConfigOperand {

	protected final String physicalId;

	public ApplicabilityOperand(String physicalId) {
		this.physicalId = physicalId;
	}

	/** The values of one select expression on the object (the kernel throws when the object does not exist). */
	protected StringList select(Context context, String expression) throws Exception {
		return select(context, physicalId, expression);
	}

	static StringList select(Context context, String objectId, String expression) throws Exception {
		StringList selects = new StringList();
		selects.add(expression);
		BusinessObjectWithSelectList list = BusinessObject.getSelectBusinessObjectData(context, new String[] { objectId }, selects);
		if (list == null || list.size() == 0) {
			throw new Exception("The object " + objectId + " does not exist");
		}
		StringList values = list.getElement(0).getSelectDataList(expression);
		return values == null ? new StringList() : values;
	}

	static String first(StringList values) {
		return values.isEmpty() ? "" : values.get(0);
	}

	@Override
	public IMasterExpression getExpression(Context context) throws Exception {
		return ConfigExpressionFactory.initApplicabilityExpression(context, new BusinessObject(physicalId));
	}

	@Override
	public String getName(Context context) throws Exception {
		return first(select(context, "name"));
	}

	@Override
	public String getPhysicalid(Context context) throws Exception {
		return physicalId;
	}

	/** The operand may take part in an operation as long as its object is there; sub classes add their rules. */
	protected void checkOperationAllowed(Context context) throws Exception {
		select(context, "physicalid");
	}

	@Override
	public void checkIfOperationIsValid(Context context, List<IConfigOperand> filterablesList, List<Boolean> trueIfSelfEmpty) throws Exception {
		checkOperationAllowed(context);
	}

	@Override
	public void checkIfOperationIsValid(Context context, List<IConfigOperand> filterablesList) throws Exception {
		checkOperationAllowed(context);
	}

	@Override
	public void checkIfOperationIsValid2D(Context context, List<List<IConfigOperand>> filterablesLists,
			List<List<Boolean>> firstOperandResultFalseIfEmptyList) throws Exception {
		checkOperationAllowed(context);
	}

	@Override
	public void checkIfOperationIsValid2D(Context context, List<List<IConfigOperand>> filterablesLists) throws Exception {
		checkOperationAllowed(context);
	}
}
