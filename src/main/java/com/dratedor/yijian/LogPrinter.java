/*
 * Writes timestamped log lines to a per-day, per-type text file on external storage through one
 * background thread. P puts each line into a concurrent map keyed by System.nanoTime() and
 * notifies syncObj. The worker takes the smallest key, appends that line under the "writer" lock,
 * and waits on syncObj when the map is empty. start must run first: it opens the file and launches
 * the worker, and before that, or after stop, P drops lines. Creating a log file that does not
 * exist yet also deletes files older than the configured number of days.
 */
package com.dratedor.yijian;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class LogPrinter {
	private final String TAG = "LogPrinter";	
	private Context mCtx = null;
	/**
	 * Starts true so P ignores lines until start succeeds; it is volatile because the worker
	 * thread reads it to know when to exit.
	 */
	private volatile boolean bStop = true;
	private String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String SDCARD_APP_PATH = "";
	private String SDCARD_LOG_PATH = "";
	
	private Date curDate = null;
	private int curLogType = 0;
	private String strFilePath = "";
	
	
	private SimpleDateFormat myLogMsgSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat myLogNameSdf = new SimpleDateFormat("yyyy-MM-dd"); 
	
	private OutputStreamWriter writer = null;
	/**
	 * Cleared when the log file cannot be created or opened; start then does not launch the
	 * worker, and P drops lines.
	 */
	private boolean bWriteAvailable = true;
	
	private Object syncObj = new Object();
	
	private Thread LogPrintThread = null;
	private Runnable logPrintRunnable = null;
	
	/**
	 * Pending lines keyed by System.nanoTime(), so the smallest key is the oldest line.
	 */
	private ConcurrentHashMap<Long, String> mapLogMsg = new ConcurrentHashMap<Long, String>();
	
	public LogPrinter(Context context, int LOG_TYPE)
	{
		mCtx = context;
		SDCARD_APP_PATH = SDCARD_PATH + "/YiJian";
		SDCARD_LOG_PATH = SDCARD_APP_PATH + "/log";
		
		curLogType = LOG_TYPE;
		
		curDate = new Date();
		// The name is the day's date, an underscore and the log type, so type 2 gives <date>_2.txt
		// in the log folder.
		strFilePath = SDCARD_LOG_PATH + "/" + myLogNameSdf.format(curDate) + "_" + curLogType + ".txt";
		
		
		File appDir = new File(SDCARD_APP_PATH);
		if(!appDir.isDirectory())
		{
			if(!appDir.mkdirs())
				appDir.mkdirs();
		}
		
		//新建log目录
		File logDir = new File(SDCARD_LOG_PATH);
		if(!logDir.isDirectory())
		{
			if(!logDir.mkdirs())
				logDir.mkdirs();
		}	
		
		logPrintRunnable = new LogPrintRunnable();
		// The thread is only created here; start launches it.
		LogPrintThread = new Thread(logPrintRunnable);
    }
	
	private void CreateLogFile(String strFilePath)
	{
	    File logFile = new File(strFilePath);
	    if(!logFile.exists())
	    {
	    	//如果没有日志文件，新建并清理旧的日志文件
	    	try 
	    	{
	        	CleanOldLogs();
		    		
				if(!logFile.createNewFile())
					logFile.createNewFile();
			} 
	    	catch (IOException e) 
			{
	    		bWriteAvailable = false;
				e.printStackTrace();
				return;
			}
	    }	   
	    
	    // Locking on a string literal works because Java interns equal literals, so every
	    // synchronized("writer") in the class shares one lock, and the worker never writes while
	    // the writer is being replaced or closed.
	    synchronized("writer")
	    {
	    	try 
		    {
		    	if(writer!=null)
				{
		    		try 
		    		{
						writer.flush();
						writer.close();
					} 
		    		catch (IOException e) 
		    		{
						e.printStackTrace();
					}
				}

				// Opens in append mode, so restarting on the same day adds to the existing file.
				writer = new OutputStreamWriter(new FileOutputStream(strFilePath, true));
			} 
		    catch (FileNotFoundException e) 
			{
				bWriteAvailable = false;
				e.printStackTrace();
			}
	    }
	}
	
	public void start()
	{
		// Does nothing while already running; if the file cannot be opened, bStop stays true and
		// the thread is not started.
		if(bStop)
		{
			CreateLogFile(strFilePath);
			
			if(bWriteAvailable)
			{
				bStop = false;
				LogPrintThread.start();
			}
		}		
			
	}
	
	public void stop()
	{
		// The writer is closed and set to null before bStop is set; the worker then skips any
		// lines still queued, through its null check.
		synchronized("writer")
		{
			if(writer!=null)
			{
				try 
				{
					writer.flush();
					writer.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					writer = null;
				}
			}
		}
		
		bStop = true;
		synchronized(syncObj)
		{
			// Wakes the worker from its wait so it sees bStop and leaves its loop.
			syncObj.notify();
		}
	}
	
	public void CleanOldLogs()
	{
		String strLogPath = SDCARD_PATH + "/YiJian/log";
		CleanOldLogsInPath(strLogPath);
	}
	
	public static void CleanOldLogsInPath(String strPath)
	{
		Date dateNow = new Date();
		
		File DIR = new File(strPath);
		
		if(!DIR.exists() || !DIR.isDirectory()) return;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		File[] files= DIR.listFiles();
		
		if(files!=null)
		{
			for(File f : files)
			{
				if(!f.isDirectory())
				{
					String strFileName = f.getName();
					
					// A name of ten characters or fewer ends the whole scan, not just this file.
					if(strFileName==null || strFileName.length()<=10)
						return;
					
					Date dateOfFile = new Date();
					try
					{
						// The first ten characters are read as yyyy-MM-dd, the date the
						// constructor puts at the front of each file name.
						dateOfFile = sdf.parse(strFileName.substring(0,10));
					}
					catch(ParseException e) 
					{ 
						// On a parse failure dateOfFile keeps the current time, so the age below
						// is about zero and the file is kept.
						e.printStackTrace(); 
					}
					
					// The age in milliseconds is compared with the day count times 86,400,000 ms
					// per day; the long casts keep the product from overflowing int.
					if((dateNow.getTime()-dateOfFile.getTime()) > (long)Constants.CLEAN_LOG_DAYS_INTERVAL*(long)24*(long)3600*(long)1000 )	//大于30天就删除
					{
						f.delete();
					}
				}
			}
		}
	}
	
	public void E(String TAG, Exception e)
	{
		if(e!=null)
		{
			Throwable cause = e.getCause();
			
			P(TAG, e.toString());
			if(e.getStackTrace()!=null)
			{
				for(int i=0;i<e.getStackTrace().length;i++)
				{
					StackTraceElement stEle = e.getStackTrace()[i];
					P(TAG, "at " + stEle.toString());
				}
			}
			// Only the direct cause is printed, one level deep, after a "Caused by" line.
			if(cause!=null && cause.getStackTrace()!=null)
			{
				P(TAG,"Caused by");
				for(int i=0;i<cause.getStackTrace().length;i++)
				{
					StackTraceElement stEle = cause.getStackTrace()[i];
					P(TAG,stEle.toString());
				}
			}
		}
	}
	public void P(String TAG, String strInfo)
	{
		if(bStop) return;
		if(bWriteAvailable)
		{
			synchronized(syncObj)
			{
				// Each line joins the current time, the tag and the text, and goes into the map
				// under the lock so the notify cannot fall between the worker's empty check and
				// its wait.
				mapLogMsg.put(System.nanoTime(), myLogMsgSdf.format(new Date()) + " " + TAG + ": " + strInfo);
				syncObj.notify();
			}
		}
	}
	
	private class LogPrintRunnable implements Runnable 
    {
        @Override
        public void run() 
        {
            while(!bStop) 
            {
            	
            	while(mapLogMsg.size()!=0)
            	{
            		Iterator<Long> iter = mapLogMsg.keySet().iterator();
            		if(iter.hasNext())
            		{
            			// Collections.min picks the oldest pending key, so lines are written in
            			// the order P added them even though the map keeps no order.
            			long lTime = Collections.min(mapLogMsg.keySet());
            			String strMsg = mapLogMsg.get(lTime);
            			
            			//在writer同步区域内进行写操作
            			synchronized("writer")
	            	    {
	            	    	try {  	    		
	            	    		if (writer != null) {	// after stop() the lines left are dropped
								writer.write(strMsg);
								writer.write("\n");
	            	    		writer.flush();
	            	    		}
							} catch (IOException e) {
								e.printStackTrace();
							}
	            	    }
            			
            			// The entry is removed only after writing, so the inner loop ends once
            			// every queued line has been taken.
            			mapLogMsg.remove(lTime);
            		}
            	}

            	synchronized(syncObj)
                {
            		try 
            		{
            			if (mapLogMsg.isEmpty() && !bStop)	// a line put since the loop above has had its notify already
            				syncObj.wait();
        			} 
            		catch (InterruptedException e) 
        			{
        				e.printStackTrace();
        			}
                }
        		
            }           

        }
    }
}
