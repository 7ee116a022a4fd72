/*
 * Maps a connector Column's global type code to a Spark SQL type name, as a static-only utility
 * with no instances. Text-like, JSON, XML, geometry and array types become STRING, and byte and
 * large-object types become BINARY. MAP and STRUCT are built by recursing into the column's base
 * types, so nested rows and maps yield nested type strings.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.sql.SQLException;

public class DatatypeConverter {

   private DatatypeConverter() {
       // Hide public constructor
   }

   /**
    * Throws SQLException for any global type not listed below, and also for a Number type whose
    * precision is below 1.
    */
   public static String globalToSparkTypesString(Column col) throws SQLException {
        GlobalTypes gTypes = GlobalTypes.fromInt(col.getGlobalTypes());
        switch(gTypes) {
            case G_Char_UTF16:
            case G_Char_Latin:
            case G_Clob_Latin:
            case G_Clob_UTF16:
            case G_Varchar_Latin:
            case G_Varchar_UTF16:
            case G_STGeometry:
            case G_Array: return "STRING";
            case G_SmallInt: return "SMALLINT";
            case G_Integer: return "INT";
            case G_BigInt: return "BIGINT";
            // A Number with a precision of at least 1 has no return here and falls through into
            // the Decimal case, so a Number of precision 10 and scale 2 becomes DECIMAL(10,2).
            case G_Number: {
                if (col.getPrecision() < 1) {
                    throw new SQLException( "Initiator's column: " + col.getName() + " has a Number type that lacks precision and thus is not supported by the QueryGrid Spark connector.");
                }
            }
            case G_Decimal: return "DECIMAL(" + col.getPrecision() +"," + col.getScale() + ")";
            case G_Boolean: return "BOOLEAN";
            case G_ByteInt: return "TINYINT";
            case G_TimeStamp: return "TIMESTAMP";
            case G_Date: return "DATE";
            case G_Float: return "FLOAT";
            case G_Double: return "DOUBLE";
            // Needs at least two base types, the first used as the key and the second as the
            // value; a map of INT to VARCHAR gives MAP<INT,STRING>.
            case G_Map: return "MAP<" + globalToSparkTypesString(col.getBaseTypes()[0]) + "," + globalToSparkTypesString(col.getBaseTypes()[1]) + ">";
            case G_Row: {
                StringBuilder s = new StringBuilder("STRUCT<");
                Column[] cols = col.getBaseTypes();
                // Needs at least one base column, since cols[0] is read unconditionally. The first
                // field is written without a leading comma so the list has no stray separator;
                // fields a:INT and b:VARCHAR give STRUCT<a:INT,b:STRING>.
                s.append(cols[0].getName() + ":" + globalToSparkTypesString(cols[0]));
                if (cols.length > 1) {
                    for (int i = 1; i < cols.length; i++) {
                        s.append("," + cols[i].getName() + ":" + globalToSparkTypesString(cols[i]));
                    }
                }
                s.append(">");
                return s.toString();
            }
            case G_JSON:
            case G_JSON_Latin:
            case G_JSON_UTF16:
            case G_Array_VC:
            case G_Array_VC_UTF16:
            case G_Array_VC_Latin:
            case G_XML: return "STRING";
            case G_Blob:
            case G_Byte:
            case G_Varbyte: return "BINARY";
            default: throw new SQLException( "Type for " + col.getName() +  " is not supported in remote connector");
        }
    }
}
