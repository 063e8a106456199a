/*
 * Holds a country-to-dialing-code map parsed from JSON, in which underscores stand for spaces in
 * country names, and converts names both ways on lookup and listing.
 */
package com.pelnolia.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryCodes {
		
	private static final char SPACE_PLACEHOLDER = '_';
	
	private Map<String, String> _codes;
	
	public CountryCodes(String jsonCodes) {
		
		Gson gson = new Gson();
		
		try {
			Type type = new TypeToken<Map<String,String>>(){}.getType();
			// A parse exception leaves an empty map, so lookups return null rather than failing.
			_codes = gson.fromJson(jsonCodes, type);
		} catch (Exception e) {
			e.printStackTrace();
			_codes = new HashMap<String, String>();
		}
		
	}
	
	public String getCountryCode(String country) {
		
		// Spaces are swapped for underscores to match stored keys: "New Zealand" looks up
		// "New_Zealand", and a stored "64" comes back as "+64". An unknown country gives null.
		String countryCode = _codes.get(country.replace(' ', SPACE_PLACEHOLDER));
		return (countryCode == null) ? null : "+" + countryCode;
		
	}
	
	public List<String> getCountryList() {

		List<String> countryList = new ArrayList<String>();
		
		for(String s : _codes.keySet()) {			
			// Underscores become spaces again, and the order follows the map's key set rather than
			// any sort.
			countryList.add(s.replace(SPACE_PLACEHOLDER, ' '));
		}
		
		return countryList;
		
	}
	

}
