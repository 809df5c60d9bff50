/*
 * Writes report lines to a file through one FileWriter, which a constructor opens and every print
 * method shares. The first constructor builds a unique timestamped name and traces any failure,
 * leaving the writer null. The second constructor uses the given name and throws if that file
 * already exists. Every print method writes and flushes at once, and printList renders each entry
 * as TXT or CSV according to the extension. While the writer is null every print is a no-op.
 */
package com.lanvebex.plm.config.checkers.infra.impl;

import com.lanvebex.plm.config.checkers.infra.itf.IConfigCheckerOutputData;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import matrix.db.Context;

public class ConfigCheckerReport 
{
	private String reportDirectory = null;
	private String reportName = null;	
	private String reportExtension = null;
	/**
	 * The writer stays null if opening failed; every print method checks for that and skips
	 * output.
	 */
	private FileWriter fileWriter = null;

	public ConfigCheckerReport(Context context, String reportDirectory, String reportName, String reportExtension)
	{
		ConfigTrace.TraceIn("ConfigCheckerInfra", "ConfigCheckerReport");
		
		this.reportDirectory = reportDirectory;
		this.reportName = reportName;
		this.reportExtension = reportExtension;
		
		Date dateNow = new Date();
		// The pattern gives 14 digits, year through seconds, so two reports created in the same
		// second get the same base name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		
		try 
		{
			// The base name is directory, separator, report name, "_", context user, "_",
			// timestamp. The extension is added inside the loop so the existence check uses the
			// full name.
			String fileNameToCreate = this.reportDirectory+File.separator+this.reportName+"_"+context.getUser().toString()+"_"+dateFormat.format(dateNow);
        	String reportExtensionDotExtension = "."+this.reportExtension;
        	
        	File report = null;
        	String fileName = null;

        	// Append "A" to the base name until no file with that name exists
        	do
        	{
            	fileName = fileNameToCreate + reportExtensionDotExtension;
        		ConfigTrace.Trace("ConfigCheckerInfra","fileName : "+fileName);
            	
        		report = new File(fileName);
            	
            	// Each collision adds one "A" to the base, so a second report in the same second
            	// becomes name_user_stampA.csv, then stampAA.csv.
            	if(report != null && report.exists())
            	{
            		fileNameToCreate+="A";
            	}            		
        	}
        	while(report != null && report.exists());
        	
	    	// Any exception here, including one from getUser, is caught below. The constructor
	    	// never throws, and the writer then stays null.
	    	fileWriter = new FileWriter(fileName);
		} 
		catch (Exception e) 
		{
			ConfigTrace.Trace("ConfigCheckerInfra", e);
		}
		
		ConfigTrace.TraceOut("ConfigCheckerInfra");
	}
	
    public ConfigCheckerReport(Context context,String reportDirectory, String reportName) throws Exception
    {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "ConfigCheckerReport");

		this.reportDirectory = reportDirectory;
		this.reportName = reportName;
		
    	String fileName = this.reportDirectory+File.separator+this.reportName;
		// The extension is the text after the last dot. If the path has no dot, lastIndexOf
		// returns -1 and the whole path becomes the extension, so printList writes only a line
		// separator for each entry.
		this.reportExtension = fileName.substring(fileName.lastIndexOf('.') + 1);
		ConfigTrace.Trace("ConfigCheckerInfra","fileName : "+fileName);
    	
    	File report = new File(fileName);
    	
    	// An existing file is refused here rather than overwritten.
    	if(report != null && report.exists())
    	{
			throw (new Exception("The file "+fileName+" already exists"));
    	}    		
    	
    	fileWriter = new FileWriter(fileName);

		ConfigTrace.TraceOut("ConfigCheckerInfra");
    }
    
    public void printLine(String lineToPrint)
    {
    	if(this.fileWriter != null)
    	{
    		StringBuilder sb = new StringBuilder();
    		sb.append(lineToPrint);
    		sb.append(System.lineSeparator());
    		
			try 
			{
				this.fileWriter.write(sb.toString());
				// Flushing on every call puts the content in the file even if close is never
				// reached.
				this.fileWriter.flush();
			} 
			catch (IOException e) 
			{				
				ConfigTrace.Trace("ConfigCheckerInfra", e);
			}
    	}
    }
    
    /**
     * All lines are joined and written in one call. A null array throws NullPointerException in
     * the loop, and a null element is written as the text "null".
     */
    public void printLines(String[] linesToPrint)
    {
    	if(this.fileWriter == null)
		{
			return;
		}
		
		StringBuilder stringBuilder = new StringBuilder();
		
		for (String lineToPrint : linesToPrint) 
		{
			stringBuilder.append(lineToPrint).append(System.lineSeparator());
		}	
		
		try 
		{
			this.fileWriter.write(stringBuilder.toString());
			this.fileWriter.flush();
		} 
		catch (IOException e) 
		{
			ConfigTrace.Trace("ConfigCheckerInfra", e);
		}
    }
    
    public void printEmptyLine()
    {
    	this.printLine("");
    }

    public void printList(List<IConfigCheckerOutputData> lstToPrint) 
    {
        ConfigTrace.TraceIn("ConfigCheckerInfra", "printList");

        if(this.fileWriter == null)
        {
            ConfigTrace.TraceOut("ConfigCheckerInfra");
            return;
        }
        
        // lstToPrint must not be null; null entries inside it are skipped without output.
        int size = lstToPrint.size();
        
        for (int i=0; i<size; i++) 
        {
            IConfigCheckerOutputData data = lstToPrint.get(i); 
            
            if(data == null)
            {
                continue;
            }
            
	        StringBuilder stringBuilder = new StringBuilder();
	        
	        // The extension is compared case-insensitively. Any extension other than TXT or CSV
	        // appends nothing, so each entry yields a blank line.
	        if(this.reportExtension.equalsIgnoreCase("TXT"))
	        {
	        	stringBuilder.append(data.getTXTOutput());
	        }
	        else if (this.reportExtension.equalsIgnoreCase("CSV"))
	        {
	        	stringBuilder.append(data.getCSVOutput());
	        }
	        
	        stringBuilder.append(System.lineSeparator());
	        
	        try 
	        {
	            this.fileWriter.write(stringBuilder.toString());
	            this.fileWriter.flush();
	        } 
	        catch (IOException e) 
	        {
	            ConfigTrace.Trace("ConfigCheckerInfra", e);
	        }
        }
        
        ConfigTrace.TraceOut("ConfigCheckerInfra");
    }
    
    public void close()
    {
		ConfigTrace.TraceIn("ConfigCheckerInfra", "close");
		
		try 
		{
	    	// The field is not cleared after close, so later print calls hit the closed stream and
	    	// their IOException is only traced.
	    	if(this.fileWriter != null)
	    	{
	    		this.fileWriter.flush();
	    		this.fileWriter.close();
	    	}
		} 
		catch (IOException e) 
		{
			ConfigTrace.Trace("ConfigCheckerInfra", e);
		}
		
		ConfigTrace.TraceOut("ConfigCheckerInfra");
    }
}
