package com.lanvebex.plm.config.expression.UEstorage;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;

/**
 * Stores the unified effectivity data of an instance and its couple effectivity data.
 */
public class ConfigUnifiedEffectivitiesInstanceData {

  /** PID of the related instance */
  private String instancePID        = null;

  /** LID of the related instance */
  private String instanceLID        = null;


  /** Type of the related instance */
  private String  instanceType        = null;

  /** Name of the related instance */
  private String  instanceName        = null;
  
  /** has effectivity */
  private boolean hasEffectivity    = false;

  /** the interface UnifiedEffectivityInfo is set on the database instance or not */
  private boolean hasEffItfInDB     = false;

  /** the interface ConfigStaticMapping is set on the database instance or not */
  private boolean hasSMItfInDB      = false;

  /** is the instance a IRPC */
  private boolean isIRPC            = false;
  
  /** Compiled form of the effectivity, null if no effectivity */
  private String  effCompiledForm   = null;

  /** List of the impacting change actions related to the effectivity, comma separated */
  private String effImpactingCrits  = null;

  /** Family ID of the effectivity */
  private String effFamilyID        = null;
  
  /** The Family ID from which this instance is derived */
  private String effDerivedFrom     = null;

  /** PID of the related parent reference */
  private String parentReferencePID = null;

  /** PID of the related child reference */
  private String childReferencePID  = null;
  
  /**
   * true means that the instance is to be processed, false means that the instance will be ignored during the process
   */
  private boolean toBeProcessed = true;
  
  /** is true when the instance is corrupted */
  private boolean isCorrupted   = false;
  
  /** when corrupted, an explanation message */
  private String  corruptionMessage = null;

  /** Navigator Business Object of the instance */
  private INavBusConnection instNavBus = null;
  
  /** Whether the instance data needs to be persisted */
  public boolean needsPersistence   = false;

  /** The domains that are loaded */
  private DomainToProcess loadedDomain   = null;

  /** Map of the couple effectivity information, empty if no effectivity */
  private Map<String, ConfigUnifiedEffectivitiesCoupleData> mapOfCouples = new HashMap<String, ConfigUnifiedEffectivitiesCoupleData>();

  /** Map to store the couple to RelPID */
  private Map<String, String> mapOfCoupleToRelPID = new HashMap<String, String>();


  /**
   * Constructor of the instance data object, storing all data required for the processing of an unified effectivity instance<br>
   * - PID<br>
   * - LID<br>
   * - type and other information<br>
   * - compiled form and impacting changes<br>
   * - family ID and the derived from<br>
   * - the parent and child references
   * 
   * @param instancePID
   * @param instanceLID
   * @param instanceType
   * @param isIRPC 
   * @param instanceName
   * @param hasEffectivity
   * @param hasEffectivityIfaceInDB
   * @param compiledForm
   * @param impactingCriteria
   * @param familyID
   * @param derivedFrom
   * @param hasEffectivityStaticMapIfaceInDB
   * @param parentConnectionPID
   * @param childConnectionPID
   * @param navBus 
   * @param domain
   */
  public ConfigUnifiedEffectivitiesInstanceData(
      String instancePID, 
      String instanceLID, 
      String instanceType, 
      boolean isIRPC,
      String instanceName, 
      boolean hasEffectivity,
      boolean hasEffectivityIfaceInDB,
      String compiledForm,
      String impactingCriteria,
      String familyID,
      String derivedFrom,
      boolean hasEffectivityStaticMapIfaceInDB,
      String parentConnectionPID,
      String childConnectionPID,
      INavBusConnection navBus,
      DomainToProcess domain
      ) {
    // The parameter order differs from the field order: isIRPC comes before instanceName, and the
    // static mapping flag comes after derivedFrom. Positional boolean arguments must follow the
    // signature.
    TraceIn("ConfigExpressionModeler", "ConfigUnifiedEffectivitiesInstanceData");
    this.instancePID         = instancePID;
    this.instanceLID         = instanceLID;
    this.instanceType        = instanceType;
    this.instanceName        = instanceName;
    this.hasEffectivity      = hasEffectivity;
    this.hasEffItfInDB       = hasEffectivityIfaceInDB;
    this.hasSMItfInDB        = hasEffectivityStaticMapIfaceInDB;
    this.isIRPC              = isIRPC;
    this.effCompiledForm     = compiledForm;
    this.effImpactingCrits   = impactingCriteria;
    this.effFamilyID         = familyID;
    this.effDerivedFrom      = derivedFrom;
    this.parentReferencePID  = parentConnectionPID;
    this.childReferencePID   = childConnectionPID;
    this.instNavBus          = navBus;
    this.loadedDomain        = domain;
    TraceOut("ConfigExpressionModeler");
  }

  /**
   * Returns the PID of the related parent reference
   * @return ReferencePID or null
   */
  public String getParentReferencePID() {
    return parentReferencePID;
  }

  /**
   * Returns the PID of the related child reference
   * @return ReferencePID or null
   */
  public String getChildReferencePID() {
    return childReferencePID;
  }

  /**
   * Get the instance name
   * 
   * @return String Instance name
   */
  public String getInstanceName() {
    return instanceName;
  }
  
  /**
   * Get the instance type
   * 
   * @return String Instance type name
   */
  public String getInstanceType() {
    return instanceType;
  }

  /**
   * Get the effectivity, true or false
   * 
   * @return boolean effectivity flag
   */
  public boolean hasEffectivity() {
    return hasEffectivity;
  }

  public boolean hasEffItfInDB() {
    return hasEffItfInDB;
  }

  public boolean hasSMItfInDB() {
    return hasSMItfInDB;
  }

  /**
   * Formats the binaries of both domains for processing
   * @return
   */
  public EffectivityCfgData getBinaries() {
    // Merges the evolution and variant binaries of every couple.
    return getBinaries(DomainToProcess.BothDomains);
  }
  
  /**
   * Local access for processing
   * @return
   */
  public INavBusConnection getNavBus() {
    return instNavBus;
  }

  /**
   * Formats the expression data in the map of couples in an interface EffectivityCfgData
   * 
   * @param domain 
   * 
   * @return EffectivityCfgData, null for other domains
   */
  public EffectivityCfgData getBinaries(CfgDomain domain) {
    // Only the evolution and variant domains map to a DomainToProcess. Any other CfgDomain gives
    // null.
    EffectivityCfgData result = null;
    if (domain==CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
      result = getBinaries(DomainToProcess.EvolutionDomain);
    else if (domain==CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
      result = getBinaries(DomainToProcess.VariantDomain);
    
    return result;
  }
  
  /**
   * Checks if the couple data have a status of deletion.
   * @return true if at least one couple data has to be deleted
   */
  public boolean isEffectivityUnderDeletion() {
    // The loop scans every couple without stopping early, and null entries are ignored.
    boolean result = false;
    for (Entry<String, ConfigUnifiedEffectivitiesCoupleData> entry : mapOfCouples.entrySet()) {
      ConfigUnifiedEffectivitiesCoupleData coupleData = entry.getValue();
      if (coupleData!=null && coupleData.isUnderDeletion())
        result = true;
    }
    return result;
  }

  /**
   * Formats the expression data in the map of couples in an interface EffectivityCfgData
   * 
   * @param domain 
   * 
   * @return EffectivityCfgData
   */
  private EffectivityCfgData getBinaries(DomainToProcess domain) {
    // Returns null when the instance has no effectivity or when no couple yields data for the
    // domain. Every couple's data goes into one inner list, so the outer list always has exactly
    // one element. For example, two couples with data give [[d1, d2]]. The impacting criteria
    // string "A,B" is split into [A, B].
    EffectivityCfgData effectivityCfgData = null;
    if (this.hasEffectivity) {
      List<List<IConfigEngineEffectivityServices.ExpressionData>> coupleToModelToExpressionData = new ArrayList<List<IConfigEngineEffectivityServices.ExpressionData>>();
      List<IConfigEngineEffectivityServices.ExpressionData> expressionDatasWithProductToEvolutionCriteria = new ArrayList<IConfigEngineEffectivityServices.ExpressionData>();
      
      // Looping on the different couples
      for (Entry<String, ConfigUnifiedEffectivitiesCoupleData> entry : this.mapOfCouples.entrySet()) {
        ConfigUnifiedEffectivitiesCoupleData couple = entry.getValue();
        if (couple!=null) {
          // Store the ordered criteria
          IConfigEngineEffectivityServices.ExpressionData expressionData = couple.getBinaries(domain);
          if (expressionData!=null) {
            expressionDatasWithProductToEvolutionCriteria.add(expressionData);
          }
        }
      }
      // If at least one expression is computed, add it to the list and instanciate the object to be returned
      if (expressionDatasWithProductToEvolutionCriteria.size()>0) {
        coupleToModelToExpressionData.add(expressionDatasWithProductToEvolutionCriteria);
        effectivityCfgData = new EffectivityCfgData(
            this.effCompiledForm,
            ConfigUtil.split(this.effImpactingCrits,","),
            coupleToModelToExpressionData);
      }
    }
    return effectivityCfgData;
  }

  /**
   * Checks if the effectivity block makes sense<br>
   * Only checked when both domains are loaded; if there is no couple data, the instance is considered as valid.
   * 
   * @return true if the effectivity makes sense and can be processed
   */
  public boolean isValid() {
    // Validity is only checked when both domains are loaded, so with a single domain the result is
    // always true. Null couples are skipped. Once the result is false, the && stops calling
    // isValid on the remaining couples.
    boolean result = true;
    if (this.hasEffectivity) {
      if (this.loadedDomain==DomainToProcess.BothDomains) {
        for (Entry<String, ConfigUnifiedEffectivitiesCoupleData> entry : this.mapOfCouples.entrySet()) {
          ConfigUnifiedEffectivitiesCoupleData coupleData = entry.getValue();
          if (coupleData!=null)
            result = result && coupleData.isValid();
        }
      }
    }
    return result;
  }

  /**
   * True only when the impacting criteria string is neither null nor empty.
   */
  public boolean isControlledByCA() {
    boolean result = false;
    if (ConfigUtil.isNotNullAndNotEmpty(effImpactingCrits))
      result = true;
    return result;
  }
  
  /**
   * Returns null when there are no impacting criteria. Otherwise it returns a map keyed by each
   * comma-separated criterion. A criterion already in mapOfLoadedChanges is reused as is. Any
   * other criterion is fetched and added both to the result and to mapOfLoadedChanges, so that map
   * must be non-null and is changed by this call.
   */
  public Map<String,IConfigOperand> retrieveChanges(Context context, Map<String, IConfigOperand> mapOfLoadedChanges) throws Exception {
    TraceIn("ConfigExpressionModeler", "retrieveChanges");
    Map<String,IConfigOperand> result = null;
    // If there are impacting change actions
    if (this.effImpactingCrits!=null && !this.effImpactingCrits.isEmpty()) {
      // Get the change action factory
      Class<?> changeActionFactoryClass  = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory");
      Method   changeActionFactoryMethod = changeActionFactoryClass.getDeclaredMethod("CreateChangeActionFactory");
      // Passing null to invoke means a static method is called. getDeclaredMethod only finds
      // methods declared on that exact class, not inherited ones.
      Object   changeActionFactoryObject = changeActionFactoryMethod.invoke(null);
      
      Class<?> changeActionIfaceClass = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");
      Method   changeActionIfaceMethod = null;

      // Retrieve the change actions not loaded yet from the database
      result = new HashMap<String, IConfigOperand>();
      for (String criterion : ConfigUtil.split(this.effImpactingCrits,",")) {
        ConfigTrace.Trace("ConfigExpressionModeler", "retrieving ChangeActionPID : " + criterion);
        IConfigOperand changeAction = mapOfLoadedChanges.get(criterion);
        if (changeAction==null) {
          try {
            // The lookup is inside the try, so a missing method is traced like an inaccessible
            // change rather than propagated.
            changeActionIfaceMethod = changeActionIfaceClass.getDeclaredMethod("retrieveChangeActionFromDatabase", Context.class, String.class);
            Object changeActionObject = changeActionIfaceMethod.invoke(changeActionFactoryObject, context, criterion);
            if (changeActionObject!=null) {
              // A ClassCastException from this cast is caught below and traced like a missing
              // change.
              changeAction = (IConfigOperand) changeActionObject;
              result.put(criterion, changeAction);
              mapOfLoadedChanges.put(criterion, changeAction);
            } else {
                // A null lookup result is still recorded under the criterion but never cached, so
                // it is fetched again on the next call.
                result.put(criterion, null);
            }
          } catch (Exception e) {
            // On any failure the criterion is left out of both the result and the shared cache, so
            // a later call tries it again. Callers can tell the cases apart: a missing key means
            // the lookup failed, while a key mapped to null means the lookup returned nothing.
            ConfigTrace.Trace("ConfigExpressionModeler", "The change " + criterion + " does not exist or the current user cannot have access to it");
          }
        } else {
          result.put(criterion, changeAction);
        }
      }
    }
    TraceOut("ConfigExpressionModeler");
    return result;
  }
  
  
  /**
   * Updates the effectivity flag
   * @param hasEffectivity
   */
  public void setEffectivity(boolean hasEffectivity) {
    this.hasEffectivity = hasEffectivity;
  }
  
  /**
   * Updates the effectivity interface flag 
   * @param hasEffectivityIfaceInDB
   */
  public void setEffItfInDB(boolean hasEffectivityIfaceInDB) {
    this.hasEffItfInDB = hasEffectivityIfaceInDB;
  }

  /**
   * Updates the compiled form attribute
   * @param compiledForm
   */
  public void setCompiledForm(String compiledForm) {
    this.effCompiledForm = compiledForm;
  }

  /**
   * Updates the impacting criteria attribute
   * @param impactingCriteria
   */
  public void setImpactingCriteria(String impactingCriteria) {
    this.effImpactingCrits = impactingCriteria;
  }

  /**
   * Updates the family ID attribute
   * @param familyID
   */
  public void setFamilyID(String familyID) {
    this.effFamilyID = familyID;
  }

  /**
   * Updates the derived from attribute
   * @param derivedFrom
   */
  public void setDerivedFrom(String derivedFrom) {
    this.effDerivedFrom = derivedFrom;
  }

  /**
   * Adds a couple effectivity data to the list of couple effectivity data
   * 
   * @param couplePID
   * @param coupleEffectivityData
   */
  public void addCouple(String couplePID, ConfigUnifiedEffectivitiesCoupleData coupleEffectivityData) {
    // An existing entry under the same couple PID is replaced. The relation mapping is not touched
    // here.
    this.mapOfCouples.put(couplePID, coupleEffectivityData);
  }


  /**
   * Returns the list of relationship PID that are related to the couples
   * @return
   */
  public Set<String> getCouplePIDs() {
    // Returns the relation PIDs, the map values, not the couple keys. Null and empty values are
    // skipped, and couples sharing one relation give a single entry. A new set is built on each
    // call.
    Set<String> relPIDs = new HashSet<String>();
    for(String couplePID : this.mapOfCoupleToRelPID.keySet()) {
      String relPID = this.mapOfCoupleToRelPID.get(couplePID);
      if (relPID!=null && !relPID.isEmpty())
        relPIDs.add(relPID);
    }
    return relPIDs;
  }
  
  /**
   * Adds the mapping of the couple to RelPID
   * 
   * @param couplePID
   * @param relPID
   */
  public void addCoupleToRelPID(String couplePID, String relPID) {
    this.mapOfCoupleToRelPID.put(couplePID, relPID);
  }

  /**
   * Returns the relation pid associated to the couple pid
   * 
   * @param couplePID
   * @return relation pid
   */
  public String getRelPID(String couplePID) {
    return this.mapOfCoupleToRelPID.get(couplePID);
  }
  
  /**
   * Returns the couple associated to the couple pid
   * 
   * @param couplePID
   * @return couple data or null
   */
  public ConfigUnifiedEffectivitiesCoupleData getCouple(String couplePID) {
    return this.mapOfCouples.get(couplePID);
  }

  /**
   * Removes the effectivity from the attributes<br>
   * removes the couple data<br>
   * resets the attributes<br>
   * Note that this does not remove the relations themselves
   */
  public void unsetEffectivity() {
    // Does nothing when hasEffectivity is already false, even if couples are present. The static
    // mapping flag, the processing and corruption state, and the instance identity are kept.
    if (this.hasEffectivity) {
      this.hasEffectivity    = false;
          
      this.hasEffItfInDB     = false;
      
      this.effCompiledForm   = null;
      this.effImpactingCrits = null;
      this.effFamilyID       = null;
      this.effDerivedFrom    = null;
      
      this.loadedDomain = null;
      
      this.mapOfCouples.clear();
      this.mapOfCoupleToRelPID.clear();
    }
  }
  
  /**
   * Sets whether the instance is to be processed<br>
   * The default value when the object is created is true
   * 
   * @param value
   */
  public void setToBeProcessed(boolean value) {
    this.toBeProcessed = value;
  }

  /**
   * Gets whether the instance is to be processed<br>
   * The default value when the object is created is true
   */
  public boolean isToBeProcessed() {
    return this.toBeProcessed;
  }

  /**
   * Marks the instance as corrupted and not to be processed<br>
   * The default value when the object is created is false
   * 
   * @param message
   */
  public void setCorrupted(String message) {
    // Also forces toBeProcessed to false. A later setToBeProcessed(true) turns processing back on
    // while isCorrupted stays true.
    this.isCorrupted       = true;
    this.toBeProcessed     = false;
    this.corruptionMessage = message;
  }

  /**
   * Gets whether the instance is corrupted<br>
   * The default value when the object is created is false
   * 
   */
  public boolean isCorrupted() {
    return this.isCorrupted;
  }

  /**
   * Gets the reason why the instance is corrupted<br>
   * null if not corrupted
   * 
   */
  public String getCorruptionMessage() {
    return this.corruptionMessage;
  }

  /**
   * Get whether the instance is a IRPC
   * 
   * @return
   */
  public boolean isIRPC() {
    return this.isIRPC;
  }

  /**
   * The static mapping interface is reported whether or not there is an effectivity. The summary
   * built in str is traced last, after the per-couple output.
   */
  public void display() {
    Trace("ConfigExpressionModeler", "Instance " + this.instancePID + " (" + this.instanceType + ") " + this.instanceName + "  parent reference : " + this.parentReferencePID + "  is IRPC : " + this.isIRPC + "   to be processed : " + this.toBeProcessed );
    if (isCorrupted) {
      Trace("ConfigExpressionModeler", "   **************** corrupted instance ****************   " + corruptionMessage);
    }
    
    String str = "";
    if (this.hasEffectivity) {
      if (this.effImpactingCrits != null)
        Trace("ConfigExpressionModeler", "       Impacting ChangeActions : " + this.effImpactingCrits);
      str += " with effectivity "
             + " compiled form : " + this.effCompiledForm;
      str += "\n"
             + " loaded domains : " + this.loadedDomain;
      
      for (String relPID : this.mapOfCouples.keySet()) {
        this.mapOfCouples.get(relPID).display();
      }
      
      if (this.effFamilyID != null && this.effDerivedFrom != null) {
        Trace("ConfigExpressionModeler", "       Family ID : " + this.effFamilyID + "   Derived from : " + this.effDerivedFrom );
      }

      // Add the information related to the existence of the interface "UnifiedEffectivityInfo"
      if (this.hasEffItfInDB) {
        Trace("ConfigExpressionModeler", "       the interface UnifiedEffectivityInfo is set on the database instance");
      } else {
        Trace("ConfigExpressionModeler", "       the interface UnifiedEffectivityInfo is not set on the database instance");
      }
    } else {
      str += " without effectivity"
          ;
    }
    // Add the information related to the existence of the interface "ConfigStaticMapping"
    if (this.hasSMItfInDB) {
      Trace("ConfigExpressionModeler", "       the interface ConfigStaticMapping is set on the database instance");
    } else {
      Trace("ConfigExpressionModeler", "       the interface ConfigStaticMapping is not set on the database instance");
    }
    Trace("ConfigExpressionModeler", "   " + str);
  }

  public String displayIdentifier() {
    return "Instance " + this.instancePID + " (" + this.instanceType + ") " + this.instanceName + " (parent reference : " + this.parentReferencePID + ")";
  }

  /**
   * Couples are deep-copied through their own copyData, and null couple entries are dropped.
   * Mapping entries with a null or empty relation PID are dropped too. The navigator connection is
   * shared with the copy, not duplicated. needsPersistence is not carried over, so it starts false
   * on the copy.
   */
  public ConfigUnifiedEffectivitiesInstanceData copyData() {
    // Construct the return object
    ConfigUnifiedEffectivitiesInstanceData copy = new ConfigUnifiedEffectivitiesInstanceData(
        this.instancePID,
        this.instanceLID,
        this.instanceType,
        this.isIRPC,
        this.instanceName,
        this.hasEffectivity,
        this.hasEffItfInDB,
        this.effCompiledForm,
        this.effImpactingCrits,
        this.effFamilyID,
        this.effDerivedFrom,
        this.hasSMItfInDB,
        this.parentReferencePID,
        this.childReferencePID,
        this.instNavBus,
        this.loadedDomain
        );
    
    // Copy the flag to be processed and the corrupted flag
    copy.toBeProcessed = this.toBeProcessed;
    copy.isCorrupted   = this.isCorrupted;
    // Copy the corruption message
    copy.corruptionMessage = this.corruptionMessage;

    // Copy all the couples
    for(Entry<String, ConfigUnifiedEffectivitiesCoupleData> entry : this.mapOfCouples.entrySet()) {
      String key = entry.getKey();
      ConfigUnifiedEffectivitiesCoupleData value = entry.getValue(); 
      if (value!=null) {
        copy.addCouple(key, value.copyData());
      }
    }

    // Copy the mapping
    for(Entry<String, String> entry : this.mapOfCoupleToRelPID.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue(); 
      if (ConfigUtil.isNotNullAndNotEmpty(value)) {
        copy.mapOfCoupleToRelPID.put(key, value);
      }
    }

    return copy;
  }
  
  /**
   * Pastes the effectivity block from another instance<br>
   * When the external instance has no couple, the current couple data are erased<br>
   * When <b>this</b> is empty (no couple), the external couple data are copied without their relation PID<br>
   * When <b>this</b> has a couple data entry already, it is replaced by the external instance couple data<br>
   * <i>Note :</i> Multiple couple situations are not supported
   * 
   * @param instanceData
   * @throws Exception 
   */
  public void pasteEffectivity(ConfigUnifiedEffectivitiesInstanceData instanceData) throws Exception {

    // These fields are overwritten before the couple count is examined. This also happens in the
    // unsupported multi-couple case, where the couples themselves are left untouched. Family ID,
    // derived-from and the static mapping flag are never copied.
    this.hasEffectivity       = instanceData.hasEffectivity;
    this.effCompiledForm      = instanceData.effCompiledForm;
    this.effImpactingCrits    = instanceData.effImpactingCrits;
    this.loadedDomain         = instanceData.loadedDomain;
    
    // The branches only handle couple counts of 0 or 1 on each side. Any count above 1 on either
    // side falls through to the final trace.
    if (this.mapOfCouples.size()==0 && instanceData.mapOfCouples.size()==0) {
      Trace("ConfigExpressionModeler","No effectivity on either instance, nothing to do");
    }
    else if (this.mapOfCouples.size()==1 && instanceData.mapOfCouples.size()==0){
      // The current block is erased: both the couples and their relation mapping are cleared.
      Trace("ConfigExpressionModeler","The external instance does not have effectivity, it will erase the current effectivity");
      // we erase the current effectivity block
      this.mapOfCouples.clear();
      this.mapOfCoupleToRelPID.clear();
    }
    else if (this.mapOfCouples.size()==0 && instanceData.mapOfCouples.size()==1){
      Trace("ConfigExpressionModeler","The external instance gives its effectivity to the current effectivity");
      // The pasted couples carry no relation PID, and the couple-to-relation mapping stays empty.
      this.hasEffItfInDB       = false;
      for(Entry<String, ConfigUnifiedEffectivitiesCoupleData> couple : instanceData.mapOfCouples.entrySet()) {
        String couplePID = couple.getKey();
        ConfigUnifiedEffectivitiesCoupleData coupleData = couple.getValue();
        if (coupleData!=null) {
          // Pastes the whole couple data, replacing the effectivity without the relation PID
          this.mapOfCouples.put(couplePID, coupleData.copyDataWithoutRelPID());
        }
      }
    }
    // Multiple couple situation is not supported
    else if (this.mapOfCouples.size()==1 && instanceData.mapOfCouples.size()==1){
      Trace("ConfigExpressionModeler","The external instance overwrites its effectivity on the current effectivity");
      // This flag is set before the relation PID is checked. If the current couple has no relation
      // PID, the couples stay unchanged but the flag is still true.
      this.hasEffItfInDB       = true;
      String couplePID = null;
      String currentCoupleKey = null;
      // Get the relation PID of the current couple data if any
      for(Entry<String, ConfigUnifiedEffectivitiesCoupleData> couple : this.mapOfCouples.entrySet()) {
        currentCoupleKey = couple.getKey();
        ConfigUnifiedEffectivitiesCoupleData coupleData = couple.getValue();
        if (coupleData!=null) {
          couplePID = coupleData.getRelPID();
        }
      }
      // Check that the relation PID is not null and has a value
      if (ConfigUtil.isNotNullAndNotEmpty(couplePID)) {
        for(Entry<String, ConfigUnifiedEffectivitiesCoupleData> couple : instanceData.mapOfCouples.entrySet()) {
          String coupleDataCouplePID = couple.getKey();
          ConfigUnifiedEffectivitiesCoupleData coupleData = couple.getValue();
          if (coupleData!=null) {
            // Pastes the whole couple data, replacing the effectivity and keeping the current relation PID
            if (currentCoupleKey!=null && !currentCoupleKey.equals(coupleDataCouplePID))
              this.mapOfCouples.remove(currentCoupleKey);
            this.mapOfCouples.put(coupleDataCouplePID, coupleData.copyDataWithRelPID(couplePID));
          }
        }
      }
      
    } else {
      Trace("ConfigExpressionModeler","multiple couples - case not supported yet");
    }    
  }

  /*
   * Get the effectivity information from the interface EffectivityCfgData object
   */
  public void pasteEffectivity(EffectivityCfgData externalEffectivity) throws Exception {
    // These fields are set before the DTO is checked, so a thrown exception still leaves the
    // compiled form, the impacting criteria and the effectivity flag changed. The criteria list is
    // joined with commas, so [A, B] becomes "A,B", the reverse of the split in getBinaries.
    this.hasEffectivity   = true;
    this.effCompiledForm   = externalEffectivity.exprCompiledForm;
    this.effImpactingCrits = ConfigUtil.joinList(externalEffectivity.listOfOrderedImpactingCriteria, ",");
    // The DTO must have exactly one couple effectivity
    if (externalEffectivity.coupleToModelToExpressionData.size()==1) {
      List<IConfigEngineEffectivityServices.ExpressionData> expressionDatas = externalEffectivity.coupleToModelToExpressionData.get(0);
      if (expressionDatas==null) {
        throw new Exception("ConfigUnifiedEffectivitiesInstanceData.pasteEffectivity wrong number of couples (2)");
      } else if (expressionDatas.size()!=1) {
        throw new Exception("ConfigUnifiedEffectivitiesInstanceData.pasteEffectivity wrong number of couples (3)");
      } else {
        IConfigEngineEffectivityServices.ExpressionData expressionData = expressionDatas.get(0);
        if (expressionData==null) {
          throw new Exception("ConfigUnifiedEffectivitiesInstanceData.pasteEffectivity wrong number of couples (4)");
        } else {
          // No couple data yet, we have to create a couple data object without the relation PID
          if (this.mapOfCouples.size()==0) {
            this.hasEffItfInDB    = false;
            Trace("ConfigExpressionModeler","No effectivity on this instance yet");
            // The new couple gets no relation PID and is keyed by coupleID. The couple-to-relation
            // mapping is not filled in here.
            ConfigUnifiedEffectivitiesCoupleData coupleData = new ConfigUnifiedEffectivitiesCoupleData(
                null,  // note here the relation PID is set to null!!
                expressionData.modelPID, 
                expressionData.xRevisionFamilyPID,
                expressionData.coupleID,
                expressionData.evolutionExpressionBinary, 
                expressionData.variantExpressionBinary,
                ConfigUtil.joinList(expressionData.evolution_listOfOrderedCriteriaUUID,",") ,
                ConfigUtil.joinList(expressionData.variant_listOfOrderedCriteriaUUID,",") 
                );
            this.mapOfCouples.put(expressionData.coupleID,coupleData);
          } else if (mapOfCouples.size()==1) {
            // The single existing couple is updated in place and keeps its key. With two or more
            // couples neither branch runs, and only the scalar fields above change.
            this.hasEffItfInDB    = true;
            Trace("ConfigExpressionModeler","The current effectivity is replaced");
            ConfigUnifiedEffectivitiesCoupleData coupleData = null;
            for(Entry<String, ConfigUnifiedEffectivitiesCoupleData> couple : this.mapOfCouples.entrySet()) {
              coupleData = couple.getValue();
            }
            if (coupleData!=null) {
              // Update the couple data with the expression data
              coupleData.replaceData(expressionData);
            }
          }
        }
      }
    } else {
      throw new Exception("ConfigUnifiedEffectivitiesInstanceData.pasteEffectivity wrong number of couples (1)");
    }

  }

  /**
   * @return the instancePID
   */
  public String getInstancePID() {
    return instancePID;
  }

  /**
   * @return the instanceLID
   */
  public String getInstanceLID() {
    return instanceLID;
  }

  /**
   * @return the effCompiledForm
   */
  public String getEffCompiledForm() {
    return this.effCompiledForm;
  }

  /**
   * @return the effImpactingCrits
   */
  public String getEffImpactingCrits() {
    return effImpactingCrits;
  }

  /**
   * @return the effFamilyID
   */
  public String getEffFamilyID() {
    return effFamilyID;
  }

  /**
   * @return the effDerivedFrom
   */
  public String getEffDerivedFrom() {
    return effDerivedFrom;
  }

  /**
   * @return the mapOfCouples
   */
  public Map<String, ConfigUnifiedEffectivitiesCoupleData> getMapOfCouples() {
    // Returns the live map, so changes made by the caller affect this instance directly.
    return mapOfCouples;
  }
}
