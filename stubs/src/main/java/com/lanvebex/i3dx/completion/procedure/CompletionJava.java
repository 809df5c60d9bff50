// Stand-in for the platform's completion procedures: when the platform gathers a set of objects and connections (to
// export or replicate them), it calls main with the ids of the business objects and the ids of the connections
// gathered so far; the procedure returns the whole list, completed with the ids it adds.
package com.lanvebex.i3dx.completion.procedure;

import java.util.List;

import matrix.db.Context;

public interface CompletionJava {

	List<String> main(Context context, List<String> businessObjectIds, List<String> relationshipIds) throws Exception;
}
