/*
 * Declares only a private string-to-string map named list.
 */
package com.pelnolia.core;

import java.util.Map;

public class AutomaticResponse {

	
	private Map<String, String> list; 
}
