/*
 * Replaces every '$' or '_' in a name either with a configured string or, by default, with the
 * longest of three fixed words that keeps the result within 31 characters.
 */
package com.selberix.cache;

/**
 * Converts names by replacing '$' and '_' characters in order to match naming conventions. 
 */

public class NameConversionUtil {

	private String uReplacement = null;
	private String dReplacement = null;
	
	/**
	 * Only '_' and '$' are accepted. Once a value is set, the length-based fallback is skipped for
	 * that character.
	 */
	public void setDefaultReplacement(char c, String value){
		switch (c){
		case '_':
			uReplacement = value;
			break;
		case '$':
			dReplacement = value;
			break;
		default:
			throw new IllegalArgumentException("No replacement policy for " + c);
					
		}
	}

	public String replaceDollars(String s){
		
		if ( dReplacement != null ) return replace (s, '$', dReplacement);
		
		// For example, "a$b" becomes "aDollarb" (8 characters) and is kept. If the result exceeds
		// 31 characters, "Dlr" and then "D" are tried, and the last result may still be longer.
		String out = replace (s, '$', "Dollar");
		if (out.length() > 31 ) out = replace (s, '$', "Dlr"); 
		if (out.length() > 31 ) out = replace (s, '$', "D"); 
		
		return out;
	}
	
	public String replaceUnderscores(String s){
		
		if ( uReplacement != null ) return replace (s, '_', uReplacement);
		
		String out = replace (s, '_', "Underscore");
		if (out.length() > 31 ) out = replace (s, '_', "Und"); 
		if (out.length() > 31 ) out = replace (s, '_', "U"); 
		
		return out;
	}
	
	public String replace(String s, char c, String value){
		// \Q and \E match the character literally. The value is a regex replacement, so a '$' or
		// '\' in it is interpreted by replaceAll.
		return s.replaceAll("\\Q" + c + "\\E", value);
	}

}
