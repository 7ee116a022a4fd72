/*
 * Maps each request kind to a fixed integer code and back. The static block indexes every constant
 * by its code, so get resolves a received code with one lookup.
 */
package com.pribedex.querygrid.qgi.common;

import java.util.HashMap;
import java.util.Map;

public enum RequestType
{
   listDatabases(0),
   listSchemas(1),
   listSchemasOrTables(2),
   listTables(3),
   listColumns(4),
   
   Select(5),
   Insert(6),
   ExplainSelect(7),
   ExplainSelectDBQL(8),
   ExplainInsert(9),
   ForeignQuery(10),
   SelectWithInsert(11),
   InsertWithCT(12),
   ExplainSelectWithInsert(13),
   StaticStats(14),
   DynamicStats(15),
   listFunctionDescr(16),
   ForeignFncSelect(17),
   ExplainForeignFncSelect(18),
   Undefined(19),
   InsertWithUniqueCT(20),
   ExplainSelectWithUniqueInsert(21);
    
    
    private int level;
    private static final Map<Integer,RequestType> rtMap; 

    static
    { 
        rtMap = new HashMap<Integer,RequestType>();
        for (RequestType rtEnum : RequestType.values()){
            rtMap.put(rtEnum.getValue(), rtEnum);
        }        
    }
    
    /**
     * Codes run from 0 to 21 with no gaps or repeats; a repeated code would leave get returning
     * only the constant put last.
     */
    private RequestType(int value) {
        this.level = value;
    }
    
    public int getValue() {
        return level;
    }
    
    /**
     * Returns null for a code with no constant, for example 22 or -1.
     */
    public static RequestType get(int val) {
        return rtMap.get(val);
    }
    
}
