package com.calnera.apps.effectivity;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;

import matrix.db.Context;

/**
 * The named effectivity usage of a change on a configured connection.
 */
public class ChangeConfiguredEntity extends ConfiguredEntity
{
  private static final String RELATIONSHIP_NAMED_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_NamedEffectivityUsage");

  private String changeID;

  public ChangeConfiguredEntity(Context context, String id, String changeID, boolean isBusinessObject)
  {
    super(context, id, isBusinessObject);
    this.changeID = changeID;
  }

  /**
   * Connects the entity to the change with a Named Effectivity Usage, unless they are connected
   * already. With removeOthers, the usages to other changes are deleted.
   */
  public void updateNEUsage(Context context, boolean removeOthers) throws Exception
  {
    String result = MqlUtil.mqlCommand(context, "print " + getAdminKind() + " $1 select $2 $3 dump $4",
        new String[] { id, "frommid[" + RELATIONSHIP_NAMED_EFFECTIVITY_USAGE + "].id", "frommid[" + RELATIONSHIP_NAMED_EFFECTIVITY_USAGE + "].to.physicalid", "|" });
    String[] values = result.isEmpty() ? new String[0] : result.split("\\|");
    int count = values.length / 2;
    boolean found = false;
    for (int i = 0; i < count; i++) {
      String usageID = values[i];
      String toPID = values[count + i];
      if (toPID.equals(changeID))
        found = true;
      else if (removeOthers)
        MqlUtil.mqlCommand(context, "delete connection $1", new String[] { usageID });
    }
    if (!found)
      MqlUtil.mqlCommand(context, "add connection $1 from" + ("bus".equals(getAdminKind()) ? "" : "rel") + " $2 to $3",
          new String[] { RELATIONSHIP_NAMED_EFFECTIVITY_USAGE, id, changeID });
  }
}
