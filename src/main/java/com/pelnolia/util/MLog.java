/*
 * A single shared logger that prefixes each message with the calling class and method and writes
 * it to the Android log under one tag. init must run before getInstance returns anything but null,
 * and a later init replaces the instance. log writes only to the system log. clear empties the
 * in-memory MLogItem list and the private log file, and dumpToSdcard copies that private file line
 * by line to external storage.
 */
package com.pelnolia.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

public class MLog {    
    
    private LinkedList<MLogItem> logData;
    private Context _context = null;
    private static MLog instance = null;
    
    //logging levels

    public static final int INFO = 0;
    /**
     * With INFO these values index MLogItem.types, so their order must stay INFO, DEBUG, ERROR,
     * VERBOSE as 0 to 3.
     */
    public static final int DEBUG = 1;
    public static final int ERROR = 2;
    public static final int VERBOSE = 3;

    
    private static final String TAG = "MkLoopApp";
    private static final String FILENAME = "mkloop.log";
    /**
     * Directory below the external storage root where dumpToSdcard writes FILENAME.
     */
    private static final String SDCARD_DIR = "/Android/data/com.pelnolia.util/files";

     
    private MLog(Context context) {
            
        _context = context;               
        setLogData(new LinkedList<MLogItem>());
    
    }
    
    public static void init(Context context) {
    	
    	// A second init replaces the instance; references obtained earlier keep the old context.
    	instance = new MLog(context);
    	
    }
   
    /**
     * Returns null until init has run.
     */
    public static MLog getInstance() {        
        return instance;
    }
    
    public synchronized void log(int type, String msg) {
        
        Date date = new Date();
        
        StackTraceElement[] stackTraceElements = new Throwable().fillInStackTrace().getStackTrace();
        // Index 0 is log itself, so index 1 is its caller; a call from
        // SmsDispatcherService.onHandleIntent is prefixed
        // "com.pelnolia.services.SmsDispatcherService.onHandleIntent: ".
        StackTraceElement caller = stackTraceElements[1];
        
        String callerName = caller.getClassName() + "." + caller.getMethodName();        
        msg = callerName + ": " + msg;
        
        //log to system
        
        switch(type) {	        	 
				    case INFO:
				        Log.i(TAG, msg);
				        break;
				    case DEBUG:
				        Log.d(TAG, msg);
				        break;
				    case ERROR:
				        Log.e(TAG, msg);
				        break;
				    case VERBOSE:
				        Log.v(TAG, msg);
				        break;            
        }
        
    }
    
   public synchronized boolean dumpToSdcard() {
        
        String state = Environment.getExternalStorageState();
        boolean success = false;
        
        // Without mounted external storage nothing is written and false is returned.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File (sdCard.getAbsolutePath() + SDCARD_DIR);
            dir.mkdirs();
            
            File file = new File(dir, FILENAME);
            BufferedWriter bOut = null;
            BufferedReader bIn = null;
            
            try {
                          
                
                FileOutputStream fOut = new FileOutputStream(file);
                bOut = new BufferedWriter(new FileWriter(fOut.getFD()));                        
                
                // If the private file is missing, FileNotFoundException is logged and false is
                // returned, after the destination file has already been opened and emptied.
                FileInputStream fInp = _context.openFileInput(FILENAME);       
                bIn = new BufferedReader(new FileReader(fInp.getFD()));                        
                String line = "";
                
                while((line = bIn.readLine()) != null) {
                    bOut.write(line);
                    bOut.newLine();
                }       
                
                bOut.close();
                bIn.close();
                      
                // success becomes true only after every line was copied and both streams closed.
                success = true;
                
            } catch (FileNotFoundException e) {                
                log(MLog.ERROR, e.getMessage());
            } catch (IOException e) {
                log(MLog.ERROR, e.getMessage());
            } finally {
                // Closes what was opened when a failure skipped the closes above. Each close has
                // its own try, so a writer whose close fails again still lets the reader close.
                try {
                    if(bOut != null)
                        bOut.close();
                } catch (IOException e) {
                    log(MLog.ERROR, e.getMessage());
                }
                try {
                    if(bIn != null)
                        bIn.close();
                } catch (IOException e) {
                    log(MLog.ERROR, e.getMessage());
                }
            }
            
        }
        
        return success;
        
    }
   
   public synchronized void clear() {
	   
	   // The in-memory list is emptied even when no context is set.
	   getLogData().clear();
	   
	   if(_context != null) {
		   
		   try {			
				// Opening in MODE_PRIVATE without append truncates the file, so writing no bytes
				// leaves it empty.
				FileOutputStream fos = _context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				fos.write("".getBytes());
				fos.close();
			    
			} catch (FileNotFoundException e) {			
				e.printStackTrace();
			} catch (IOException e) {			
				e.printStackTrace();
			}
		   
	   }
	   
   }

 public void setLogData(LinkedList<MLogItem> logData) {
    this.logData = logData;
  }

  public LinkedList<MLogItem> getLogData() {
    return logData;
  }
  
}
