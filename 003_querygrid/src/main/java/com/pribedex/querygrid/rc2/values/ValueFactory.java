/*
 * Builds the Value object that reads and writes one column's data, chosen from the target column's
 * global type and, for some character types, from the source column's type and precision.
 * createValue switches over the target type to pick the Value subclass and the character encoding
 * it is given. Latin and UTF-16 CLOB targets are routed through getByteArrayVarValue, which also
 * inspects the source column. Any type without a case is rejected with a QGIException.
 */
package com.pribedex.querygrid.rc2.values;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

public class ValueFactory {
    private static final int PRECISION_38 = 38;

    /**
     * Private, so the class is used only through its static methods.
     */
    private ValueFactory() {
    }

    /**
     * Create a Value to hold data associated to target type
     *
     * @param c            targetColumn
     * @param sourceColumn actual data type in native APP
     * @return Value representing data type of the targetType
     */
    public static Value createValue(Column c, Column sourceColumn) {
        Value val;
        // Only the target column's type drives the switch; the source column matters just for the
        // VARCHAR and CLOB cases below, where an array source or a missing precision changes the
        // result.
        GlobalTypes type = GlobalTypes.fromInt(c.getGlobalTypes());
        switch (type) {
            case G_ByteInt:
                val = new ByteValue();
                break;
            case G_SmallInt:
                val = new ShortValue();
                break;
            case G_Integer:
                val = new IntValue();
                break;
            case G_BigInt:
                val = new LongValue();
                break;
            case G_Float:
                val = new FloatValue();
                break;
            case G_Double:
                val = new DoubleValue();
                break;
            case G_Boolean:
                val = new BooleanValue();
                break;
            // The three fixed-width character types share StringFixValue and differ only in the
            // encoding passed in; for example, G_Char_UTF8 gets UTF-8.
            case G_Char_Latin:
                val = new StringFixValue(ValueConstants.LATIN);
                break;
            case G_Char_UTF8:
                val = new StringFixValue(ValueConstants.UTF8);
                break;
            case G_Char_UTF16:
                val = new StringFixValue(ValueConstants.UTF16);
                break;
            // Geometry values are handled as variable-length text decoded as ISO-8859-1.
            case G_STGeometry:
                val = new StringVarValue(ValueConstants.LATIN, c.isArrayType());
                break;
            case G_Varchar_Latin:
                // A Latin VARCHAR target fed by a G_Array source becomes a Latin ArrayValue; any
                // other source gives a plain Latin StringVarValue.
                if (sourceColumn.getGlobalTypes() == GlobalTypes.G_Array.getVal())
                    val = new ArrayValue(sourceColumn, c, ValueConstants.LATIN, c.isArrayType());
                else
                    val = new StringVarValue(ValueConstants.LATIN, c.isArrayType());
                break;
            case G_Array_VC_Latin:
                val = new ArrayValue(sourceColumn, c, ValueConstants.LATIN, c.isArrayType());
                break;
            // These array targets without a Latin suffix, including plain G_Array and G_Array_VC,
            // all use UTF-16LE.
            case G_Array:
            case G_Array_VC:
            case G_Array_VC_UTF16:
                val = new ArrayValue(sourceColumn, c, ValueConstants.UTF16, c.isArrayType());
                break;
            case G_Varchar_UTF8:
            // A UTF-8 CLOB skips the source checks made for the Latin and UTF-16 CLOBs and is
            // always a UTF-8 StringVarValue.
            case G_Clob_UTF8:
                val = new StringVarValue(ValueConstants.UTF8, c.isArrayType());
                break;
            case G_JSON_Latin:
                val = new JsonValue(sourceColumn, c, ValueConstants.LATIN, c.isArrayType());
                break;
            case G_JSON:
            case G_JSON_UTF16:
                val = new JsonValue(sourceColumn, c, ValueConstants.UTF16, c.isArrayType());
                break;
            // Map, row and long vargraphic values are all handled as UTF-16LE variable-length
            // strings.
            case G_Map:
            case G_Row:
            case G_LongVargraphic:
                val = new StringVarValue(ValueConstants.UTF16, c.isArrayType());
                break;
            case G_XML:
                val = new XmlValue(ValueConstants.UTF16, c.isArrayType());
                break;
            case G_Varchar_UTF16:
                // This is the same array-source check as the Latin VARCHAR case, using UTF-16LE.
                if (sourceColumn.getGlobalTypes() == GlobalTypes.G_Array.getVal())
                    val = new ArrayValue(sourceColumn, c, ValueConstants.UTF16, c.isArrayType());
                else
                    val = new StringVarValue(ValueConstants.UTF16, c.isArrayType());
                break;
            case G_Clob_Latin:
                val = getByteArrayVarValue(c, sourceColumn, ValueConstants.LATIN);
                break;
            case G_Clob_UTF16:
                val = getByteArrayVarValue(c, sourceColumn, ValueConstants.UTF16);
                break;
            case G_Byte:
                val = new BinaryFixValue();
                break;
            case G_LongVarbit:
            case G_Varbyte:
            case G_Blob:
                val = new BinaryVarValue();
                break;
            case G_Date:
                val = new DateValue();
                break;
            // Every interval kind shares IntervalValue, which is given the exact GlobalTypes
            // constant.
            case G_IntervalYear:
            case G_IntervalYearToMonth:
            case G_IntervalMonth:
            case G_IntervalDay:
            case G_IntervalDayToHour:
            case G_IntervalDayToMinute:
            case G_IntervalDayToSecond:
            case G_IntervalHour:
            case G_IntervalHourToMinute:
            case G_IntervalHourToSecond:
            case G_IntervalMinute:
            case G_IntervalMinuteToSecond:
            case G_IntervalSecond:
                val = new IntervalValue(type);
                break;
            case G_Time:
                val = new TimeValue();
                break;
            case G_TimeWithTimeZone:
                val = new TimeWTZValue();
                break;
            case G_TimeStamp:
                val = new TimeStampValue();
                break;
            case G_TimeStampWithTimeZone:
                val = new TimeStampWTZValue();
                break;
            case G_Decimal:
                val = new DecimalValue();
                break;
            case G_Number:
                val = new NumberValue();
                break;
            // ** Throw exception if it does not match any of the supported types.
            default:
                // The type's name is appended to the message.
                throw new QGIException("unsupported data type encountered." + type.toString());
        }
        return val;
    }

    /**
     * To get the ByteArrayVarValue or ArrayValue of LATIN/UTF16
     *
     * @param targetType The target column
     * @param sourceType The REXE Application server data type
     * @param decode LATIN/UTF16
     * @return The Value {ByteArrayVarValue or ArrayValue}
     */
    private static Value getByteArrayVarValue(Column targetType, Column sourceType, String decode) {
        // -99 marks a source column without precision/scale
        if (sourceType.getPrecision() != -99) {
            // With a real precision, the result mirrors the VARCHAR cases: an ArrayValue for an
            // array source, and otherwise a StringVarValue using the given encoding.
            if(sourceType.getGlobalTypes() == GlobalTypes.G_Array.getVal())
                return new ArrayValue(sourceType, targetType, decode, targetType.isArrayType());
            else
                return new StringVarValue(decode, targetType.isArrayType());
        }

        // Without a precision, the source's own type picks the second encoding handed to
        // ByteArrayVarValue: Latin for a Latin CLOB, UTF-16LE for a UTF-16 CLOB and UTF-8 for
        // every other type. For example, a G_Clob_UTF16 target fed by a G_Clob_Latin source with
        // precision -99 yields ByteArrayVarValue(UTF-16LE, ISO-8859-1).
        GlobalTypes sourceTypeId = GlobalTypes.fromInt(sourceType.getGlobalTypes());
        String encode = ValueConstants.UTF8;
        if (sourceTypeId == GlobalTypes.G_Clob_Latin) {
            encode = ValueConstants.LATIN;
        } else if (sourceTypeId == GlobalTypes.G_Clob_UTF16) {
            encode = ValueConstants.UTF16;
        }
        return new ByteArrayVarValue(decode, encode, targetType.isArrayType());
    }
}
