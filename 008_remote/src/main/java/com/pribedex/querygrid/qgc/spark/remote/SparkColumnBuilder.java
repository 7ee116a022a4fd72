/*
 * Maps Spark/Hive type names to Column definitions that carry a global type code, scale, precision
 * and byte length. createColumnFromType is the single entry point. It sends primitive names to
 * fixed-size builders. It sends array, map, struct and decimal names to parsers that strip the
 * outer brackets, split on commas at bracket depth zero, and call createColumnFromType again for
 * each element. The binary and string builders choose between a large-object type and a 64000-byte
 * variable type from the supportLob flag. The string builder also picks a Latin or UTF-16 type and
 * a default size from the encoding.
 */
package com.pribedex.querygrid.qgc.spark.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SparkColumnBuilder {
    /**
     * Accepts only the exact form decimal(P,S) with no spaces; for "decimal(8,2)" group 1 is "8"
     * and group 2 is "2".
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("decimal\\((\\d+),(\\d+)\\)");
    /**
     * Multiplier applied to defaultStringSize when the encoding is absent, UTF-8 or UTF-16.
     */
    private static final int TWO_BYTES = 2;
    //Default decimal precision and scale
    private static final byte DEFAULT_PRECISION = 0;
    /**
     * Precision given to timestamp columns in place of DEFAULT_PRECISION.
     */
    private static final byte DEFAULT_PRECISION_TS = 9;
    private static final byte DEFAULT_SCALE = 0;
    private static final byte SIZE_OF_BYTE = 1;
    private static final byte SIZE_OF_SHORT = 2;
    private static final byte SIZE_OF_INT = 4;
    private static final byte SIZE_OF_LONG = 8;
    private static final byte SIZE_OF_FLOAT = 4;
    private static final byte SIZE_OF_DOUBLE = 8;

    //Convert a type name to a column definition.
    public static Column createColumnFromType(String name, String type, int defaultBinarySize, int defaultStringSize, String encoding , boolean supportLob) {
        // Matching is exact and case-sensitive, so "BIGINT" falls to the default branch and
        // throws, and a null type throws NullPointerException from the string switch; aliases such
        // as "long" and "bigint" share one builder.
        switch (type) {
            case "bigint" :
            case "long" :
                return bigintColumn(name);
            case "boolean":
                return booleanColumn(name);
            case "date":
                return dateColumn(name);
            case "double":
                return doubleColumn(name);
            case "float":
                return floatColumn(name);
            case "integer" :
            case "int" :
                return integerColumn(name);
            case "smallint" :
            case "short" :
                return smallintColumn(name);
            case "timestamp":
                return timestampColumn(name);
            case "tinyint" :
            case "byteint" :
            case "byte" :
                return tinyintColumn(name);
            case "binary":
                return varbyteColumn(name, defaultBinarySize, supportLob);
            case "string":
                return stringColumn(name, defaultStringSize, encoding, supportLob);
            default:
                // Prefix checks run only after every exact name has failed; nested types come back
                // here through recursion, so "array<map<string,int>>" builds an array column whose
                // single child is a map column with two children.
                if (type.startsWith("array")) {
                    return arrayColumn(name, type, defaultBinarySize, defaultStringSize, supportLob);
                } else if (type.startsWith("decimal")) {
                    //case 1: e.g decimal(8,2)
                    return decimalColumn(name, type);
                } else if (type.startsWith("map")) {
                    return mapColumn(name, type, defaultBinarySize, defaultStringSize, supportLob);
                } else if (type.startsWith("struct")) {
                    return rowColumn(name, type, defaultBinarySize, defaultStringSize, supportLob);
                } else {
                    throw new RuntimeException("Unsupported type: " + type);
                }
        }
    }

    private static String getArrayBaseType(String type) {
        // Takes everything between "array<" and the last '>', so "array<array<int>>" yields
        // "array<int>" and deeper nesting is resolved by the recursive call.
        return type.substring("array<".length(), type.lastIndexOf(">"));
    }

    private static Column arrayColumn(String name, String type, int defaultBinarySize, int defaultStringSize, boolean supportLob) {
        String baseTypeString = getArrayBaseType(type);
        // The element column is unnamed and gets a null encoding, so a string element skips
        // encoding validation and its default size is doubled.
        Column baseTypes[] = {createColumnFromType(null, baseTypeString, defaultBinarySize, defaultStringSize, null, supportLob)};
        // The container length is twice defaultStringSize whatever the element type is.
        return new Column(name, GlobalTypes.G_Array.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, defaultStringSize * 2, DEFAULT_SCALE, baseTypes);
    }

    // 8 byte
    private static Column bigintColumn(String name) {
        return new Column(name, GlobalTypes.G_BigInt.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_LONG);
    }

    // 1 byte
    private static Column booleanColumn(String name) {
        return new Column(name, GlobalTypes.G_Boolean.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_BYTE);
    }

    // 8 byte
    private static Column dateColumn(String name) {
        return new Column(name, GlobalTypes.G_Date.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_LONG);
    }

    private static Column decimalColumn(String name, String type) {
        Matcher matcher = DECIMAL_PATTERN.matcher(type);
        if (matcher.matches()) {
            int precision = Integer.parseInt(matcher.group(1));
            int scale = Integer.parseInt(matcher.group(2));
            int length;

            // The byte length is picked from the precision: decimal(8,2) gives precision 8, scale
            // 2, length 4, and decimal(38,10) reaches the last branch and gets 16.
            if (precision < 3) length = 1;
            else if (precision < 5) length = 2;
            else if (precision < 10) length = 4;
            else if (precision < 19) length = 8;
            else length = 16;

            return new Column(name, GlobalTypes.G_Decimal.getVal(), scale, precision, length);
        } else {
            // Any other shape, such as "decimal" alone or "decimal(8, 2)" with a space, lands
            // here.
            throw new RuntimeException("Failed to match decimal type: " + type + " for column: " + name);
        }
    }

    // 8 byte
    private static Column doubleColumn(String name) {
        return new Column(name, GlobalTypes.G_Double.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_DOUBLE);
    }

    // 4 byte
    private static Column floatColumn(String name) {
        return new Column(name, GlobalTypes.G_Float.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_FLOAT);
    }

    // 4 byte
    private static Column integerColumn(String name) {
        return new Column(name, GlobalTypes.G_Integer.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_INT);
    }

    // break map<._> type into key and value base types.
    private static String[] getMapBaseTypes(String type) {
        String internals = type.substring("map<".length(), type.lastIndexOf(">"));

        int openParen = 0;
        int length = internals.length();

        // openParen counts both '<' and '(' nesting, so only a comma at depth zero separates key
        // from value; "map<string,decimal(8,2)>" has internals "string,decimal(8,2)" and splits at
        // index 6 into "string" and "decimal(8,2)".
        for(int i = 0; i < length; i++){
            char atChar = internals.charAt(i);
            if (atChar == '<' || atChar == '(') {
                ++openParen;
            } else if (atChar == '>' || atChar == ')') {
                --openParen;
            } else if (atChar == ',' && openParen == 0) {
                // The first top-level comma ends the scan, so everything after it, including any
                // further top-level commas, stays in the value part.
                return new String[] {
                        internals.substring(0, i).trim(),
                        internals.substring(i + 1, length).trim()
                };
            }
        }

        // Reached when the body has no top-level comma, e.g. "map<string>".
        throw new RuntimeException("Failed to match map type: " + type);
    }

    private static Column mapColumn(String name, String type, int defaultBinarySize, int defaultStringSize , boolean supportLob) {
        String baseTypeString[] = getMapBaseTypes(type);
        // Key and value become unnamed children in that order, each built with a null encoding.
        Column baseTypes[] = Arrays.stream(baseTypeString).map(base -> createColumnFromType(null, base, defaultBinarySize, defaultStringSize , null, supportLob)).toArray(Column[]::new);
        return new Column(name, GlobalTypes.G_Map.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, defaultStringSize * 2, DEFAULT_SCALE, baseTypes);
    }

    // Get base types from struct. Need to filter by ':'.
    private static List<String> getRowBaseTypes(String type) {
        List<String> baseTypes = new ArrayList<>();
        String internals = type.substring("struct<".length(), type.lastIndexOf(">"));

        int startIndex = 0;
        int openParen = 0;
        int length = internals.length();

        // Uses the same depth counting as the map parser, but every top-level comma closes a field
        // and the scan goes on; "struct<a:int,b:decimal(8,2)>" yields "a:int" and
        // "b:decimal(8,2)".
        for(int i = 0; i < length; i++) {
            char atChar = internals.charAt(i);
            if (atChar == '<' || atChar == '(') {
                ++openParen;
            } else if (atChar == '>' || atChar == ')') {
                --openParen;
            } else if (atChar == ',' && openParen == 0) {
                baseTypes.add(internals.substring(startIndex, i).trim());
                startIndex = i + 1;
            }
        }

        // The text after the last comma is the final field; with no comma the whole body is one
        // field, and an empty body gives one empty string.
        baseTypes.add(internals.substring(startIndex).trim());
        return baseTypes;
    }

    private static Column rowColumn(String name, String type, int defaultBinarySize, int defaultStringSize , boolean supportLob) {
        List<String> baseTypeString = getRowBaseTypes(type);

        Column baseTypes[] = baseTypeString
                .stream()
                .map(base -> {
                    // Splits at the first ':' only, so "b:map<string,int>" gives name "b" and type
                    // "map<string,int>"; a field without ':' makes indexOf return -1 and
                    // substring(0, -1) throws StringIndexOutOfBoundsException.
                    int split = base.indexOf(":");

                    return createColumnFromType(base.substring(0, split), base.substring(split + 1), defaultBinarySize, defaultStringSize , null, supportLob);
                })
                .toArray(Column[]::new);

        return new Column(name, GlobalTypes.G_Row.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, defaultStringSize * 2, DEFAULT_SCALE, baseTypes);
    }

    // 2 byte
    private static Column smallintColumn(String name) {
        return new Column(name, GlobalTypes.G_SmallInt.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_SHORT);
    }

    // 8 byte
    private static Column timestampColumn(String name) {
        // Uses DEFAULT_PRECISION_TS rather than DEFAULT_PRECISION, so timestamps carry precision
        // 9.
        return new Column(name, GlobalTypes.G_TimeStamp.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION_TS, SIZE_OF_LONG);
    }

    // 1 byte
    private static Column tinyintColumn(String name) {
        return new Column(name, GlobalTypes.G_ByteInt.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_BYTE);
    }

    private static Column varbyteColumn(String name, int defaultBinarySize, boolean supportBlob) {
        int columnSize = 0;
        int globalType;
        // supportBlob is createColumnFromType's supportLob; the declared size is Integer.MAX_VALUE
        // for a blob and 64000 otherwise, while the default size comes separately from
        // defaultBinarySize.
        if (supportBlob) {
            columnSize = Integer.MAX_VALUE;
            globalType = GlobalTypes.G_Blob.getVal();
        } else {
            columnSize = 64000;
            globalType = GlobalTypes.G_Varbyte.getVal();
        }
        Column c = new Column(name, globalType, DEFAULT_SCALE, DEFAULT_PRECISION, columnSize);
        c.setDefaultSize(defaultBinarySize);
        return c;
    }

    // variable length up to 64000 byte (when considered as Varchar)
    private static Column stringColumn(String name, int defaultStringSize, String encoding, boolean supportClob) {
        // Validation runs first, so an unsupported encoding throws before any column is built.
        validateEncoding(name, encoding);
        int columnSize = 0;
        int globalType;
        if (supportClob) {
            columnSize = 2147483646;
            // The Latin variant is chosen only when SparkConnectorUtils.isASCII accepts the
            // encoding; every other encoding maps to the UTF-16 variant, in both branches.
            if (SparkConnectorUtils.isASCII(encoding)) {
                globalType = GlobalTypes.G_Clob_Latin.getVal();
            } else {
                globalType = GlobalTypes.G_Clob_UTF16.getVal();
            }
        } else {
            columnSize = 64000;
            if (SparkConnectorUtils.isASCII(encoding)) {
                globalType = GlobalTypes.G_Varchar_Latin.getVal();
            } else {
                globalType = GlobalTypes.G_Varchar_UTF16.getVal();
            }
        }
        Column c  = new Column(name, globalType, DEFAULT_SCALE, DEFAULT_PRECISION, columnSize);
        setDefaultSizeByEncoding(c, encoding, defaultStringSize);
        return c;
    }

    private static void validateEncoding(String name, String encoding) {
        // Null or empty encodings pass unchecked; otherwise the name must resolve through
        // Charset.forName, which itself throws for a name the JVM does not know, and the result
        // must be in SparkConstants.supportEncoding.
        if (encoding != null && !encoding.isEmpty() && !SparkConstants.supportEncoding.contains(Charset.forName(encoding))) {
            throw new RuntimeException("Target table encoding:" + encoding + " is not supported."
                    + "We cannot access columns containing text such as " + name + ".Supported encodings:"
                    + SparkConstants.supportEncoding
            );
        }
    }

    private static void setDefaultSizeByEncoding(Column column, String encoding, int defaultStringSize) {
        // The null and empty checks come before Charset.forName; missing, UTF-8 and UTF-16
        // encodings double the size, so defaultStringSize 100 gives 200 for UTF-8 but 100 for
        // ISO-8859-1.
        if (encoding == null || encoding.isEmpty() || Charset.forName(encoding).equals(StandardCharsets.UTF_16) || Charset.forName(encoding).equals(StandardCharsets.UTF_8)) {
            column.setDefaultSize(defaultStringSize * TWO_BYTES);
        } else {
            column.setDefaultSize(defaultStringSize);
        }
    }

    // Private constructor to prevent instantiation of the class.
    private SparkColumnBuilder() {
    }
}
