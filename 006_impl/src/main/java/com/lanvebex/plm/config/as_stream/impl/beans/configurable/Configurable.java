package com.lanvebex.plm.config.as_stream.impl.beans.configurable;

import com.lanvebex.plm.config.as_stream.impl.beans.AbstractBean;
import com.lanvebex.plm.config.as_stream.impl.services.UtilServices;
import com.lanvebex.plm.config.as_stream.itf.beans.IConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.IFilterable;
import com.lanvebex.plm.config.as_stream.itf.beans.args.configurable.AttachContextArgs;
import com.lanvebex.plm.config.as_stream.itf.beans.outputs.configurable.ExportedConfigurable;
import com.lanvebex.plm.config.as_stream.itf.beans.visitors.IBeanExportVisitor;
import com.lanvebex.plm.config.as_stream.itf.enums.ContextType;
import com.lanvebex.plm.config.as_stream.itf.enums.Criterion;
import com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder;
import com.lanvebex.plm.config.expression.exception.CfgException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder.buildErrorIncorrectContextTypeException;
import static com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder.buildErrorIncorrectCriteriaToEnableException;
import static com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder.buildErrorModelNotSpecifiedForModelVersionException;
import static com.lanvebex.plm.config.as_stream.itf.exceptions.CfgExceptionAsStreamBuilder.buildErrorModelVersionAlreadySpecifiedException;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;
import static com.lanvebex.vplm.config.util.ConfigUtil.isNullOrEmpty;
import static java.util.Objects.requireNonNull;

/**
 * Initiates configuration in an AS Streams application.
 */
public class Configurable extends AbstractBean implements IConfigurable {

    private static final String LOGGER = "CfgExprAsStreamModeler";

    /** Context PID that is always accepted when matching contexts. */
    private static final String DEFAULT_PHYSICAL_ID = "00000000000000000000000000000001";

    /** Configuration context. */
    private CfgContext cfgContext;
    /** Criteria that are taken into account. */
    private Set<Criterion> enabledCriteria;
    /** Filterable objects on which the configuration is made. */
    private List<IFilterable> filterables;


    /**
     * Loads a Configurable from its attributes.<br>
     * This method is used to create a Configurable object based on the previously exported configurable attributes.
     * 
     * @param cfgVersion The version of the Configuration Expression Evaluator.
     * @param contextType The type of the context specified in the Configurable.
     * @param contextPIDs The list of context PIDs. More than one can be specified for multi-attached context.
     * @param enabledCriteria The criteria to be enabled.
     * @return The newly created Configurable object.
     */
    public static Configurable loadConfigurable(
            final String cfgVersion,
            final ContextType contextType,
            final List<String> contextPIDs,
            final Set<Criterion> enabledCriteria) {

        TraceIn(LOGGER, "loadConfigurable");
        Configurable configurable = new Configurable(cfgVersion, contextType, contextPIDs, enabledCriteria);
        TraceOut(LOGGER);
        return configurable;
    }

    /**
     * Loads a Configurable whose context is only a Variant attached to a Model Version.<br>
     * This method is used to create a Configurable object based on the previously exported configurable attributes,
     * for a Variant-only configuration.
     * 
     * @param cfgVersion The version of the Configuration Expression Evaluator.
     * @param modelPID The PID (physical ID) of the Model Version which holds the Variant.
     * @param variantPID The PID (physical ID) of the Variant.
     * @return The newly created Configurable object <b>for a Variant-only configuration</b>.
     */
    public static Configurable loadVariantOnlyConfigurable(
            final String cfgVersion,
            final String modelPID,
            final String variantPID)
    throws CfgException {

        TraceIn(LOGGER, "loadVariantOnlyConfigurable");
        // Variant-only loading always enables exactly VARIANT and skips the model and criteria
        // checks that create applies.
        Set<Criterion> VARIANT_SET = new HashSet<>();
        VARIANT_SET.add(Criterion.VARIANT);

        Configurable configurable = new Configurable(cfgVersion, modelPID, variantPID, VARIANT_SET);
        TraceOut(LOGGER);
        return configurable;
    }

    /**
     * Creates a Configurable with a first context.<br>
     * More contexts can then be attached with {@link #attachMoreContexts(AttachContextArgs)}.<br><br>
     * 
     * With {@link ContextType#MODEL_VERSION}, a Variant-only Configurable is created.<br>
     * 
     * @param attachContextArgs An instance of AttachContextArgs containing: <br>
     * <ul>
     * <li>The version of the Configuration Expression Evaluator, stored in the configurable.</li>
     * <li>The context PID.</li>
     * <li>When the context is <b>Variant-Only</b>, that is to say the context is a variant attached to a model version, the model PID of the model version must be specified.</li>
     * <li>The criteria to be enabled. For a Variant-only context, only {@link Criterion#VARIANT} is allowed.</li>
     * </ul>
     * @return The newly created Configurable object.
     * @throws CfgException Exception thrown in case mandatory parameters are not set properly.
     */
    public static Configurable create(AttachContextArgs attachContextArgs) throws CfgException {
        TraceIn(LOGGER, "create");
        Trace(LOGGER, "Creating a new configurable");

        Configurable configurable;
        try {
            // Only MODEL_VERSION goes through the variant-only path, which checks the model PID
            // and criteria; every other type is built without those checks.
            configurable = attachContextArgs.getContextType() == ContextType.MODEL_VERSION
                    ? createVariantOnlyConfigurable(attachContextArgs)
                    : createConfigurable(attachContextArgs);
        } catch (CfgException cfgEx) {
            // Closes the create trace before rethrowing, so every TraceIn still gets its TraceOut
            // when validation fails.
            TraceOut(LOGGER);
            throw cfgEx;
        }
        Trace(LOGGER, "Configurable created: " + configurable);
        TraceOut(LOGGER);
        return configurable;
    }
    private static Configurable createConfigurable(AttachContextArgs args) {
        TraceIn(LOGGER, "createConfigurable");
        Configurable configurable = new Configurable(
                args.getVersion(),
                args.getContextType(),
                Arrays.asList(args.getContextPID()),
                args.getEnableCriteria());

        TraceOut(LOGGER);
        return configurable;
    }
    private static Configurable createVariantOnlyConfigurable(AttachContextArgs args) throws CfgException {
        TraceIn(LOGGER, "createVariantOnlyConfigurable");
        // The model check runs before the criteria check, so a missing model PID is reported even
        // when the criteria are also wrong; nothing is built until both pass.
        checkIfModelSpecified(args);
        Set<Criterion> enableCriteria = args.getEnableCriteria();
        checkForVarOnlyCriterion(enableCriteria);

        Configurable configurable = new Configurable(
                args.getVersion(),
                args.getModelPIDForModelVersionAsCtxt().get(),
                args.getContextPID(),
                enableCriteria);
        TraceOut(LOGGER);
        return configurable;
    }
    /**
     * Constructor
     * 
     * @param cfgVersion The version of the Configuration Expression Evaluator.
     * @param contextType The type of the context.
     * @param contextPIDs The list of context PIDs. More than one can be specified for multi-attached context.
     * @param enabledCriteria The criteria to be enabled.
     */
    private Configurable(
            final String cfgVersion,
            final ContextType contextType,
            final List<String> contextPIDs,
            final Set<Criterion> enabledCriteria) {
        // A null version throws NullPointerException before any field is set.
        super(requireNonNull(cfgVersion));
        initEnabledCriteria(enabledCriteria);
        this.cfgContext = CfgContext.createCfgContext(contextType, contextPIDs);
        this.filterables = new ArrayList<>();
    }

    private Configurable(
            final String cfgVersion,
            final String modelVersionPID,
            final String variantPID,
            final Set<Criterion> enabledCriteria) {
        super(requireNonNull(cfgVersion));
        initEnabledCriteria(enabledCriteria);
        this.cfgContext = CfgContext.createVariantOnlyCfgContext(modelVersionPID, variantPID);
        this.filterables = new ArrayList<>();
    }
    private void initEnabledCriteria(final Set<Criterion> enabledCriteria) {
        // A null set throws NullPointerException; copying keeps later additions from touching the
        // caller's set.
        final Set<Criterion> requireNonNull = requireNonNull(enabledCriteria);
        this.enabledCriteria = new HashSet<>(requireNonNull);
    }


    @Override
    public void attachMoreContexts(AttachContextArgs builder) throws CfgException {
        TraceIn(LOGGER, "updateOnAttachContext");
        List<String> contextPIDs = Arrays.asList(builder.getContextPID());
        try {
            // All checks run before any change, so a failing check leaves the contexts and
            // criteria exactly as they were.
            UtilServices.checkVersion(this.getVersion(), builder.getVersion());
            checkContextTypesOnUpdate(builder);
            // This check comes after the type check, so MODEL_VERSION arguments that reach it
            // always fail: a Model/Variant pair accepts no further contexts.
            checkMVAlreadyAttachedOnUpdate();
            // PIDs already attached are dropped by the set, so attaching the same PID twice is
            // harmless.
            addContextPIDs(contextPIDs);
            addEnabledCriteria(builder.getEnableCriteria());
        } catch (CfgException cfgEx) {
            TraceOut(LOGGER);
            throw cfgEx;
        }
        Trace(LOGGER, "Configurable updated: " + this);
        TraceOut(LOGGER);
    }
    private void checkMVAlreadyAttachedOnUpdate() throws CfgException{
        if(this.getContextType() == ContextType.MODEL_VERSION){


            Trace(LOGGER, "Cannot add another attached context since we already have a Model/Model Version couple attached");
            throw buildErrorModelVersionAlreadySpecifiedException();
        }
    }
    private void checkContextTypesOnUpdate(final AttachContextArgs builder) throws CfgException{
        if(this.getContextType() != builder.getContextType()){
            String contextType1 = this.getContextType().name();
            String contextType2 = builder.getContextType().name();

            String progressMsg = "The context type used by the configurable is: " + contextType1 +
                    ", whereas we try to attach context(s) of type: " + contextType2;
            Trace(LOGGER, progressMsg);
            throw buildErrorIncorrectContextTypeException(contextType1, contextType2);
        }
    }
    private static void checkIfModelSpecified(final AttachContextArgs args) throws CfgException{
        // Fails both when the Optional is empty and when it holds a null or empty string.
        boolean isModelPIDSpecified1 = args.getModelPIDForModelVersionAsCtxt().isPresent();
        boolean isModelPIDSpecified2 = !isNullOrEmpty(args.getModelPIDForModelVersionAsCtxt().orElse(null));
        if(!isModelPIDSpecified1 || !isModelPIDSpecified2){
            String contextType = args.getContextType().name();
            Trace(LOGGER, "The context type used by the configurable is: " + contextType +
                    ", but the Model PID has not been provided");
            // Closes the createVariantOnlyConfigurable trace; create closes its own when it
            // rethrows.
            TraceOut(LOGGER);
            throw buildErrorModelNotSpecifiedForModelVersionException(contextType);
        }
    }

    private static void checkForVarOnlyCriterion(final Set<Criterion> enableCriteria) throws CfgException{
        // Exactly one criterion, VARIANT: an empty set fails, and {VARIANT, another} fails too.
        if(enableCriteria.size() != 1 || !enableCriteria.contains(Criterion.VARIANT)){
            Trace(LOGGER, "The criteria to be enabled are incorrect (" + enableCriteria +
                    "), there should only be the criterion 'VARIANT'");
            TraceOut(LOGGER);
            throw buildErrorIncorrectCriteriaToEnableException(enableCriteria.toString());
        }
    }
    @Override
    public boolean detachContextPIDs(final Set<String> contextPIDs) throws CfgException {
        TraceIn(LOGGER, "detachContextPIDs");

        // True on return when at least one context PID is still attached after detaching.
        boolean atLeastOneIsAttached = true;

        // Any PID that is not attached rejects the whole call before anything is removed; an empty
        // input passes.
        if (!this.cfgContext.getContextPIDs().containsAll(contextPIDs)) {
            Trace(LOGGER, "At least one context PID to detach is not attached to the configurable");
            TraceOut(LOGGER);
            throw CfgExceptionAsStreamBuilder.buildErrorInputParameterException();
        }

        // For MODEL_VERSION every PID is cleared, whichever subset was given, so the Model and
        // Variant never stay half attached; returns false.
        if (this.cfgContext.getContextType() == ContextType.MODEL_VERSION) {
            atLeastOneIsAttached = false;

            Trace(LOGGER, "All contexts have been detached");
            // The Model and Variant PIDs are always detached together
            this.cfgContext.getContextPIDs().clear();
            TraceOut(LOGGER);
            return atLeastOneIsAttached;
        } else if (this.cfgContext.getContextPIDs().removeAll(contextPIDs)) {
            Trace(LOGGER, "The contexts have been successfully detached");
        }
        // Reached for other types; an empty input removes nothing and returns true while any PID
        // remains.
        if(this.cfgContext.getContextPIDs().isEmpty()) {
            Trace(LOGGER, "All contexts have been detached");
            atLeastOneIsAttached = false;
        }
        TraceOut(LOGGER);
        return atLeastOneIsAttached;
    }

    public boolean matchAttachedContextsWithOtherContexts(
            final Set<String> otherContextPIDs)
    throws CfgException {

        TraceIn(LOGGER, "matchAttachedContextsWithOtherContexts");
        // True unless some other PID is neither attached nor the default PID; an empty input
        // returns true.
        boolean matchAttachedContexts = true;
        Set<String> attachedContextPIDs = getContextPIDs();

        // Example: with A and B attached, {A, DEFAULT_PHYSICAL_ID} matches, while {A, C} does not
        // because C is unknown.
        for(String otherContextPID : otherContextPIDs){
            boolean isOtherContextPIDNotDefaultPID =
                    !otherContextPID.equals(DEFAULT_PHYSICAL_ID);

            boolean is1stNewContextNotReusingAlreadyPresentContext =
                    !attachedContextPIDs.contains(otherContextPID);

            if(is1stNewContextNotReusingAlreadyPresentContext && isOtherContextPIDNotDefaultPID) {
                matchAttachedContexts = false;
            } 
        }

        TraceOut(LOGGER);
        return matchAttachedContexts;
    }

    public <T> T export(final IBeanExportVisitor visitor, final Class<T> parameterizeMethodClass) {
        TraceIn(LOGGER, "export");
        ExportedConfigurable exportedConfigurable = visitor.visitConfigurable(this);
        Trace(LOGGER, "Configurable exported: " + exportedConfigurable);
        TraceOut(LOGGER);
        // Throws ClassCastException when the requested class cannot hold an ExportedConfigurable.
        return parameterizeMethodClass.cast(exportedConfigurable);
    }

    @Override
    public String toString() {
        // Values are joined with ", ", and an empty set gives an empty string; criteria come from
        // a HashSet, so their order can vary between runs.
        return "Configurable (v" + this.version + "):" +
                "\n  contextPIDs: " + this.cfgContext.getContextPIDs().stream().reduce((s1, s2) -> s1 + ", " + s2).orElse("") +
                "\n  contextType: " + this.cfgContext.getContextType() +
                "\n  enabledCriteria: " + this.enabledCriteria.stream().map(c -> c.name()).reduce((s1, s2) -> s1 + ", " + s2).orElse("") +
                "\n  filterables: " + this.filterables.size();
    }

    // GETTERS
    public String getVersion() {
        return this.version;
    }
    public ContextType getContextType() {
        return this.cfgContext.getContextType();
    }
    public Set<Criterion> getEnabledCriteria() {
        // Read-only view over the live set; it reflects criteria added later by
        // attachMoreContexts.
        return Collections.unmodifiableSet(this.enabledCriteria);
    }
    public List<IFilterable> getFilterables() {
        // Read-only view; filterables can only be added through addFilterables.
        return Collections.unmodifiableList(this.filterables);
    }
    // ADDERS
    private void addEnabledCriteria(final Set<Criterion> enabledCriteria) {
        this.enabledCriteria.addAll(enabledCriteria);
    }

    @Override
    public void addFilterables(final List<IFilterable> filterables) {
        // Duplicates are kept, and a null list throws NullPointerException.
        this.filterables.addAll(filterables);
    }

    @Override
    public Set<String> getContextPIDs() {
        TraceIn(LOGGER, "getContextPIDs");
        Set<String> contextPIDs = this.cfgContext.getContextPIDs();
        Trace(LOGGER, "Attached context PIDs: " + contextPIDs);
        TraceOut(LOGGER);
        // Read-only for callers, while attachMoreContexts and detachContextPIDs still change the
        // underlying set.
        return Collections.unmodifiableSet(contextPIDs);
    }
    private void addContextPIDs(final List<String> contextPIDs) {
        this.cfgContext.getContextPIDs().addAll(contextPIDs);
    }
}
