/*
 * Writes debug messages to Logcat and, once start has run, also appends them to a timestamped text
 * file on external storage. All state is static: start sets the context, file and counter and
 * turns debugOn on. Every later file write opens the file in append mode. Each file entry is
 * prefixed with a newline, the running counter and "__"; the first log after start writes
 * "\n0__msg".
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger
{
	public static int lineCount;
	public static File logFile;
	public static Context appContext;
	public static boolean debugOn = false;
	
	public static void log(String msg)
	{
		if(debugOn)
		{
			appendLine("\n"+lineCount+"__"+msg);
			lineCount++;
		}
		Log.d("mmmm",msg);
	}
	
	/**
	 * Unlike log, this writes nothing at all, not even to Logcat, while debug mode is off.
	 */
	public static void logSecret(String msg)
	{
		if(debugOn)
			log(msg);
	}

	public static void appendLine(String content)
	{
		Log.d("mmmm", content);
		try
		{
			OutputStreamWriter fWriter;
			fWriter = new OutputStreamWriter(new FileOutputStream(logFile,true));
			BufferedWriter writer = new BufferedWriter(fWriter);
			writer.write(content);
			writer.close();
		}
		catch (IOException e) 
		{
			// A failed write shows a toast for that entry instead of throwing; only IOException is
			// caught here.
			Toast.makeText(appContext, "file append exception:\n"+e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	public static void start(Context ctx)
	{
		String fileName = "";
		String directory = "";
		String fullPath = "";
		try
		{	
			appContext = ctx;
			lineCount = 0;
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			fileName = "log_grapes_"+timeStamp+".txt";
			
			// If the folder cannot be created, only a toast is shown. debugOn still becomes true,
			// so later writes reach appendLine and its catch.
			directory =  Environment.getExternalStorageDirectory() +File.separator +"Grapes"+ File.separator +"Log" + File.separator;
			File fileDir = new File(directory);
			if(!fileDir.exists())
				if(!fileDir.mkdirs())
					Toast.makeText(appContext, "Error: Directory mkdirs false", Toast.LENGTH_SHORT).show();
			
			fullPath = directory + fileName;
			logFile = new File(fullPath);
			Toast.makeText(appContext, "Debug mode is on", Toast.LENGTH_SHORT).show();
			debugOn = true;
			Toast.makeText(ctx,"Log file created: "+fullPath, Toast.LENGTH_SHORT).show();
		}
		catch(Exception ex)
		{
			Toast.makeText(appContext, "Exception in file create:" + ex.toString(), Toast.LENGTH_SHORT).show();
		}

		try 
		{
			// If the first block failed before logFile was set, this open throws and is caught
			// with a toast.
			FileOutputStream out = new FileOutputStream(logFile,true);
			PrintStream printStream = new PrintStream(out);
			printStream.print("--log start--\n");
			out.close();
		}
		catch (Exception e) 
		{
			Toast.makeText(appContext, "log file create exception:\n"+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void logException(Exception ex)
	{
		if(debugOn)
		{
			java.io.StringWriter errors = new java.io.StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			appendLine("\n"+ lineCount+ "__"+ errors.toString());
			lineCount++;	
		}
		ex.printStackTrace();
	}
	
	public static void logExceptionWithMessage(String msg, Exception ex)
	{
		if(debugOn)
		{
			// Uses two counter values, one for the message and one for the stack trace, for
			// example 4 and 5.
			String line = "\n"+ lineCount+ "__"+ msg;
			lineCount++;	
			java.io.StringWriter errors = new java.io.StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			appendLine(line + "\n"+ lineCount+ "__"+ errors.toString());
			lineCount++;
		}
		ex.printStackTrace();
	}
}
