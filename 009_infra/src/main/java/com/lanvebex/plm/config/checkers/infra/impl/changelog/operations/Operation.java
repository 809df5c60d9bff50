/*
 * Recognizes which configured operation a set of change logs forms. A container Operation calls
 * addOperations to build one instance of each subclass, then addChangeLog offers each change log
 * to all of them; each subclass matches it against its own expected user facts and becomes full
 * once every expected fact is matched. validate and validateForJson then report the full children.
 * addOperations must run before addChangeLog, atLeastOneIsFull or either validate method, because
 * operations stays null until then.
 */
package com.lanvebex.plm.config.checkers.infra.impl.changelog.operations;

import com.lanvebex.plm.config.checkers.infra.impl.ConfigCheckerOutpuEnum;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.ChangeLog;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.Event;
import com.lanvebex.plm.config.checkers.infra.impl.changelog.mdd.userfact.UserFact;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

public class Operation {
	protected List<Event> expectedEvents;
	protected List<Event> foundEvents;

	protected List<UserFact> userfactList;
	/**
	 * Filled by each subclass constructor; its size is the count that foundUserFacts must reach
	 * for the operation to be full.
	 */
	protected List<UserFact> expectedUserFacts;
	/**
	 * Change-log user facts accepted so far, one per expected fact that was marked used.
	 */
	protected List<UserFact> foundUserFacts;

	/**
	 * Set only on the container by addOperations; the child instances it builds leave this null.
	 */
	protected List<Operation> operations;

	protected boolean isFull = false;

	public Operation() {
		expectedEvents = new ArrayList<Event>();
		foundEvents = new ArrayList<Event>();
		userfactList = new ArrayList<UserFact>();
		expectedUserFacts = new ArrayList<UserFact>();
		foundUserFacts = new ArrayList<UserFact>();
	}

	/**
	 * Pairs the change log's user fact with the first unused expected fact of the same class whose
	 * event accepts it, marks that fact used and returns true; returns false if none fits. E.g. in
	 * DeleteOperation a found Split Create skips the Modify entry by class, fails the Split Update
	 * entry by event, and takes the Split Create entry.
	 */
	protected boolean insertUserFact(ChangeLog changeLog) {
		try (ConfigTrace trace = ConfigTrace.getInstance("ConfigCheckerInfra");) {
			UserFact foundUserFact = changeLog.getUserFact();
			for (UserFact userFact : expectedUserFacts) {
				if (userFact.isUsed())
					continue;
				// Runtime class equality, so a ModifyUserFact only ever pairs with an expected
				// ModifyUserFact.
				if (foundUserFact.getClass().equals(userFact.getClass())) {
					Event expectedEvent = userFact.getEvent();
					Event[] events = new Event[1];
					// An expected Create_Update is widened to Create and Update, so a found Modify
					// Update matches an expected Modify Create_Update; any other expected event
					// must equal the found one.
					if (expectedEvent == Event.Create_Update) {
						events = new Event[2];
						events[0] = Event.Create;
						events[1] = Event.Update;
					} else {
						events[0] = expectedEvent;
					}
					boolean match = false;
					for (Event evt : events) {
						if (evt == foundUserFact.getEvent()) {
							match = true;
							break;
						}
					}
					if (match) {
						foundUserFacts.add(foundUserFact);
						userFact.setUsed(true);
						trace.trace("Changelog {" + changeLog.getID() + "} is registered for " + this.getClass().getSimpleName());
						// Each match uses up one expected fact, so the counts meet exactly when
						// all are matched, e.g. 4 of 4 in DeleteOperation.
						isFull = foundUserFacts.size() == expectedUserFacts.size();
						if (isFull) {
							trace.trace(this.getClass().getSimpleName() + " is full");
						}
						// Returning at the first match keeps one change log from filling more than
						// one slot in the same operation.
						return true;
					}
				}
			}
			return false;
		}
	}

	public boolean isFull() {
		return isFull;
	}

	/**
	 * Reads the children's flags directly; needs addOperations first.
	 */
	public boolean atLeastOneIsFull() {
		boolean isOneFull = false;
		for (Operation op : operations) {
			if (op.isFull) {
				isOneFull = true;
				break;
			}
		}
		return isOneFull;
	}

	/**
	 * Builds fresh children, so calling it again drops any earlier matches; the order here is the
	 * order validate reports them in.
	 */
	public void addOperations() {
		operations = new ArrayList<Operation>();
		operations.add(new InsertOperation());
		operations.add(new CopyPasteOperation());
		operations.add(new DeleteOperation());
		operations.add(new DragDropOperation());
		operations.add(new ReplaceOperation());
		operations.add(new SetVariantOperation());
	}

	/**
	 * Every child is offered the change log, not just the first that accepts it, so one log can
	 * count toward several operations; returns true if at least one accepted it.
	 */
	public boolean addChangeLog(ChangeLog changeLog) {
		try (ConfigTrace trace = ConfigTrace.getInstance("ConfigCheckerInfra");) {
			trace.trace("Try to register Changelog {" + changeLog.getFullID() + " }");
			boolean result = false;
			for (Operation operation : operations) {
				if (operation.insertUserFact(changeLog)) {
					result = true;
				}
			}
			return result;
		}
	}

	/**
	 * Appends one line per full child, "   a " for the first and "or a " after, e.g. "   a Insert
	 * operation" then "or a CopyPaste operation"; with none full it appends one NOT line and
	 * returns false. Each appended line is what trace.trace returns for the message.
	 */
	public boolean validate(List<String> text) {
		try (ConfigTrace trace = ConfigTrace.getInstance("ConfigCheckerInfra");) {
			boolean isConfiguredOperation = false;

			for (Operation operation : operations) {
				if (operation.isFull()) {
					String id = "   a ";
					if (isConfiguredOperation)
						id = "or a ";
					text.add(trace.trace(id + operation.toString()));
					isConfiguredOperation = true;
				}
			}
			if (isConfiguredOperation == false) {
				text.add(trace.trace("NOT a configured operation"));
			}
			return isConfiguredOperation;
		}
	}

	public boolean validateForJson(JsonObjectBuilder logObject) {
		try (ConfigTrace trace = ConfigTrace.getInstance("ConfigCheckerInfra");) {
			boolean isConfiguredOperation = false;
			// This local builder shadows the field, hence this.operations in the lines below.
			JsonArrayBuilder operations = Json.createArrayBuilder();
			// With children present the array key is always written, as an empty array if none is
			// full; the boolean key is written in every case.
			if (!this.operations.isEmpty()) {
				for (Operation operation : this.operations) {
					if (operation.isFull()) {
						operations.add(operation.toString());
						isConfiguredOperation = true;
					}
				}
				logObject.add(ConfigCheckerOutpuEnum.TYPE_OF_OPERATIONS_FOUND.getName(), operations);
			}
			logObject.add(ConfigCheckerOutpuEnum.IS_CONFIGURED_OPERATION.getName(), isConfiguredOperation);
			return isConfiguredOperation;
		}
	}

	@Override
	public String toString() {
		// Splitting on "Op" turns "DragDropOperation" into "DragDrop" and "eration", which are
		// joined as "DragDrop operation".
		String name = this.getClass().getSimpleName();
		String[] splits = name.split("Op");
		return splits[0] + " op" + splits[1];
	}
}
