/*
 * Builds, once at class load, a table from each source type to the list of target types it may be
 * written to, and answers membership queries against it through map. Several source types share
 * one list instance, so within such a group each member converts to each other member. Types
 * absent from the table, such as the array, row, JSON and character-set codes, convert to nothing.
 */
package com.pribedex.querygrid.rc2.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each source type to the target types it may be written to. A source with no entry is not
 * convertible at all, and map() returns false for that case.
 */
public class TypeMap {
    /**
     * Keyed by source type; each value list also contains its own key, so every listed type
     * converts to itself. The table is filled only by populateMap, and map only reads it.
     */
    private static Map<GlobalTypes, List<GlobalTypes>> typemap = new HashMap<>();
    static {
            populateMap();
    }

    private static void populateMap() {
        List<GlobalTypes> l = new ArrayList<>();
        l.add(GlobalTypes.G_NONE);
        typemap.put(GlobalTypes.G_NONE,l);

        l = new ArrayList<>();
        // Integer types only widen: G_Integer reaches G_BigInt but not G_SmallInt, and G_BigInt
        // reaches only itself.
        l.add(GlobalTypes.G_Integer);
        l.add(GlobalTypes.G_BigInt);
        typemap.put(GlobalTypes.G_Integer,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_BigInt);
        typemap.put(GlobalTypes.G_BigInt,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_SmallInt);
        l.add(GlobalTypes.G_Integer);
        l.add(GlobalTypes.G_BigInt);
        typemap.put(GlobalTypes.G_SmallInt,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_ByteInt);
        l.add(GlobalTypes.G_SmallInt);
        l.add(GlobalTypes.G_Integer);
        l.add(GlobalTypes.G_BigInt);
        // G_ByteInt additionally maps to G_Boolean, and the G_Boolean entry below maps back to
        // G_ByteInt.
        l.add(GlobalTypes.G_Boolean);
        typemap.put(GlobalTypes.G_ByteInt,l);

        l = new ArrayList<>();
        // One list is shared by these four numeric types, so for example G_Decimal to G_Float and
        // G_Float to G_Number are both allowed.
        l.add(GlobalTypes.G_Double);
        l.add(GlobalTypes.G_Float);
        l.add(GlobalTypes.G_Decimal);
        l.add(GlobalTypes.G_Number);
        typemap.put(GlobalTypes.G_Double,l);
        typemap.put(GlobalTypes.G_Float,l);
        typemap.put(GlobalTypes.G_Decimal,l);
        typemap.put(GlobalTypes.G_Number,l);

        l= new ArrayList<>();
        // Fixed, variable and large binary types form one interchangeable group.
        l.add(GlobalTypes.G_Byte);
        l.add(GlobalTypes.G_Varbyte);
        l.add(GlobalTypes.G_Blob);
        typemap.put(GlobalTypes.G_Byte,l);
        typemap.put(GlobalTypes.G_Varbyte,l);
        typemap.put(GlobalTypes.G_Blob,l);

        l=new ArrayList<>();
        l.add(GlobalTypes.G_Boolean);
        l.add(GlobalTypes.G_ByteInt);
        typemap.put(GlobalTypes.G_Boolean,l);

        l= new ArrayList<>();
        // All nine Latin, UTF8 and UTF16 char, varchar and clob types share this list;
        // G_LongVarchar and the Kanji and graphic types have no entry.
        l.add(GlobalTypes.G_Char_Latin);
        l.add(GlobalTypes.G_Char_UTF8);
        l.add(GlobalTypes.G_Char_UTF16);
        l.add(GlobalTypes.G_Varchar_Latin);
        l.add(GlobalTypes.G_Varchar_UTF8);
        l.add(GlobalTypes.G_Varchar_UTF16);
        l.add(GlobalTypes.G_Clob_Latin);
        l.add(GlobalTypes.G_Clob_UTF8);
        l.add(GlobalTypes.G_Clob_UTF16);
        typemap.put(GlobalTypes.G_Char_Latin,l);
        typemap.put(GlobalTypes.G_Char_UTF8,l);
        typemap.put(GlobalTypes.G_Char_UTF16,l);
        typemap.put(GlobalTypes.G_Varchar_Latin,l);
        typemap.put(GlobalTypes.G_Varchar_UTF8,l);
        typemap.put(GlobalTypes.G_Varchar_UTF16,l);
        typemap.put(GlobalTypes.G_Clob_Latin,l);
        typemap.put(GlobalTypes.G_Clob_UTF8,l);
        typemap.put(GlobalTypes.G_Clob_UTF16,l);

        l= new ArrayList<>();
        // Time and timestamp types, with or without time zone, convert freely among themselves,
        // while G_Date is kept in a group of its own.
        l.add(GlobalTypes.G_Time);
        l.add(GlobalTypes.G_TimeWithTimeZone);
        l.add(GlobalTypes.G_TimeStampWithTimeZone);
        l.add(GlobalTypes.G_TimeStamp);
        typemap.put(GlobalTypes.G_Time,l);
        typemap.put(GlobalTypes.G_TimeWithTimeZone,l);
        typemap.put(GlobalTypes.G_TimeStamp,l);
        typemap.put(GlobalTypes.G_TimeStampWithTimeZone,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_Date);
        typemap.put(GlobalTypes.G_Date,l);

        l = new ArrayList<>();
        // Each interval type and G_Period maps only to itself, so no interval converts to another
        // interval unit.
        l.add(GlobalTypes.G_IntervalYear);
        typemap.put(GlobalTypes.G_IntervalYear,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalMonth);
        typemap.put(GlobalTypes.G_IntervalMonth,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalDay);
        typemap.put(GlobalTypes.G_IntervalDay,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalHour);
        typemap.put(GlobalTypes.G_IntervalHour,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalMinute);
        typemap.put(GlobalTypes.G_IntervalMinute,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalSecond);
        typemap.put(GlobalTypes.G_IntervalSecond,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalYearToMonth);
        typemap.put(GlobalTypes.G_IntervalYearToMonth,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalDayToHour);
        typemap.put(GlobalTypes.G_IntervalDayToHour,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalDayToMinute);
        typemap.put(GlobalTypes.G_IntervalDayToMinute,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalDayToSecond);
        typemap.put(GlobalTypes.G_IntervalDayToSecond,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalHourToMinute);
        typemap.put(GlobalTypes.G_IntervalHourToMinute,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalHourToSecond);
        typemap.put(GlobalTypes.G_IntervalHourToSecond,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_IntervalMinuteToSecond);

        typemap.put(GlobalTypes.G_IntervalMinuteToSecond,l);

        l = new ArrayList<>();
        l.add(GlobalTypes.G_Period);
        typemap.put(GlobalTypes.G_Period,l);
    }
    /**
     * Returns false when source has no entry, for example G_Array, G_JSON or
     * G_SmallInt's neighbour G_Graphic. Returns true only when target is in source's list.
     */
    public static boolean map(GlobalTypes source, GlobalTypes target) {
        // HashMap.get yields null for an absent key, including a null source, which the null check
        // turns into false; e.g. map(G_SmallInt, G_BigInt) is true while map(G_BigInt, G_SmallInt)
        // is false.
        List<GlobalTypes> types = typemap.get(source);
        return types != null && types.contains(target);
    }
    private TypeMap() {}
}
