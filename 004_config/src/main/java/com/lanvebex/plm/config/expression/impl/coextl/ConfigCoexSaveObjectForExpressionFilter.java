/*
 * Collects the data of one transaction through the add methods, then writes it back on save in
 * three passes that must run in order. storeXMLExpressions reads the model names out of each
 * filterable's XML expressions into referenceToModelMap. attachModel attaches those models to each
 * reference and enables the criteria that match the expression domains found. setExpressions then
 * writes the domain expressions onto the connections, either as a change action operation or
 * through one bulk call. The maps and the atLeastOne flag are instance state filled by the add
 * methods, and they are emptied after every save so the object can be reused.
 */
package com.lanvebex.plm.config.expression.impl.coextl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.impl.util.ConfigCoexistenceUtil;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.util.ConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.lanvebex.vplm.config.util.mql.ConfigMQL;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfigCoexSaveObjectForExpressionFilter implements IConfigCoexSaveObject
{

  /**
   * The key is the reference, the value maps each filterable to the expressions stored on it
   */
  private Map<String, Map<String, List<String>>>                   referenceToFilterableMap      = new HashMap<>();
  /**
   * Filled by storeXMLExpressions. Maps each reference to a map from each filterable to the model
   * names read from its XML. attachModel iterates it, and setExpressions does nothing while it is
   * empty.
   */
  private Map<String, Map<String, List<String>>>                   referenceToModelMap           = new HashMap<>();
  /**
   * Domain expressions keyed by domain id. attachModel looks this key up as the filterable key and
   * setExpressions uses it as the connection key, so the ids must line up for an expression to
   * reach a connection.
   */
  private Map<String, List<IConfigExpressionServices.CfgExpressionDomain>>    configDomainExpressions       = new HashMap<>();
  /**
   * The PhysicalId of the created connections
   */
  private Map<String, INavBusConnection>                           connections                   = new HashMap<>();
  /**
   * One XPath instance, reused by getXMLChangeActionPID for each XML it queries.
   */
  private XPath                                                    xpath                         = XPathFactory.newInstance().newXPath();

  /**
   * Set by any add method. save returns at once while it is false, and clearLists resets it.
   */
  private boolean                                                  atLeastOne                    = false;
  /**
   * Created in save before the passes run; attachModel uses it to get the configured entity of
   * each reference.
   */
  private IConfiguredEntitiesFactory                               configuredEntitiesFactory;

  /**
   * Criteria enabled when a reference carries only evolution domain expressions.
   */
  public static final ConfigurationConstants.Criteria[]                       evolutionCriterias            = {
    ConfigurationConstants.Criteria.CONTEXTUAL_DATE,
    ConfigurationConstants.Criteria.MANUFACTURING_PLANS,
    ConfigurationConstants.Criteria.STATES,
    ConfigurationConstants.Criteria.UNITS
  };
  /**
   * Criteria enabled when a reference carries only variant domain expressions.
   */
  public static final ConfigurationConstants.Criteria[]                       variantCriterias              = {
    ConfigurationConstants.Criteria.FEATURES
  };
  /**
   * Criteria enabled when both domains occur: the evolution criteria plus FEATURES.
   */
  public static final ConfigurationConstants.Criteria[]                       evolutionVariantCriterias     = {
    ConfigurationConstants.Criteria.CONTEXTUAL_DATE,
    ConfigurationConstants.Criteria.MANUFACTURING_PLANS,
    ConfigurationConstants.Criteria.STATES,
    ConfigurationConstants.Criteria.UNITS,
    ConfigurationConstants.Criteria.FEATURES
  };

  /**
   * Fixed-size list views backed by the arrays above; they are passed as they are to
   * enableCriterias.
   */
  public static final List<ConfigurationConstants.Criteria>                   evolutionCriteriaList         = Arrays.asList( evolutionCriterias );
  public static final List<ConfigurationConstants.Criteria>                   variantCriteriaList           = Arrays.asList( variantCriterias );
  public static final List<ConfigurationConstants.Criteria>                   evolutionVariantCriteriaList  = Arrays.asList( evolutionVariantCriterias );
  /**
   * Default criteria for a reference with neither domain: every Criteria value except XREVISIONS,
   * added by the static block below in enum declaration order.
   */
  public static final List<ConfigurationConstants.Criteria>                   allCriteriaList               = new ArrayList<ConfigurationConstants.Criteria>();

  static
  {
    for( ConfigurationConstants.Criteria theCriteria : ConfigurationConstants.Criteria.values() )
    {
      if( theCriteria == ConfigurationConstants.Criteria.XREVISIONS )
      {
        continue;
      }
      allCriteriaList.add( theCriteria );
    }
  }

  @Override
  public void addReferenceToFilterableMap( String reference, Map<String, List<String>> filterableMap )
  {
    // Merges into any map already held for the reference. A filterable that is already present has
    // its expression list replaced, not appended to.
    this.referenceToFilterableMap.computeIfAbsent( reference, key -> new HashMap<>() )
        .putAll( filterableMap );
    this.atLeastOne = true;
  }

  @Override
  public void addConfigDomainObject( String domainId,
      List<IConfigExpressionServices.CfgExpressionDomain> configExpressionDomainList )
  {
    // A later call with the same domain id replaces the earlier list.
    this.configDomainExpressions.put( domainId, configExpressionDomainList );
    this.atLeastOne = true;
  }

  @Override
  public void addConnexion( String connectionId, INavBusConnection connection )
  {
    // A later call with the same id replaces the earlier connection.
    this.connections.put( connectionId, connection );
    this.atLeastOne = true;
  }

  @Override
  public void save( Context context ) throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance( "MasterExpression" );)
    {
      // Nothing was added since the last save, so no database work is done; the finally block
      // still runs.
      if( this.atLeastOne == false )
      {
        return;
      }

      // Get a configuredEntity factory to attach model if there is any.
      this.configuredEntitiesFactory = ConfiguredEntitiesFactory
          .getConfiguredEntitiesFactory( context );
      // storeXMLExpressions fills referenceToModelMap, which attachModel iterates and
      // setExpressions requires to be non-empty, so these three calls must keep this order.
      this.storeXMLExpressions( context );
      this.attachModel( context );
      this.setExpressions( context );

      return;
    }
    catch( Exception e )
    {
      // Any failure from the three passes is handed to ConfigTrace.ThrowException together with
      // this message.
      ConfigTrace.ThrowException( "MasterExpression", "Exception occured while saving effectivity expressions", e );
    }
    finally
    {
      // Clears all collected data whether the save succeeded, failed or returned early, so the
      // next transaction starts empty.
      this.clearLists();
    }
  }

  /**
   * Store the model(s) in the XML of each filterable in a dedicated list. It will be used to
   * attach model in the reference and set the expression on the associated connection(s)
   *
   * @param context
   */
  private void storeXMLExpressions( Context context )
  {
    try (ConfigTrace trace = ConfigTrace.getInstance( "MasterExpression" );)
    {
      for( String key : this.referenceToFilterableMap.keySet() )
      {
        trace.trace( "Looping on Reference : " + key );
        // Rebuilt for each reference and stored at the end, so a reference whose filterable map is
        // empty still gets an empty entry.
        Map<String, List<String>> filterableToModels = new HashMap<>();
        Map<String, List<String>> filterables = this.referenceToFilterableMap.get( key );
        for( String filterable : filterables.keySet() )
        {
          trace.trace( "\t Looping on filterable : " + filterable );
          List<String> models = new ArrayList<>();
          for( String xml : filterables.get( filterable ) )
          {
            // Get the number of Model node in the xml
            String cleanedXML = xml.replaceAll( "\\s+", "" );
            // Counts how often HolderType="Model" occurs by removing it and comparing lengths;
            // stripping whitespace first means spacing inside the XML does not affect the count.
            // Example: a cleaned XML of 100 characters with two occurrences of 18 characters each
            // shrinks to 64, giving (100 - 64) / 18 = 2.
            int expectedNumberOfModelFoundInXML = ( cleanedXML.length() - cleanedXML
                .replace( "HolderType=\"Model\"", "" )
                .length() ) / "HolderType=\"Model\"".length();
            trace.trace(
                "\t\t Expected number of model to be found in XML : " + expectedNumberOfModelFoundInXML );
            try
            {
              // Get the model(s) from the XML
              List<String> modelFoundInXML = new ArrayList<>();
              // Each value holds a read status at index 0 and the model name at index 1, and only
              // entries with status ReadSuccess are kept.
              Map<String, StringList> modelList = ConfigurationNavigationServices
                  .getModelContextIdsFromXML( context, xml, true );
              for( String modelID : modelList.keySet() )
              {
                StringList status_ModelName = modelList.get( modelID );
                String status = status_ModelName.get( 0 );
                String modelName = status_ModelName.get( 1 );
                if( "ReadSuccess".equals( status ) )
                {
                  modelFoundInXML.add( modelName );
                }
              }
              trace.trace( "\t\t Total number of models found in XML : " + modelFoundInXML.size() );
              // Both checks throw inside the try, so the catch below takes them: this XML then
              // adds no models and the loop goes on with the next one.
              if( ConfigUtil.isNullOrEmpty( modelFoundInXML ) )
              {
                throw new Exception(
                    "ERROR : No model found in XML in CoexExpressionTransactionListener" );
              }

              // Example: three HolderType occurrences but only two ReadSuccess entries produce a
              // message saying 1 model could not be retrieved.
              if( expectedNumberOfModelFoundInXML != modelFoundInXML.size() )
              {
                throw new Exception(
                    "ERROR : Failed to retrieve " + ( expectedNumberOfModelFoundInXML
                        - modelFoundInXML.size() )
                        + " Model(s) from XML in CoexExpressionTransactionListener" );
              }
              trace.trace( "\t\t Model(s) found in the XML : " + modelFoundInXML );
              models.addAll( modelFoundInXML );
            }
            catch( Exception e )
            {
              // Only traced. The filterable still gets its models list, which may be empty, and
              // the save goes on.
              trace.trace( e );
            }
          }
          filterableToModels.put( filterable, models );
        }
        this.referenceToModelMap.put( key, filterableToModels );
      }
    }
  }

  /**
   * Attach the model(s) to each reference and enable the matching criteria
   *
   * @param context
   * @throws Exception
   */
  private void attachModel( Context context ) throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance( "MasterExpression" );)
    {
      boolean enableAttachContextOnRevisionActivated = false;
      try
      {
        // When this flag is on, evolution expressions on a reference abort the save, and otherwise
        // the attach-context-on-revision system property is switched on for the attach. The
        // finally block switches it off again.
        enableAttachContextOnRevisionActivated = ( (IConfigFlagManager) new ConfigFlagManager(
            IConfigFlagManager.ConfigFlagEnum.CFG_XPDM_CONFIGASVARIANT_PORSCHE ) )
                .isParameterEnabled( context );

        List<ConfigurationConstants.Criteria> currentCriteriaList = allCriteriaList;

        for( String reference : this.referenceToModelMap.keySet() )
        {
          // Reset for each reference so that one reference's domains do not carry over to the
          // next.
          currentCriteriaList = allCriteriaList;
          IConfiguredEntity ce = this.configuredEntitiesFactory.CreateConfiguredEntity( context, reference );
          // These two flags accumulate over all filterables of the reference, from the domains
          // held in configDomainExpressions.
          boolean containsEvolution = false;
          boolean containsVariant = false;
          Map<String, List<String>> filterables = this.referenceToModelMap.get( reference );
          for( String filterable : filterables.keySet() )
          {

            List<IConfigExpressionServices.CfgExpressionDomain> list = this.configDomainExpressions.get( filterable );
            // A filterable without domain expressions is skipped entirely, including the model
            // attach below.
            if( list == null )
            {
              continue;
            }
            for( IConfigExpressionServices.CfgExpressionDomain domain : list )
            {
              if( domain.ExpressionDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION )
              {
                containsEvolution = true;
              }

              if( domain.ExpressionDomain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT )
              {
                containsVariant = true;
              }
            }

            // if configasvariant is enabled and evolution exists then throw new exception flagging that revised reference import is not supported
            // else if configasvariant is enabled then explicitly activate attach context on revision
            if( enableAttachContextOnRevisionActivated )
            {
              // The check runs after each filterable, so it sees the domains of this filterable
              // and of the reference's earlier ones.
              if( containsEvolution )
              {
                throw new CfgCoexTLException( "Error: revised reference import is not authorized if there is evolution on instance" );
              }
              else
              {
                // System.setProperty is global to the JVM, so the value stays visible to other
                // threads until the finally block resets it.
                System.setProperty( IConfigFlagManager.ConfigFlagEnum.CFG_AttachContextOnRevisionActivation.name(),
                    "AttachContextOnRevisionActivated" );
              }
            }

            // a failure to attach the model(s) stops the save
            List<String> models = filterables.get( filterable );
            try
            {
              trace.trace( "Model(s) attach status for Reference " + reference + " : "
                  + ce.attachModels( context, models ).toString() );
            }
            catch( Exception exp )
            {
              // The failure is rethrown as a MatrixException that carries the reference id.
              throw new MatrixException( "ERROR : Failed to attach Model on reference : " + reference );
            }

          }

          // The tests run in this order. Evolution alone gives evolutionCriteriaList and variant
          // alone gives variantCriteriaList. Both together reach the last test and give
          // evolutionVariantCriteriaList. With neither, allCriteriaList is kept.
          if( containsEvolution )
          {
            currentCriteriaList = evolutionCriteriaList;
          }

          if( containsVariant )
          {
            currentCriteriaList = variantCriteriaList;
          }

          if( containsEvolution && containsVariant )
          {
            currentCriteriaList = evolutionVariantCriteriaList;
          }

          // Runs once per reference, after the models of all its filterables have been attached.
          ce.enableCriterias( context, currentCriteriaList );
        }
      }

      finally
      {
        // The property is reset only when the flag was read as on. If reading the flag throws, the
        // flag stays false and nothing is reset.
        if( enableAttachContextOnRevisionActivated )
        {
          trace.trace( "Reset " + IConfigFlagManager.ConfigFlagEnum.CFG_AttachContextOnRevisionActivation.name()
              + " property to AttachContextOnRevisionDisabled" );
          System.setProperty( IConfigFlagManager.ConfigFlagEnum.CFG_AttachContextOnRevisionActivation.name(),
              "AttachContextOnRevisionDisabled" );
        }
      }
    }
  }

  /**
   * Set the expression on the corresponding connection using a configFilterables object
   * @param context
   * @throws Exception
   */
  private void setExpressions( Context context ) throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance( "MasterExpression" );)
    {
      // Writes nothing unless there are collected domain expressions and at least one reference
      // from storeXMLExpressions.
      if( this.configDomainExpressions.isEmpty() || this.referenceToModelMap.isEmpty() )
      {
        trace.trace( "configDomainExpressions or referenceToModelMap is empty (or twice)" );
        return;
      }

      try
      {
        Object filterable = null;
        Object context_operation = null;
        // Reflected addOperation method, looked up on first use and reused for the later
        // expressions.
        Method method = null;
        // Expressions with a change action are added as operations here; the others are kept for
        // the bulk setExpressions path below.
        boolean hasChangeAction = false;
        // Records whether any write succeeded; it is combined with the bulk result below.
        boolean saved = false;
        Map<String, List<IConfigExpressionServices.CfgExpressionDomain>> expressionsWithoutChangeAction = new HashMap<>();
        IChangeActionServices actionServices = ChangeActionFactory.CreateChangeActionFactory( );

        IConfigFilterablesFactory filterableFactory = ConfigFilterablesFactory
            .getConfigFilterablesFactory( null );

        // Each domain expression is routed by whether its XML names a change action through an
        // OperationHandler.
        for( Map.Entry<String, List<IConfigExpressionServices.CfgExpressionDomain>> entry : this.configDomainExpressions
            .entrySet() )
        {
          for( IConfigExpressionServices.CfgExpressionDomain eed : entry.getValue() )
          {
            String xmlChangePID = this.getXMLChangeActionPID( context, eed.XMLExpression );
            trace.trace( "Change Action PID: " + xmlChangePID );
            // An empty PID means no OperationHandler was found, or the XML failed to parse before
            // one was reached. The expression then goes to the bulk path under its domain id.
            if( xmlChangePID.isEmpty() )
            {
              expressionsWithoutChangeAction.computeIfAbsent( entry.getKey(), key -> new ArrayList<>() ).add( eed );
              continue;
            }
            hasChangeAction = true;
            // An expression tied to a change action must belong to the change evolution domain;
            // any other domain aborts the whole pass.
            if( eed.ExpressionDomain != IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION )
            {
              throw new Exception( "Change Evolution is set using " + eed.ExpressionDomain + " instead of " + IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION );
            }
            if( method == null )
            {
              // The interface is loaded by name, and its addOperation(Context, IConfigOperand)
              // method is later invoked reflectively on the filterable.
              method = ( Class.forName( "com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable" ) ).getMethod( "addOperation", Context.class, IConfigOperand.class );
            }
            String key = entry.getKey();
            // The connection is looked up by the domain id, and createFilterable receives whatever
            // the connections map holds for that id.
            filterable = filterableFactory.createFilterable( context,
                this.connections.get( key ) );
            if( filterable != null )
            {
              // The change action must already carry an applicability expression before it is
              // added to the filterable as the operand of addOperation.
              IChangeAction changeAction = actionServices.retrieveChangeActionFromDatabase( context, xmlChangePID );
              if( ConfigUtil.isNullOrEmpty( changeAction.getXMLApplicabilityExpression( context ) ) )
              {
                throw new Exception( "Change Action " + xmlChangePID + " does not have an applicability" );
              }

              method.invoke( filterable, context, changeAction );
              saved = true;
            }
            else
            {
              // A missing filterable is only traced, and saved keeps its earlier value.
              trace.trace( "Filtrable is null for " + key );
            }
          }
        }
        // Bulk path: sets the domain expressions without a change action on filterables for every
        // collected connection in a single call.
        if( !hasChangeAction || !expressionsWithoutChangeAction.isEmpty() )
        {
          // The bulk call is evaluated first, so it runs whenever this branch is taken, and its
          // result is then ANDed with (saved || !hasChangeAction). Example: one change action
          // whose filterable was null (saved false) plus two plain expressions gives true &&
          // (false || false) = false. With no change action at all, saved is just the bulk result,
          // even when the bulk map is empty.
          saved = filterableFactory.createListOfFilterables(context,
              this.connections.values().stream().collect(Collectors.toList())).setExpressions(context, expressionsWithoutChangeAction ) && ( saved || !hasChangeAction );
        }
        if(!saved)
        {
          trace.trace( "CFG ERROR : Failed to set expressions" );
          // Whether this failure aborts the transaction is left to
          // checkTransactionListenerThrowException.
          ConfigCoexistenceUtil.checkTransactionListenerThrowException( context );
        }
      }
      catch( Exception e )
      {
        // Any exception in this pass, including the domain and applicability checks, is handed to
        // trace.throwException.
        trace.throwException( e );
      }
    }
  }

  /**
   * Returns the physical id of the approved change action named by the XML's OperationHandler, or
   * an empty string when there is none. Once an OperationHandler is found, a malformed structure,
   * a failed lookup or a type not derived from Change makes it throw.
   */
  private String getXMLChangeActionPID( final Context context, String xml ) throws Exception
  {
    try (ConfigTrace trace = ConfigTrace.getInstance( "MasterExpression" );)
    {
      String pid = "";

      // Once set, exceptions propagate; it is set as soon as an OperationHandler is found.
      boolean LogError = false;
      try
      {
        // external entities and DTDs are not resolved
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        factory.setExpandEntityReferences( false );
        Document document = factory
            .newDocumentBuilder()
            .parse( new InputSource( new ByteArrayInputStream( xml.getBytes( "utf-8" ) ) ) );
        XPathExpression expr = xpath
            .compile( "//CfgEffectivityExpression/Expression/Context/OperationHandler" );

        // Only the first matching OperationHandler is read.
        Node node = (Node) expr.evaluate( document, XPathConstants.NODE );
        if( node == null )
        {
          return pid;
        }
        LogError = true;
        String RootNode = "//CfgEffectivityExpression/Expression/*";
        // Counts every child element of Expression; more than one means something sits beside
        // Context.
        NodeList nodes = (NodeList) xpath.compile( RootNode ).evaluate( document,
            XPathConstants.NODESET );

        // Context must be the only child of Expression. This check and the AND check throw with
        // LogError set, so the exception propagates.
        if( nodes.getLength() > 1 )
        {
          throw new Exception( "XML Change evolution has multiple Context node" );
        }
        RootNode = "//CfgEffectivityExpression/Expression/Context/AND";
        nodes = (NodeList) xpath.compile( RootNode ).evaluate( document, XPathConstants.NODESET );

        // An AND under Context means an effectivity is mixed with the OperationHandler.
        if( nodes.getLength() > 0 )
        {
          throw new Exception(
              "XML Change evolution has an effectivity AND an OperationHandler. Not supported at same time" );
        }
        NamedNodeMap map = node.getAttributes();
        Node typenode = map.getNamedItem( "Type" );
        Node namenode = map.getNamedItem( "Name" );
        // Both the Type and Name attributes must be present: a missing one raises an exception
        // while LogError is set, so it propagates.
        String type = typenode.getNodeValue();
        String name = namenode.getNodeValue();
        String revision = "-";
        // An empty Type falls back to the Change Action type, and the revision is always queried
        // as '-'.
        if( ConfigUtil.isNullOrEmpty( type ) )
        {
          type = "Change Action";
        }

        ConfigMQL mql = ConfigMQL.getMQL( context );

        // Looks for objects with this type and name, limited to the External Change Action policy
        // in the Approved state; only an exactly single match is accepted.
        String[] nodeid = mql.tempQueryBus( type, name, revision )
            .where( "policy=='External Change Action' && current=='Approved'" )
            .selectId()
            .dumpPipe()
            .execArray();

        if( nodeid.length == 0 )
        {
          LogError = true;
          throw new CfgCoexTLException(
              "Error: no Change Action type: " + type + ", name: '" + name
                  + "', policy: 'External Change Action', state: Approved found" );
        }

        if( nodeid.length > 1 )
        {
          LogError = true;
          throw new CfgCoexTLException(
              "Error: multiple Change Action with same name '" + name + "' found" );
        }

        String[] ids = nodeid[0].split( "\\|" );

        // The result row is split on '|' and its fourth field is taken as the PID.
        pid = ids[3];

        // The found object must be of a type derived from Change, or this throws.
        if( ( new DomainObject( pid ) ).isKindOf( context, "Change" ) == false )
        {
          throw new Exception( "Type " + type + " is not derived from Change" );
        }
      }
      catch( Exception e )
      {
        // Exceptions raised once an OperationHandler is found are rethrown; earlier ones are
        // swallowed here.
        if( LogError )
        {
          throw e;
        }
      }
      trace.trace( "CA PID: " + pid );
      return pid;
    }
  }

  /**
   * This method will be called at the end of the save() method to clear the data collected
   */
  private void clearLists()
  {
    // Empties every map filled by the add methods and the save passes and resets atLeastOne, so a
    // later save without new data returns at once.
    this.referenceToFilterableMap.clear();
    this.referenceToModelMap.clear();
    this.configDomainExpressions.clear();
    this.connections.clear();
    this.atLeastOne = false;
  }

}
