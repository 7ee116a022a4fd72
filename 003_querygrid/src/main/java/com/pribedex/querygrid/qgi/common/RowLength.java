/*
 * Estimates how many rows fit in a transfer buffer from the column types and lengths. A row counts
 * as the sum of its column lengths only when every column type is in the fixed-length set. Any
 * other type makes the whole row count as DEFAULT_ROW_LENGTH.
 */
package com.pribedex.querygrid.qgi.common;

import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.util.HashSet;
import java.util.Set;

public class RowLength
{
    private static final int ONE_ROW = 1;
    private static final int DEFAULT_ROW_LENGTH = 1024;
    
    /**
     * Filled once by the static block; membership is tested by the integer codes from GlobalTypes,
     * not by the enum constants.
     */
    private static Set<Integer> fixedLengthTypes = new HashSet<Integer>();
    static {
        //Number types
        fixedLengthTypes.add(GlobalTypes.G_Integer.getVal());
        fixedLengthTypes.add(GlobalTypes.G_BigInt.getVal());
        fixedLengthTypes.add(GlobalTypes.G_ByteInt.getVal());
        fixedLengthTypes.add(GlobalTypes.G_SmallInt.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Number.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Decimal.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Double.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Float.getVal());
        
        //Time Types
        fixedLengthTypes.add(GlobalTypes.G_Time.getVal());
        fixedLengthTypes.add(GlobalTypes.G_TimeWithTimeZone.getVal());
        fixedLengthTypes.add(GlobalTypes.G_TimeStamp.getVal());
        fixedLengthTypes.add(GlobalTypes.G_TimeStampWithTimeZone.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Date.getVal());
        
        //Byte and boolean types
        fixedLengthTypes.add(GlobalTypes.G_Byte.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Boolean.getVal());
        
        //Fixed length character types
        fixedLengthTypes.add(GlobalTypes.G_Char_Latin.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Char_UTF8.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Char_UTF16.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Char_KanjiSJIS.getVal());
        fixedLengthTypes.add(GlobalTypes.G_Char_Kanji1.getVal());
    }
    
    private RowLength(){}
    
    //Returns the length of a row if all columns are fixed length
    //otherwise returns DEFAULT_ROW_LENGTH
    public static long calculateRowLength(Column[] columns)
    {
        long rowLength = 0;
        for (Column column : columns)
        {
            if (!isFixedLengthType(column.getGlobalTypes()))
            {
                return DEFAULT_ROW_LENGTH;
            }
            rowLength += column.getLength();
        }
        return rowLength;
    }
    
    private static boolean isFixedLengthType(int type)
    {
        return fixedLengthTypes.contains(type);
    }
    
    //Calculates the max number of rows that fit in the buffer.
    //Returns 1 if a row is not smaller than the buffer.
    public static int maxNumRows(Column[] columns, int bufferSize)
    {
        long rowLength = calculateRowLength(columns);
        return ((bufferSize > rowLength) ? (int)(bufferSize/rowLength) : ONE_ROW);
    }
}
