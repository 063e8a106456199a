/*
 * Describes one tip as a type, TEXT_TYPE (1) or IMAGE_TYPE (2), plus an int resource id. toString
 * prints both, so type 2 with resource 5 gives "type: 2 resource: 5 " with a trailing space.
 */
package com.pelnolia.core;

public class AppTip {

	public static final int TEXT_TYPE = 1;
	public static final int IMAGE_TYPE = 2;
	private int _type = TEXT_TYPE;
	private int _resource;
	public void setType(int _type) {
		this._type = _type;
	}
	public int getType() {
		return _type;
	}
	public void setResourceId(int _resource) {
		this._resource = _resource;
	}
	public int getResourceId() {
		return _resource;
	} 
	public AppTip(int type, int resource){
		_type=type;
		_resource = resource;
	}
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append("type: ").append(_type).append(" ");
		b.append("resource: ").append(_resource).append(" ");
		return b.toString();
	}
}
