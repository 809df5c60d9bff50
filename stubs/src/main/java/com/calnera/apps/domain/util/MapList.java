// Stand-in for the platform's application framework (domain utilities): a list of maps, one per kernel item read.
package com.calnera.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MapList extends ArrayList<Map> {

	private static final long serialVersionUID = 1L;
}
