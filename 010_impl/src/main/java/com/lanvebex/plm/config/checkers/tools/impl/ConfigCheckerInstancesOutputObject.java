/*
 * Holds what the instances checking tool gathered for one instance: the instance itself, the
 * reference it instantiates, its parent reference, the models, graphs and change actions tied to
 * it, its effectivity expressions and its report messages. Callers fill the public fields directly
 * and then ask for a text block through getTXTOutput or a JSON object through getJsonOutput. The
 * text and JSON renderings read partly different lists, so a caller must fill both kinds of list
 * to get the same content in both outputs. The copy constructor gives the copy its own lists
 * holding the same element references as the source.
 */
package com.lanvebex.plm.config.checkers.tools.impl;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerDefaultElement;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerModelElement;
import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * This class object manages the details of an instance of the ConfigCheckerInstances tool.
 *
 */
public class ConfigCheckerInstancesOutputObject
    implements IConfigCheckerOutputData {
  
  /**
   * Neither flag is read by any output method here; the copy constructor carries them over.
   */
  public boolean        isIRPC             = true;
  public boolean        isUnified          = false;
  
  /**
   * Instance fields feed the "Instance" text line and the INSTANCE JSON object; instReservedBy is
   * written only when it is non-null.
   */
  public String         instPID            = null;
  public String         instType           = null;
  public String         instExternalID     = null;
  public String         instOwner          = null;
  public String         instOrg            = null;
  public String         instProject        = null;
  public String         instReservedBy     = null;
  
  /**
   * Fields of the instantiated reference feed the "Instance of" text line and the INSTANCE_OF JSON
   * object; toRefReservedBy is optional, as on the instance.
   */
  public String         toRefPID           = null;
  public String         toRefType          = null;
  public String         toRefName          = null;
  public String         toRefRevision      = null;
  public String         toRefOwner         = null;
  public String         toRefStatus        = null;
  public String         toRefOrg           = null;
  public String         toRefProject       = null;
  public String         toRefReservedBy    = null;
  
  /**
   * Parent reference fields feed the "Parent reference" text line and the PARENT_REFERENCE JSON
   * object. In JSON, that object also carries the models, change actions, expressions and
   * messages.
   */
  public String         fromRefPID         = null;
  public String         fromRefType        = null;
  public String         fromRefName        = null;
  public String         fromRefRevision    = null;
  public String         fromRefOwner       = null;
  public String         fromRefStatus      = null;
  public String         fromRefOrg         = null;
  public String         fromRefProject     = null;
  public String         fromRefReservedBy  = null;

  /**
   * Used only in the text output, where it is printed below the model list and again below the
   * xRevision graph list when both lists are non-empty.
   */
  public String         fromRefCriteria    = null;
  
  /**
   * The three string lists are read only by getTXTOutput, while listOfModelsExplicit is read only
   * by getJsonOutput.
   */
  public List<String> listOfModels                      = new ArrayList<>();
  public List<String> listOfxRevGraphs                  = new ArrayList<>();
  public List<String> listOfScopedModels                = new ArrayList<>();
  public List<ConfigCheckerModelElement> listOfModelsExplicit = new ArrayList<>();
  
  public List<String> listOfChangeActions              = new ArrayList<>();           // strings used in the text output
  public List<ConfigCheckerDefaultElement> listOfChangeActionsExplicit = new ArrayList<>();   // explicit Object to be used with Json format
  
  

  /**
   * Each expression and criteria string is written only when it is non-null. isEngActivation
   * appears in the text only when true, but is always written in JSON.
   */
  public String         variantExpr         = null;
  public String         evolCurExpr         = null;
  public String         evolProExpr         = null;
  public boolean        isEngActivation     = false;
  public String         usedCriteria        = null;
  public String         frozenCriteria      = null;
  public String         staticMapping       = null;
  
  /**
   * Defaults to OK and is what getStatus returns. listOfStatus is copied by the copy constructor
   * but read by neither output method.
   */
  public CfgObjectStatus    status              = CfgObjectStatus.CFG_STATUS_OK;
  public List<CfgObjectStatus> listOfStatus = new ArrayList<CfgObjectStatus>();
  /**
   * Null entries are skipped in the text output.
   */
  public List<String>       listOfMessages          = new ArrayList<String>();
  
  
  
  /**
   * default constructor.
   * 
   *
   */
  public ConfigCheckerInstancesOutputObject() {

    return;
  }
  
  /**
   * Copy constructor.
   * 
   *
   */
  @SuppressWarnings("unused")
  public ConfigCheckerInstancesOutputObject( ConfigCheckerInstancesOutputObject obj ) {
    
    // obj must be non-null. String and boolean fields are copied by value or reference, so both
    // objects then point to the same strings.
    this.isIRPC             = obj.isIRPC;
    this.isUnified          = obj.isUnified;
    this.instPID            = obj.instPID;
    this.instType           = obj.instType;
    this.instExternalID     = obj.instExternalID;
    this.instOwner          = obj.instOwner;
    this.instOrg            = obj.instOrg;
    this.instProject        = obj.instProject;
    this.instReservedBy     = obj.instReservedBy;
    
    this.toRefPID          = obj.toRefPID;
    this.toRefType          = obj.toRefType;
    this.toRefName          = obj.toRefName;
    this.toRefRevision      = obj.toRefRevision;
    this.toRefOwner         = obj.toRefOwner;
    this.toRefStatus        = obj.toRefStatus;
    this.toRefOrg           = obj.toRefOrg;
    this.toRefProject       = obj.toRefProject;
    this.toRefReservedBy    = obj.toRefReservedBy;
    
    this.fromRefPID         = obj.fromRefPID;
    this.fromRefType        = obj.fromRefType;
    this.fromRefName        = obj.fromRefName;
    this.fromRefRevision    = obj.fromRefRevision;
    this.fromRefCriteria    = obj.fromRefCriteria;
    this.fromRefOwner       = obj.fromRefOwner;
    this.fromRefStatus      = obj.fromRefStatus;
    this.fromRefOrg         = obj.fromRefOrg;
    this.fromRefProject     = obj.fromRefProject;
    this.fromRefReservedBy  = obj.fromRefReservedBy;
    
    // Each list is refilled element by element into this object's own fresh list, so adding to or
    // removing from the copy's lists leaves obj's lists unchanged, though the elements themselves
    // are shared.
    for(int i=0;i<obj.listOfModels.size();i++) {
      this.listOfModels.add(obj.listOfModels.get(i));
    }
    for(int i=0;i<obj.listOfxRevGraphs.size();i++) {
      this.listOfxRevGraphs.add(obj.listOfxRevGraphs.get(i));
    }
    for(int i=0;i<obj.listOfScopedModels.size();i++) {
      this.listOfScopedModels.add(obj.listOfScopedModels.get(i));
    }
    for(int i=0;i<obj.listOfModelsExplicit.size();i++) {
      this.listOfModelsExplicit.add(obj.listOfModelsExplicit.get(i));
    }
    
    this.status = obj.status;
    
    for(int i=0;i<obj.listOfChangeActions.size();i++) {
      this.listOfChangeActions.add(obj.listOfChangeActions.get(i));
    }
    for(int i=0;i<obj.listOfChangeActionsExplicit.size();i++) {
      this.listOfChangeActionsExplicit.add(obj.listOfChangeActionsExplicit.get(i));
    }
       
    this.variantExpr = obj.variantExpr;
    this.evolCurExpr = obj.evolCurExpr;
    this.evolProExpr = obj.evolProExpr;
    this.isEngActivation = obj.isEngActivation;
    this.usedCriteria = obj.usedCriteria;
    this.frozenCriteria = obj.frozenCriteria;
    this.staticMapping = obj.staticMapping;
    
    for(int i=0;i<obj.listOfStatus.size();i++) {
      this.listOfStatus.add(obj.listOfStatus.get(i));
    }
    for(int i=0;i<obj.listOfMessages.size();i++) {
      this.listOfMessages.add(obj.listOfMessages.get(i));
    }
    
    return;
  }

  
  
  
  /**
   * getStatus.
   * @return the status of the object
   * 
   */
  @Override
  public CfgObjectStatus getStatus() {
    
    return status;
  }
  
  /**
   * getCSVColumnsTitle.
   * 
   * @return the CSV column title labels 
   * 
   */
  public String getCSVColumnsTitle() {
    
    // An empty string, so this object adds no CSV column titles.
    return "";
  }

  
  /**
   * getCSVOutput.
   * 
   * @return a string containing all the CSV column values for that object 
   * 
   */
  public String getCSVOutput() {
    
    // An empty string, so this object adds no CSV values.
    return "";
  }


  /**
   * getTXTOutput.
   * 
   * @return a string with output information on the instance
   * 
   */
  @Override
  public String getTXTOutput() {
    
    // Reused as the size of each list in turn, so every list section is skipped entirely when its
    // list is empty.
    int max;
    
    // Built by string concatenation, so a null field prints as the text "null". For example,
    // instType "T", instExternalID "X1", owner "u", org "o", project "p" and PID "id" give
    // "Instance         : T X1 [u,o,p] (id)".
    String header = "Instance         : " + instType + " " + instExternalID + " [" + instOwner + "," 
                    + instOrg + "," + instProject + "] ";
    if(instReservedBy!=null) {
      header = header + "[reserved by : " + instReservedBy + "] ";
    }
    header = header + "(" + instPID + ")" + "\n";
   
    header = header + "Instance of      : " + toRefType + " " + toRefName + " " + toRefRevision + " [" + toRefOwner + "," 
             + toRefOrg + "," + toRefProject + "] ";
    if(toRefReservedBy!=null) {
      header = header + "[reserved by : " + toRefReservedBy + "] ";
    }
    // On the two reference lines, the status goes just before the parenthesised PID. The parent
    // line has no trailing newline, since every later section starts with its own "\n".
    header = header + toRefStatus + " (" + toRefPID + ")" + "\n";

    header = header + "Parent reference : " + fromRefType + " " + fromRefName + " " + fromRefRevision + " [" + fromRefOwner + "," 
             + fromRefOrg + "," + fromRefProject + "] ";
    if(fromRefReservedBy!=null) {
      header = header + "[reserved by : " + fromRefReservedBy + "] ";
    }
    header = header + fromRefStatus + " (" + fromRefPID + ")";
    
    max = listOfModels.size();
    if(max>0) {
      // The plural and the separator depend on the count. One model "M1" gives "1 Model attached
      // on the parent reference : M1", while two give "2 Models ... : M1; M2;" with a semicolon
      // after each item, including the last.
      header = header + "\n    " + max + " Model" + (max==1 ? "" : "s") + " attached on the parent reference :";
      for(int i=0;i<max;i++) {
        header = header + " " + listOfModels.get(i) + (max==1 ? "" : ";");
      }
      header = header + "\n    " + fromRefCriteria;
    }
    
    max = listOfxRevGraphs.size();
    if(max>0) {
      // Same layout as the model list, and also followed by fromRefCriteria on its own indented
      // line.
      header = header + "\n    " + max + " xRevision graph" + (max==1 ? "" : "s") + " attached on the parent reference :";
      for(int i=0;i<max;i++) {
        header = header + " " + listOfxRevGraphs.get(i) + (max==1 ? "" : ";");
      }
      header = header + "\n    " + fromRefCriteria;
    }

    max = listOfScopedModels.size();
    if(max>0) {
      // Same counting and separator rule as the models, but with no criteria line after it.
      header = header + "\n    " + max + " Model" + (max==1 ? "" : "s") + " scoped to the graph of the parent reference :";
      for(int i=0;i<max;i++) {
        header = header + " " + listOfScopedModels.get(i) + (max==1 ? "" : ";");
      }
    }
    
    max = listOfChangeActions.size();
    if(max>0) {
      header = header + "\n    " + max + " Change Action" + (max==1 ? "" : "s") + " impacting the instance :";
      for(int i=0;i<max;i++) {
        // With several change actions, every item but the last is followed by a newline and a
        // 12-space indent, so they stack in a column. For example, CA1 and CA2 give " CA1", then a
        // new line, then the indent followed by " CA2". A single action gets no separator.
        header = header + " " + listOfChangeActions.get(i) + (max==1 ? "" : (i!=max-1 ? "\n            " : ""));
      }
    }
    
    // Effectivity and criteria lines use a deeper 10-space indent, placing them under the change
    // action block.
    if(variantExpr != null) {
      header = header + "\n          Variant expression             : " + variantExpr;
    }
    if(evolCurExpr != null) {
      header = header + "\n          Current evolution expression   : " + evolCurExpr;
    }
    if(evolProExpr != null) {
      header = header + "\n          Projected evolution expression : " + evolProExpr;
    }
    if(isEngActivation) {
      header = header + "\n          Engineering Activation effectivity";
    }
    
    if(usedCriteria != null) {
      header = header + "\n          used criteria   : " + usedCriteria;
    }
    if(frozenCriteria != null) {
      header = header + "\n          frozen criteria : " + frozenCriteria;
    }
    if(staticMapping != null) {
      header = header + "\n          static mapping  : " + staticMapping;
    }
    // Output of Report Messages
    max = listOfMessages.size();
    // Messages come last, each on its own line with a 5-space indent.
    if(max>0) {
      String msg;
      for(int j=0;j<listOfMessages.size();j++) {
        msg = listOfMessages.get(j);
        if(msg!=null) {
          header = header + "\n"+ "     " + msg;
        }
      }
    }

    return header;
  }
  
  /**
   * getJsonOutput.
   * 
   * @return a json object built from all the instance properties 
   * 
   */
  public JsonObject getJsonOutput() {
    
    // The result has three nested objects, keyed by INSTANCE, INSTANCE_OF and PARENT_REFERENCE.
    // Values added without a null check must be non-null, because JsonObjectBuilder.add throws
    // NullPointerException for a null String value.
    JsonObjectBuilder objBuilder        = Json.createObjectBuilder();
    JsonObjectBuilder localBuilder      = Json.createObjectBuilder();
    
    // Instance data
    localBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(),           instType );
    localBuilder.add(ConfigCheckerOutpuEnum.EXTERNAL_ID.getName(),    instExternalID );
    localBuilder.add(ConfigCheckerOutpuEnum.OWNER.getName(),          instOwner);
    localBuilder.add(ConfigCheckerOutpuEnum.ORG.getName(),            instOrg);
    localBuilder.add(ConfigCheckerOutpuEnum.PROJECT.getName(),        instProject);
    if (instReservedBy != null) {
      localBuilder.add(ConfigCheckerOutpuEnum.RESERVED_BY.getName(),    instReservedBy);
    }
    localBuilder.add(ConfigCheckerOutpuEnum.PID.getName(),            instPID);
    // Adding the builder to objBuilder stores the object built from it under INSTANCE.
    objBuilder.add(ConfigCheckerOutpuEnum.INSTANCE.getName(),         localBuilder);

    
    // Instance Of data
    localBuilder = Json.createObjectBuilder();
    // localBuilder was reassigned to a fresh builder just above, so the instance-of keys do not
    // mix with the instance keys added before.
    localBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(),           toRefType );
    localBuilder.add(ConfigCheckerOutpuEnum.NAME.getName(),           toRefName );
    localBuilder.add(ConfigCheckerOutpuEnum.REVISION.getName(),       toRefRevision);
    localBuilder.add(ConfigCheckerOutpuEnum.OWNER.getName(),          toRefOwner);
    localBuilder.add(ConfigCheckerOutpuEnum.ORG.getName(),            toRefOrg);
    localBuilder.add(ConfigCheckerOutpuEnum.PROJECT.getName(),        toRefProject);
    localBuilder.add(ConfigCheckerOutpuEnum.STATUS.getName(),         toRefStatus);
    if (toRefReservedBy != null) {
      localBuilder.add(ConfigCheckerOutpuEnum.RESERVED_BY.getName(),    toRefReservedBy);
    }
    localBuilder.add(ConfigCheckerOutpuEnum.PID.getName(),            toRefPID);
    objBuilder.add(ConfigCheckerOutpuEnum.INSTANCE_OF.getName(),      localBuilder);

    
    // parent reference data
    JsonObjectBuilder fromBuilder       = Json.createObjectBuilder();
    // A separate builder is used because the parent reference object also receives the model,
    // change action, expression and message entries below.
    fromBuilder.add(ConfigCheckerOutpuEnum.TYPE.getName(),            fromRefType );
    fromBuilder.add(ConfigCheckerOutpuEnum.NAME.getName(),            fromRefName );
    fromBuilder.add(ConfigCheckerOutpuEnum.REVISION.getName(),        fromRefRevision);
    fromBuilder.add(ConfigCheckerOutpuEnum.OWNER.getName(),           fromRefOwner);
    fromBuilder.add(ConfigCheckerOutpuEnum.ORG.getName(),             fromRefOrg);
    fromBuilder.add(ConfigCheckerOutpuEnum.PROJECT.getName(),         fromRefProject);
    fromBuilder.add(ConfigCheckerOutpuEnum.STATUS.getName(),          fromRefStatus);
    if (fromRefReservedBy != null) {
      fromBuilder.add(ConfigCheckerOutpuEnum.RESERVED_BY.getName(),     fromRefReservedBy);
    }
    fromBuilder.add(ConfigCheckerOutpuEnum.PID.getName(),             fromRefPID);
    
    // Models
    int max;
    // Each model contributes its own displayJson value. The MODELS key is present only when
    // listOfModelsExplicit is non-empty.
    max = listOfModelsExplicit.size();
    if(max>0) {
      JsonArrayBuilder arrayBuilder     = Json.createArrayBuilder();
      for(int j=0;j<max;j++) {
       arrayBuilder.add(listOfModelsExplicit.get(j).displayJson());
      }
      fromBuilder.add(ConfigCheckerOutpuEnum.MODELS.getName(),        arrayBuilder);
    }
    
    // Change Actions
    max = listOfChangeActionsExplicit.size();
    // Built like MODELS, from listOfChangeActionsExplicit, with CHANGE_ACTIONS present only when
    // that list is non-empty.
    if(max>0) {
     JsonArrayBuilder arrayBuilder  = Json.createArrayBuilder();
     for(int j=0;j<max;j++) {
         arrayBuilder.add(listOfChangeActionsExplicit.get(j).displayJson());
     }
     fromBuilder.add(ConfigCheckerOutpuEnum.CHANGE_ACTIONS.getName(),        arrayBuilder);
    }
    // Each optional key is written only when its field is non-null, so readers must allow for
    // missing keys.
    if(variantExpr != null) {
      fromBuilder.add(ConfigCheckerOutpuEnum.VARIANT_EXPRESSION.getName(), variantExpr);
    }
    if(evolCurExpr != null) {
      fromBuilder.add(ConfigCheckerOutpuEnum.CURRENT_EVOLUTION_EXPRESSION.getName(), evolCurExpr);
    }
    if(evolProExpr != null) {
      fromBuilder.add(ConfigCheckerOutpuEnum.PROJECTED_EVOLUTION_EXPRESSION.getName(), evolProExpr);
    }
    if(usedCriteria != null) {
      fromBuilder.add(ConfigCheckerOutpuEnum.USED_CRITERIA.getName(), usedCriteria);
    }
    if(frozenCriteria != null) {
      fromBuilder.add(ConfigCheckerOutpuEnum.FROZEN_CRITERIA.getName(), frozenCriteria);
    }
    if(staticMapping != null) {
      fromBuilder.add(ConfigCheckerOutpuEnum.STATIC_MAPPING.getName(), staticMapping);
    }
    // Always written as a JSON boolean, unlike the text output, which mentions it only when it is
    // true.
    fromBuilder.add(ConfigCheckerOutpuEnum.IS_ENGINEERING_ACTIVATION.getName(),     isEngActivation);
    // The MESSAGES array is added only when at least one message exists.
    if(listOfMessages.size()>0) {
      JsonArrayBuilder arrayBuilder     = Json.createArrayBuilder();
      for(int j=0;j<listOfMessages.size();j++) {
          arrayBuilder.add(listOfMessages.get(j));
      }
      fromBuilder.add(ConfigCheckerOutpuEnum.MESSAGES.getName(), arrayBuilder);
    }
    // The parent builder is attached last, after every conditional key has been added to it.
    objBuilder.add(ConfigCheckerOutpuEnum.PARENT_REFERENCE.getName(),        fromBuilder);
    
    // Builds the whole tree at once, with the three nested objects as members.
    return objBuilder.build();
  }


  
}
