/*
 * Parses a JSON object of language names to locale strings and answers lookups in both directions.
 */
package com.pelnolia.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageLocaleList {
	
	private Map<String, String> _mapping;
	
	public LanguageLocaleList(String jsonLanguages) {
		
		Gson gson = new Gson();
		
		try {
			Type type = new TypeToken<Map<String,String>>(){}.getType();
			// A parse exception leaves an empty map, so lookups find nothing.
			_mapping = gson.fromJson(jsonLanguages, type);
		} catch (Exception e) {
			e.printStackTrace();
			_mapping = new HashMap<String, String>();
		}
		
	}
		
	/**
	 * A direct key lookup that gives null for an unknown language.
	 */
	public String getLocaleString(String language) {
		return _mapping.get(language);
	}
	
	
	/**
	 * The reverse lookup scans every entry; if two languages share a locale, the first in
	 * iteration order wins, and no match gives null.
	 */
	public String getLanguageString(String locale) {
		
		for(Map.Entry<String, String> entry : _mapping.entrySet()) {
			
			if(entry.getValue().equals(locale)) {				
				return entry.getKey();
			}
			
		}
		
		return null;
		
	}
	
	public List<String> getLanguageList() {

		List<String> languageList = new ArrayList<String>();
		
		for(String language : _mapping.keySet()) {			
			// A new list of the keys, in the map's iteration order.
			languageList.add(language);
		}
		
		return languageList;
		
	}


}
