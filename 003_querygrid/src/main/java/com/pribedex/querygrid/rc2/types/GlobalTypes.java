/*
 * Enumerates the global column type codes, each constant holding a fixed integer from 0 to 74 that
 * fromInt maps back to the constant.
 */
package com.pribedex.querygrid.rc2.types;

public enum GlobalTypes {
    G_NONE(0),
    G_Integer(1),
    G_BigInt(2),
    G_ByteInt(3),
    G_SmallInt(4),
    G_Number(5),
    G_Decimal(6),
    G_Double(7),
    G_Float(8),
    G_Time(9),
    G_TimeWithTimeZone(10),
    G_TimeStamp(11),
    G_TimeStampWithTimeZone(12),
    G_Date(13),
    G_Byte(14),
    G_Varbyte(15),
    G_Blob(16),
    G_Boolean(17),
    G_Char_Latin(18),
    G_Varchar_UTF8(19),
    G_Varchar_UTF16(20),
    G_Clob(21),
    G_LongVarchar(22),
    G_CharSet(23),
    G_Vargraphic(24),
    G_LongVargraphic(25),
    G_XML(26),
    G_JSON(27),
    G_Array(28),
    G_Map(29),
    G_Row(30),
    G_IntervalYear(31),
    G_IntervalYearToMonth(32),
    G_IntervalDayToSecond(33),
    G_IntervalDay(34),
    G_IntervalDayToHour(35),
    G_IntervalDayToMinute(36),
    G_IntervalHour(37),
    G_IntervalHourToMinute(38),
    G_IntervalHourToSecond(39),
    G_IntervalMinute(40),
    G_IntervalMinuteToSecond(41),
    G_IntervalSecond(42),
    G_IntervalMonth(43),
    G_Period(44),
    G_Varchar_Latin(45),
    G_Char_UTF8(46),
    G_Char_UTF16(47),
    G_Array_VC(48),
    G_Struct(49),
    G_Struct_VC(50),
    G_Bit(51),
    G_Varbit(52),
    G_LongVarbit(53),
    G_Clob_Latin(54),
    G_Clob_UTF8(55),
    G_Clob_UTF16(56),
    G_JSON_Latin(57),
    G_JSON_UTF16(58),
    G_STGeometry(59),
    G_MBB(60),
    G_MBR(61),
    G_DatasetAvro(62),
    G_UDT(63),
    G_Array_VC_Latin(64),
    G_Array_VC_UTF16(65),
    G_DatasetCSV_Latin(66),
    G_DatasetCSV_UTF16(67),
    G_UDT_Latin(68),
    G_UDT_UTF16(69),
    G_Char_KanjiSJIS(70),
    G_Char_Kanji1(71),
    G_Varchar_KanjiSJIS(72),
    G_Varchar_Kanji1(73),
    G_Graphic(74)
;

    /**
     * Integer code of the constant; the codes are distinct, so fromInt finds at most one match.
     */
    private int gdtval;

    GlobalTypes(int val){gdtval = val;}
    public int getVal(){return gdtval;}
    /**
     * Scans values() in declaration order and returns the first constant whose code equals type,
     * or null when none does; for example fromInt(28) gives G_Array and fromInt(75) gives null, so
     * callers must handle null.
     */
    public static GlobalTypes fromInt(int type) {
        for(GlobalTypes item : GlobalTypes.values()) {
            if (item.getVal() == type) {
                return item;
            }
        }
        return null;
    }
}
