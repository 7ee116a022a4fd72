package com.pribedex.querygrid.commons.udsmessages;

import java.util.HashMap;
import java.util.Map;

// hashmap inherits equals
public class UDSSectionQueryStats extends HashMap<String,String>
{
	private static final long serialVersionUID = 1L;

	// TODO add stricter typing - throw exception on bad type
	final String[] getKeysAndValues()
	{
		// Two slots per entry: three entries give a six-element array.
		String[] outVal = new String[this.size() * 2];
		int i = 0;
        // Pairs come out in HashMap iteration order, which is unspecified. A key always sits
        // directly before its value.
        for (Map.Entry<String, String> entry : this.entrySet()) {
        	String key = entry.getKey();
        	String value = entry.getValue();
        	outVal[i++] = key;
           	outVal[i++] = value;
        }
		
		return outVal;
	}
}
