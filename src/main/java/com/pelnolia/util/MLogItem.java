/*
 * One log entry holding level, message, time and an optional caller, which toString renders as
 * bracketed fields on one line.
 */
package com.pelnolia.util;

import java.util.Date;

public class MLogItem {
    
    /**
     * toString indexes this by type, so a type outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException there.
     */
    public static final String[] types = {"INFO", "DEBUG", "ERROR", "VERBOSE"};
    
    private String _msg;
    private int _type;
    private String _caller;
    private Date _time;
    
    public MLogItem(int type, String msg, Date time) {
        _type = type;
        _msg = msg;
        _time = time;
    }
    
    public MLogItem(int type, String msg, Date time, String caller) {
        this(type, msg, time);        
        setCaller(caller);
    }
    
    public String getMsg() {
        return _msg;
    }
    
    public int getType() {
        return _type;
    }
    
    public Date getTime() {
        return _time;
    }
    
    @Override
    public String toString() {
        
        String data = "[" + _time.toString() + "]";
        data += " [" + types[_type] + "]";
        // The caller field is left out when null; with one, a line reads "[time] [DEBUG] [Foo.bar]
        // [hi]" followed by a newline.
        data += (_caller != null) ? " [" + _caller + "]" : "";                
        data += " [" + _msg + "]";
        data += "\n";
        
        return data;
        
    }

  public void setCaller(String caller) {
    this._caller = caller;
  }

  public String getCaller() {
    return this._caller;
  }
    
}
