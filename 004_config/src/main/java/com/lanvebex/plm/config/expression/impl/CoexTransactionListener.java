/*
 * Drives commit-time collection of configuration data from the transaction report. onStart and
 * onAbort only trace. onCommit gets the subclass's save object, runs collectData for each entry of
 * listenerImplementations in order, then calls save once. Any exception aborts the context's
 * transaction and is rethrown as MatrixException.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.itf.IConfigTransactionListener;
import com.lanvebex.plm.config.expression.itf.coextl.IConfigCoexSaveObject;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.io.BufferedReader;
import java.io.Reader;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.TransactionListener;
import matrix.util.MatrixException;

/**
 * CoexTransactionListener is the abstract TransactionListener
 * 
 */
public abstract class CoexTransactionListener implements TransactionListener
{
	/**
	 * listenerImplementations is a set of concrete implementations of IConfigTransactionListener
	 * to be instantiated in the constructor.
	 */
	protected IConfigTransactionListener[] listenerImplementations;
	
	public void onStart(Context context)
	{
		ConfigTrace.Trace("MasterExpression","Start Coex Transaction Listener onStart, nothing to do");
	}
	
	public void onAbort(Context context)
	{
		ConfigTrace.Trace("MasterExpression","Start Coex Transaction Listener onAbort, nothing to do");
	}
	
	/**
	 * Subclasses must fill listenerImplementations before a commit. With a null array the loop
	 * throws, and that exception is caught and aborts like any other failure.
	 */
	public void onCommit(Context context) throws MatrixException
	{
		try(ConfigTrace trace = ConfigTrace.getInstance("MasterExpression"))
		{
			IConfigCoexSaveObject saveObject = getSaveObject();

			try
			{
				for(IConfigTransactionListener tl : listenerImplementations)
				{
					collectData(context, tl, saveObject);
				}
				
				saveObject.save(context);
				
			}
			catch(Exception e)
			{
				trace.trace("CFG error in CoexTransactionListener.onCommit(), aborting transaction",e);
				// Aborts before rethrowing, so a failure in any collector or in save ends the
				// transaction instead of letting it commit.
				context.abort();
				throw new MatrixException(e);
			}
			
		}
	}
	
	private void collectData(Context context, IConfigTransactionListener tl, IConfigCoexSaveObject saveObject) throws Exception
	{
		try(ConfigTrace trace = ConfigTrace.getInstance("MasterExpression"))
		{
			// Requests the report section named by the listener's schema info, dumped with '|' as
			// separator, which the split below relies on.
			String command = "print transaction report select "+tl.getSchemaInfo().name()+" dump $1";
			
			trace.traceMQL(command,new String[]{"|"});
			
			try( Reader rec = MQLCommand.runCommandStream(context, command,"|");)
			{
				try 
				(
						BufferedReader bufReader = new BufferedReader(rec);
				)
				{
					String line = bufReader.readLine();
					trace.trace("line: "+line);
					// An empty report, or a first line without '|', returns early. In that case
					// neither prepare nor collectData runs for this listener.
					if(line == null || ! line.contains("|")) return;

					// prepare runs once per listener, before the first collectData call.
					tl.prepare(context);
					
					do
					{
						trace.trace("Report value: "+line);
						// Uses the second '|'-separated field as the type, so a line "x|Part|y"
						// yields "Part".
						String type = line.split("\\|")[1];
						trace.trace("Entering collectData()");
						tl.collectData(context, type, saveObject);
					}
					while((line = bufReader.readLine()) != null);
				}
			}
		}
	}
	
	/**
	 * To be implemented in each lower class to provide the save object
	 * @return the saveObject receiving the collected data
	 */
	protected abstract IConfigCoexSaveObject getSaveObject();
}
