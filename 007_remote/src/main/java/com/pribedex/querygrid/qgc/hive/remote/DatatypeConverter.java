/*
 * Maps a column's global type code to a Hive DDL type name, reading length, precision, scale and
 * nested base columns from the Column as needed. Unsupported types, Time, and Number without
 * precision raise SQLException instead of returning a name. Row and Map types recurse into their
 * base columns, so nested structures produce nested Hive type strings.
 */
package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.sql.SQLException;

class DatatypeConverter
{
    private DatatypeConverter() {

    }

    /**
     * Translates a global data type to a String representation of its hive database equivalent.
     *
     */
    public static String globalToHiveTypesString(Column col) throws SQLException
    {
        // GlobalTypes.fromInt turns the stored integer code back into the enum the switch
        // dispatches on.
        GlobalTypes gType = GlobalTypes.fromInt(col.getGlobalTypes());
        switch (gType) {
            case G_BigInt:
                return "BIGINT";

            case G_ByteInt:
                return "TINYINT";

            case G_Byte:
            case G_Varbyte:
            case G_Blob:
                return "BINARY";

            case G_Boolean:
                return "BOOLEAN";

            case G_Float:
                return "FLOAT";

            case G_Integer:
                return "INT";

            case G_Double:
                return "DOUBLE";

            case G_SmallInt:
                return "SMALLINT";

            case G_Varchar_UTF16:
                // UTF-16 lengths are held in bytes, two per character, so halving yields
                // characters: a length of 20 gives VARCHAR(10), and an odd 21 rounds down to 10 by
                // integer division.
                return "VARCHAR(" + col.getLength() / 2 + ")";

            case G_Varchar_UTF8:
            case G_Varchar_Latin:
                // Latin and UTF-8 lengths pass through unchanged.
                return "VARCHAR(" + col.getLength() + ")";

            case G_Char_UTF16:
                return "CHAR(" + col.getLength() / 2 + ")";

            case G_Char_Latin:
            case G_Char_UTF8:
                return "CHAR(" + col.getLength() + ")";

            case G_Number:
                // A precision below 1 means the Number has no usable precision, so precision 0
                // throws here; precision 10 with scale 2 continues to the decimal case and gives
                // DECIMAL(10,2).
                if (col.getPrecision() < 1) {
                    throw new SQLException("Number without precision and scale is not supported in hive connector");
                }
                // purposely no break because of the fall through,
                // we want to run the code in decimal case for this condition

            case G_Decimal:
                return "DECIMAL(" + col.getPrecision() + "," + col.getScale() + ")";

            case G_Date:
                return "DATE";

            // Hive does not have a way to handle time types, so must be skipped until proper fix can be found
            case G_Time:
                throw new SQLException("Time data type is not supported in Hive connector, avoid interacting with tables on the target DB that contain the Time type");

            case G_TimeStamp:
                return "TIMESTAMP";
            case G_Row:
                // Builds STRUCT<name:type,...> by recursing on each base column; fields a
                // (integer) and b (Latin varchar of length 5) yield STRUCT<a:INT,b:VARCHAR(5)>.
                StringBuilder s = new StringBuilder("STRUCT<");
                Column[] cols = col.getBaseTypes();
                // The first field is written without a leading comma, and cols[0] is read
                // unconditionally, so the base column array is expected to hold at least one
                // entry.
                s.append(cols[0].getName() + ":" + DatatypeConverter.globalToHiveTypesString(cols[0]));
                if (cols.length > 1) {
                    for (int i = 1; i < cols.length; i++) {
                        s.append(","+cols[i].getName() + ":" + DatatypeConverter.globalToHiveTypesString(cols[i]));
                    }
                }
                s.append(">");
                return s.toString();
            case G_Map:
                // Base column 0 supplies the key type and base column 1 the value type.
                return "MAP<" + DatatypeConverter.globalToHiveTypesString(col.getBaseTypes()[0]) + "," + DatatypeConverter
                        .globalToHiveTypesString(col.getBaseTypes()[1]) + ">";
            case G_Clob_UTF16:
            case G_Clob_Latin:
            case G_STGeometry:
            case G_JSON:
            case G_JSON_Latin:
            case G_JSON_UTF16:
            case G_XML:
            case G_Array:
            case G_Array_VC:
            case G_Array_VC_UTF16:
            case G_Array_VC_Latin:
                // Large text, JSON, XML, geometry and every array kind, including typed arrays,
                // are exposed to Hive as plain STRING.
                return "STRING";
            default:
                // Any other global type lands here and is rejected with its name and the column
                // name in the message.
                throw new SQLException(
                        "Type " + gType + " for " + col.getName() + " is not supported in remote connector");
        }
    }
}
