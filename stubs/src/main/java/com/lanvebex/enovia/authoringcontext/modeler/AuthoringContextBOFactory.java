// Stand-in for the platform's authoring context module: the authoring context the user works under (the object
// named by the "AuthoringContextID" of the session), usable as an operand through its applicability expression.
package com.lanvebex.enovia.authoringcontext.modeler;

import com.lanvebex.enovia.changeaction.factory.ApplicabilityOperand;

import matrix.db.Context;

public class AuthoringContextBOFactory {

	public static ApplicabilityOperand get(Context context) throws Exception {
		String authoringContextId = context.getCustomData("AuthoringContextID");
		if (authoringContextId == null || authoringContextId.isEmpty()) {
			throw new Exception("No authoring context is set on the session");
		}
		return new ApplicabilityOperand(authoringContextId);
	}
}
