/*
 * Manages configuration expressions whose text is kept as attributes and paths on a holder object
 * supplied at construction. The master and compiled forms are read from the holder on first
 * request and then served from in-memory fields. The setters write to the holder first and then
 * refresh those fields, so a read after a non-null set does not go back to the holder. Dependency
 * paths of a given type are replaced as a whole, and each new path is tagged with an increasing
 * index attribute. Subclasses supply the parsing, the compiled format and the interface added to
 * the holder.
 */
package com.lanvebex.plm.config.expression.impl;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;

import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;

import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Path;

public abstract class MasterExpression implements IMasterExpression {
  /**
   * Every attribute and path read or write in this class goes through this holder; only the
   * constructor assigns it.
   */
  private HolderObjExpression mExpressionObjHolder;
  /**
   * These are per-instance caches of holder attributes, where null means not loaded yet; once a
   * value is cached, changes made to the holder through other objects are not seen here.
   */
  private String mCachedMasterExpression = null;
  private String mCachedCompiledForm = null;
  /**
   * This value is kept only in memory: no method here reads it from the holder or writes it there.
   */
  private String mCachedXMLExpression = null;

  protected static final String INTERFACE_NAME_APPLICABILITY_EXPRESSION = "Applicability Expression";
  protected static final String INTERFACE_NAME_RULE_EXPRESSION = "Rule Expression";

  public static final String PATH_TYPE_EXPRESSION_CONTEXT = "Expression Context";
  public static final String PATH_TYPE_EXPRESSION_CRITERIA = "Expression Criteria";

  private static final String ATTRIBUTE_NAME_MASTER_EXPRESSION = "Master Expression";
  public static final String ATTRIBUTE_NAME_COMPILED_FORM = "Compiled Expression";
  private static final String ATTRIBUTE_NAME_DEPENDENCY_INDEX = "Dependency Index";

  protected final HolderObjExpression getExpressionObjHolder() {
    return mExpressionObjHolder;
  }
  protected final String getMasterExpression(Context iContext) throws CfgException {
    if (null == mCachedMasterExpression) {
      mCachedMasterExpression = mExpressionObjHolder.getAttribute(iContext, ATTRIBUTE_NAME_MASTER_EXPRESSION).getValue();
    }
    return mCachedMasterExpression;
  }
  /**
   * The holder is written before the cache, so if the attribute write throws, the cached value
   * keeps its old text.
   */
  protected final String setMasterExpression(Context iContext, String inMasterExpression) throws CfgException {
    mExpressionObjHolder.setAttribute(iContext, ATTRIBUTE_NAME_MASTER_EXPRESSION, inMasterExpression);
    mCachedMasterExpression = inMasterExpression;
    return inMasterExpression;
  }
  /**
   * Unlike the master getter this one is not final, so a subclass can post-process the stored
   * text; the cache always holds the text exactly as stored.
   */
  protected String getCompiledForm(Context iContext) throws CfgException {
    if (null == mCachedCompiledForm) {
      mCachedCompiledForm = mExpressionObjHolder.getAttribute(iContext, ATTRIBUTE_NAME_COMPILED_FORM).getValue();
    }
    return mCachedCompiledForm;
  }
  protected final String setCompiledForm(Context iContext, String inCompiledForm) throws CfgException {
    mExpressionObjHolder.setAttribute(iContext, ATTRIBUTE_NAME_COMPILED_FORM, inCompiledForm);
    mCachedCompiledForm = inCompiledForm;
    return inCompiledForm;
  }
  protected final String getCachedXMLExpression() {
    TraceIn("MasterExpression", "getCachedXMLExpression");
    TraceOut("MasterExpression");
    return mCachedXMLExpression;
  }
  protected final String setCachedXMLExpression(String inCachedXMLExpression) throws CfgException {
    TraceIn("MasterExpression", "setCachedXMLExpression");
    Trace("MasterExpression", "inNewCachedXMLExpression : " + inCachedXMLExpression);
    TraceOut("MasterExpression");
    mCachedXMLExpression = inCachedXMLExpression;
    return inCachedXMLExpression;
  }

  protected abstract boolean createExtensionInterface(Context iContext) throws CfgException;

  /**
   * The context argument is not used here; only the holder is kept.
   */
  protected MasterExpression(Context iContext, HolderObjExpression inMasterObjHolder) {
    mExpressionObjHolder = inMasterObjHolder;
  }
  
  public abstract boolean setExpression(Context iContext, String iExpression) throws CfgException;
  
  public abstract boolean setExpression(Context iContext, CfgExpressionDomain iExpressionDomain) throws CfgException;

  @Override
  public abstract String getExpression(Context iContext, EnumTypeExpr iTypeExpr) throws CfgException;

  /**
   * Replaces all paths of the given type with one path per input list, in list order, and returns
   * the number of lists given.
   */
  protected int setDependencyPaths(Context iContext, String inPathType, List<List<Path.Element>> iDependencyPaths)
      throws CfgException {
    TraceIn("MasterExpression", "setDependencyPaths");
    Trace("MasterExpression", "pathType : " + inPathType);

    // Old paths are cleared first, so a shorter new list leaves no stale paths behind; an empty
    // list just clears them and returns 0.
    mExpressionObjHolder.removePaths(iContext, inPathType);
    // Indexes are written as float text, so the first three paths get Dependency Index 0.0, 1.0
    // and 2.0, which records their order on the holder.
    float index = 0.0f;
    AttributeType attrType = new AttributeType(ATTRIBUTE_NAME_DEPENDENCY_INDEX);
    for (List<Path.Element> depObjElements : iDependencyPaths) {
      AttributeList attributes = new AttributeList(1);
      attributes.add(new Attribute(attrType, String.valueOf(index++)));
      // Each list becomes the element array of one path, and the single-entry attribute list
      // carries only the index.
      mExpressionObjHolder.addPath(iContext, inPathType, depObjElements.toArray(new Path.Element[depObjElements.size()]),
          attributes);
    }

    TraceOut("MasterExpression");
    return iDependencyPaths.size();
  }

  protected void removePaths(Context iContext, String pathType) throws CfgException {
    mExpressionObjHolder.removePaths(iContext, pathType);
  }
}
