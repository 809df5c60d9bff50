/*
 * Holds shared constants: select-expression strings that read data reached through owner,
 * configuration-context and effectivity-usage relationships, interface selectors, and the
 * configuration type names to remove.
 */
package com.lanvebex.plm.config.services.itf;

public interface IConfigStructureMDD {

  /**
   * Each owner constant follows the same owner relationship and reads either the target's type,
   * its external id, or the physical id of targets of one named type.
   */
  String fromVOwnerToType                          = "from[VPLMrel/PLMConnection/V_Owner].to.type";
  String fromVOwnerToVPMCfgContext                 = "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid";
  String fromVOwnerToVPMCfgEffectivity             = "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgEffectivity].physicalid";
  String fromVOwnerToVPMCfgConfiguration           = "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgConfiguration].physicalid";
  String fromVOwnerToVPMCfgInstanceConfiguration   = "from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgInstanceConfiguration].physicalid";
  String fromVOwnerToExternalID                    = "from[VPLMrel/PLMConnection/V_Owner].to.attribute[PLMEntity.PLM_ExternalID]";
  String fromConfigurationContext                  = "from[Configuration Context]";
  String fromConfigurationContextPhysicalid        = "from[Configuration Context].physicalid";
  /**
   * Unlike its neighbours, this reads ids along paths rather than across a relationship.
   */
  String pathToModelsId                            = "paths[Configuration Context].path.id";
  String frommidEffectivityUsagePhysicalid         = "frommid[Effectivity Usage].physicalid";
   
  String interfaceConfiguredReference = "interface[ConfiguredReference]";
  String interfaceEffectivityFramework = "interface[Effectivity Framework]";

  /**
   * These are the same four type names that the owner physical-id selects filter on.
   */
  String[] configTypesToRemove = new String[]{"VPMCfgContext", "VPMCfgEffectivity", "VPMCfgConfiguration", "VPMCfgInstanceConfiguration"};
}
