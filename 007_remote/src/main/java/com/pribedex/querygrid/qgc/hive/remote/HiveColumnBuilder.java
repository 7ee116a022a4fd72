/*
 * Turns a Hive type name as written in table metadata, such as "decimal(10,2)" or
 * "map<string,int>", into a Column that carries a global type code, scale, precision and byte
 * length. The public entry point switches on simple names and falls back to prefix tests for
 * parameterised and nested types. The array, map and struct helpers split their inner text at
 * top-level commas and call back into the entry point for each element. The encoding decides
 * between Latin and UTF-16 global types and whether lengths and default sizes are doubled.
 * Malformed or unknown type names end in a RuntimeException.
 */
package com.pribedex.querygrid.qgc.hive.remote;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HiveColumnBuilder
{
    /**
     * Matches only the exact form "decimal(p,s)" with no spaces; "decimal" alone or "decimal(10,
     * 2)" does not match, and decimalColumn throws for them.
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("decimal\\((\\d+)," +
            "(\\d+)\\)");
    private static final int TWO_BYTES = 2;
    private static final byte DEFAULT_PRECISION = 0;
    private static final byte DEFAULT_PRECISION_TS = 9;
    private static final byte DEFAULT_SCALE = 0;
    private static final byte SIZE_OF_BYTE = 1;
    private static final byte SIZE_OF_SHORT = 2;
    private static final byte SIZE_OF_INT = 4;
    private static final byte SIZE_OF_LONG = 8;
    private static final byte SIZE_OF_FLOAT = 4;
    private static final byte SIZE_OF_DOUBLE = 8;

    private HiveColumnBuilder() {}

    public static Column createColumnFromType(String name, String type, int defaultBinarySize, int defaultStringSize, boolean supportLob)
    {
        // Delegates with an empty encoding, which the later checks treat like a missing one:
        // UTF-16 global types and doubled lengths.
        return createColumnFromType(name, type, defaultBinarySize, defaultStringSize, "", supportLob);
    }

    public static Column createColumnFromType(String name, String type, int defaultBinarySize, int defaultStringSize, String encoding, boolean supportLob)
    {
        // The switch matches exact lowercase names; parameterised types such as "varchar(20)" miss
        // every case and are routed by prefix in the default branch.
        switch (type) {
            case "bigint":
                return bigintColumn(name);
            case "boolean":
                return booleanColumn(name);
            case "date":
                return dateColumn(name);
            case "double":
                return doubleColumn(name);
            case "float":
                return floatColumn(name);
            case "int":
            case "integer":
                return integerColumn(name);
            case "smallint":
                return smallintColumn(name);
            case "timestamp":
                return timestampColumn(name);
            case "tinyint":
                return tinyintColumn(name);
            case "binary":
                return varbyteColumn(name, defaultBinarySize, supportLob);
            case "string":
                return stringColumn(name, defaultStringSize, encoding, supportLob);
            default:
                // Prefix tests are case-sensitive, so "ARRAY<int>" or "Decimal(5,2)" fall through
                // to the throw below.
                if (type.startsWith("array")) {
                    return arrayColumn(name, type, defaultBinarySize, defaultStringSize, encoding, supportLob);
                }
                else if (type.startsWith("decimal")) {
                    return decimalColumn(name, type);
                }
                else if (type.startsWith("map")) {
                    return mapColumn(name, type, defaultBinarySize, defaultStringSize, encoding, supportLob);
                }
                else if (type.startsWith("struct")) {
                     return rowColumn(name, type, defaultBinarySize, defaultStringSize, encoding, supportLob);
                }
                else if (type.startsWith("char")) {
                    return charColumn(name, type, encoding);
                }
                else if (type.startsWith("varchar")) {
                    return varcharColumn(name, type, defaultStringSize, encoding);
                }

                throw new RuntimeException("Unsupported type: " + type);
        }
    }

    static String getArrayBaseType(String type)
    {
        // Takes the text between "array<" and the last '>', so nested brackets survive:
        // "array<map<string,int>>" gives "map<string,int>".
        return type.substring("array<".length(), type.lastIndexOf(">"));
    }

    private static Column arrayColumn(String name, String type, int defaultBinarySize, int defaultStringSize, String encoding, boolean supportLob)
    {
        String baseTypeString = getArrayBaseType(type);
        // The element column has a null name and is built through the overload that takes no
        // encoding, so element text types use the empty-encoding defaults whatever the outer
        // encoding is.
        Column[] baseTypes = {createColumnFromType(null, baseTypeString, defaultBinarySize, defaultStringSize, supportLob)};
        // Double the size for two-byte encodings, since fields in hive are not restricted by size
        int realLength =  defaultStringSize;
        if (encoding == null || encoding.isEmpty() || Charset.forName(encoding).equals(StandardCharsets.UTF_16) || Charset.forName(encoding).equals(StandardCharsets.UTF_8)) {
            // With a default string size of 100 and a missing, UTF-8 or UTF-16 encoding, the array
            // length becomes 200; any other encoding keeps 100.
            realLength *= 2;
        }
        // Arrays carry the default scale and precision; the 0 and the single element column follow
        // the length.
        return new Column(name, GlobalTypes.G_Array.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, realLength, 0, baseTypes);
    }

    private static Column bigintColumn(String name)
    {
        return new Column(name, GlobalTypes.G_BigInt.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_LONG);
    }

    private static Column booleanColumn(String name)
    {
        return new Column(name, GlobalTypes.G_Boolean.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_BYTE);
    }

    private static Column charColumn(String name, String type, String encoding)
    {
        // For "char(10)" the length string is "10".
        int openParen = type.indexOf("(");
        int closeParen = type.indexOf(")", openParen);
        String lengthStr = type.substring(openParen + 1, closeParen);
        // Non-numeric text such as "char(x)" makes parseInt throw NumberFormatException.
        int realLength = Integer.parseInt(lengthStr);
        // UTF-16 is the default; only ISO-8859-1 and US-ASCII switch to the Latin type below.
        int globalType = GlobalTypes.G_Char_UTF16.getVal();
        // An encoding the JVM knows but that is outside the supported set fails here with a
        // message listing the supported ones.
        validateEncoding(name, encoding);
        if (encoding != null && !encoding.isEmpty()) {
            Charset charset = Charset.forName(encoding);
            if (charset.equals(StandardCharsets.ISO_8859_1) || charset.equals(StandardCharsets.US_ASCII)) {
                globalType = GlobalTypes.G_Char_Latin.getVal();
            }
        }
        // As with varchar, UTF-8, UTF-16 or a missing encoding doubles the length, so "char(10)"
        // gives 20 bytes.
        if (encoding == null || encoding.isEmpty() || Charset.forName(encoding).equals(StandardCharsets.UTF_16) || Charset.forName(encoding).equals(StandardCharsets.UTF_8)) {
            realLength *= 2;
        }
        return new Column(name, globalType, DEFAULT_SCALE, DEFAULT_PRECISION, realLength);
    }

    private static void validateEncoding(String name, String encoding)
    {
        // Null or empty encodings pass; any other encoding must be in
        // HiveConstants.supportEncoding, and Charset.forName throws its own exception for names
        // the JVM does not know.
        if (encoding != null && !encoding.isEmpty() && !HiveConstants.supportEncoding.contains(Charset.forName(
                encoding))) {
            throw new RuntimeException("Target table encoding:" + encoding + " is not supported." +
                    "We cannot access columns containing text such as " + name + "." +
                    "Supported encodings:" + HiveConstants.supportEncoding);
        }
    }

    private static Column dateColumn(String name)
    {
        // Dates are given the size of a long, eight bytes.
        return new Column(name, GlobalTypes.G_Date.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_LONG);
    }

    private static Column decimalColumn(String name, String type)
    {
        Matcher matcher = DECIMAL_PATTERN.matcher(type);
        // For "decimal(10,2)", group 1 is 10 and group 2 is 2.
        if (matcher.matches()) {
            int precision = Integer.parseInt(matcher.group(1));
            int scale = Integer.parseInt(matcher.group(2));
            int length;
            // Storage width grows with precision: 1 or 2 digits take 1 byte, up to 4 take 2, up to
            // 9 take 4, up to 18 take 8, and more take 16, so precision 10 falls in the 8-byte
            // band.
            if (precision < 3) {
                length = 1;
            }
            else if (precision < 5) {
                length = 2;
            }
            else if (precision < 10) {
                length = 4;
            }
            else if (precision < 19) {
                length = 8;
            }
            else {
                length = 16;
            }
            return new Column(name, GlobalTypes.G_Decimal.getVal(), scale, precision, length);
        }
        else {
            throw new RuntimeException("Failed to match decimal type: " + type + " for column: " + name);
        }
    }

    private static Column doubleColumn(String name)
    {
        return new Column(name, GlobalTypes.G_Double.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_DOUBLE);
    }

    private static Column floatColumn(String name)
    {
        return new Column(name, GlobalTypes.G_Float.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_FLOAT);
    }

    private static Column integerColumn(String name)
    {
        return new Column(name, GlobalTypes.G_Integer.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_INT);
    }

    private static String[] getMapBaseTypes(String type)
    {
        // Splits at the first comma at bracket depth zero, where '<' and '(' go one level deeper
        // and '>' and ')' come back; "map<decimal(10,2),array<int>>" becomes "decimal(10,2)" and
        // "array<int>".
        String internals = type.substring("map<".length(), type.lastIndexOf(">"));
        int openParen = 0;
        int length = internals.length();
        for (int i = 0; i < length ; i++){
            char atChar = internals.charAt(i);
            if (atChar == '<' || atChar == '(') {
                openParen++;
            }
            else if (atChar == '>' || atChar == ')') {
                openParen--;
            }
            else if (atChar == ',' && openParen == 0) {
                return new String[] {
                        internals.substring(0, i).trim(),
                        internals.substring(i+1, length).trim()
                };
            }
        }
        // Reached when the body has no top-level comma, as in "map<int>".
        throw new RuntimeException("Failed to match map type: " + type);
    }

    private static Column mapColumn(String name, String type, int defaultBinarySize, int defaultStringSize, String encoding, boolean supportLob)
    {
        String[] baseTypeString = getMapBaseTypes(type);
        // Each side becomes a nameless base column built without the outer encoding; index 0 is
        // the key and 1 the value, the same order DatatypeConverter reads when it writes
        // MAP<key,value>.
        Column[] baseTypes = Arrays.stream(baseTypeString)
                .map(base -> createColumnFromType(null, base, defaultBinarySize, defaultStringSize, supportLob))
                .toArray(Column[]::new);
        int realLength =  defaultStringSize;
        if (encoding == null || encoding.isEmpty() || Charset.forName(encoding).equals(StandardCharsets.UTF_16) || Charset.forName(encoding).equals(StandardCharsets.UTF_8)) {
            realLength *= 2;
        }
        return new Column(name, GlobalTypes.G_Map.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, realLength, 0, baseTypes);
    }

    private static List<String> getRowBaseTypes(String type)
    {
        List<String> baseTypes = new ArrayList<>();
        // Uses the same depth-tracking split as maps but collects every top-level field:
        // "struct<a:int,b:map<string,int>>" gives "a:int" and "b:map<string,int>".
        String internals = type.substring("struct<".length(), type.lastIndexOf(">"));
        int startIndex = 0;
        int openParen = 0;
        int length = internals.length();
        for (int i = 0; i < length ; i++){
            char atChar = internals.charAt(i);
            if (atChar == '<' || atChar == '(') {
                openParen++;
            }
            else if (atChar == '>' || atChar == ')') {
                openParen--;
            }
            else if (atChar == ',' && openParen == 0) {
                baseTypes.add(internals.substring(startIndex, i).trim());
                startIndex = i + 1;
            }
        }
        // The text after the last top-level comma is the final field; with no comma the whole body
        // is the single field.
        baseTypes.add(internals.substring(startIndex).trim());
        return baseTypes;
    }

    private static Column rowColumn(String name, String type, int defaultBinarySize, int defaultStringSize, String encoding, boolean supportLob)
    {
        List<String> baseTypeString = getRowBaseTypes(type);
        Column[] baseTypes = baseTypeString.stream().map((base) -> {
            // Splits at the first ':', so "b:map<string,int>" names field b with type
            // "map<string,int>", and any later colons stay in the type.
            int split = base.indexOf(":");
            return createColumnFromType(base.substring(0,split), base.substring(split+1),
                    defaultBinarySize, defaultStringSize,
                    supportLob);
        })
                .toArray(Column[]::new);
        int realLength =  defaultStringSize;
        if (encoding == null || encoding.isEmpty() || Charset.forName(encoding).equals(StandardCharsets.UTF_16) || Charset.forName(encoding).equals(StandardCharsets.UTF_8)) {
            realLength *= 2;
        }
        return new Column(name, GlobalTypes.G_Row.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, realLength, 0, baseTypes);
    }

    private static Column smallintColumn(String name)
    {
        return new Column(name, GlobalTypes.G_SmallInt.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_SHORT);
    }

    private static Column timestampColumn(String name)
    {
        return new Column(name, GlobalTypes.G_TimeStamp.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION_TS, SIZE_OF_LONG);
    }

    private static Column tinyintColumn(String name)
    {
        return new Column(name, GlobalTypes.G_ByteInt.getVal(), DEFAULT_SCALE, DEFAULT_PRECISION, SIZE_OF_BYTE);
    }

    private static Column varbyteColumn(String name, int defaultBinarySize, boolean supportLob)
    {
        int columnSize;
        int globalType;
        // With LOB support, binary becomes a BLOB of Integer.MAX_VALUE bytes; otherwise it becomes
        // a 64000-byte varbyte.
        if (supportLob) {
            columnSize = Integer.MAX_VALUE;
            globalType = GlobalTypes.G_Blob.getVal();
        } else {
            columnSize = 64000;
            globalType = GlobalTypes.G_Varbyte.getVal();
        }
        Column c  = new Column(name, globalType, DEFAULT_SCALE, DEFAULT_PRECISION, columnSize);
        // defaultBinarySize is stored as the column's default size unchanged; no encoding
        // adjustment applies to binary.
        c.setDefaultSize(defaultBinarySize);
        return c;
    }

    private static Column stringColumn(String name, int defaultStringSize, String encoding, boolean supportLob)
    {
        // Validation runs first, so an unsupported encoding fails before any column is built.
        validateEncoding(name, encoding);

        int columnSize;
        int globalType;

        // LOB support picks a CLOB of 2147483646 bytes, otherwise a 64000-byte varchar; in both
        // cases ISO-8859-1 or US-ASCII gives the Latin type and any other or missing encoding
        // gives the UTF-16 type.
        if (supportLob) {
            columnSize = 2147483646;
            if (isASCII(encoding)) {
                globalType = GlobalTypes.G_Clob_Latin.getVal();
            } else {
                globalType = GlobalTypes.G_Clob_UTF16.getVal();
            }
        } else {
            columnSize = 64000;
            if (isASCII(encoding)) {
                globalType = GlobalTypes.G_Varchar_Latin.getVal();
            } else {
                globalType = GlobalTypes.G_Varchar_UTF16.getVal();
            }
        }
        Column c = new Column(name, globalType, DEFAULT_SCALE, DEFAULT_PRECISION, columnSize);
        // The maximum size is not doubled for wide encodings, but the default size is.
        setDefaultSizeByEncoding(c, encoding, defaultStringSize);
        return c;
    }

    private static boolean isASCII(String encoding)
    {
        // A null or empty encoding counts as not ASCII, so such strings take the UTF-16 types.
        if (encoding != null && !encoding.isEmpty()) {
            Charset charset = Charset.forName(encoding);
            if (charset.equals(StandardCharsets.ISO_8859_1) || charset.equals(StandardCharsets.US_ASCII)) {
                return true;
            }
        }
        return false;
    }

    private static Column varcharColumn(String name, String type, int defaultStringSize, String encoding)
    {
        int openParen = type.indexOf("(");
        int closeParen = type.indexOf(")", openParen);
        String lengthStr = type.substring(openParen + 1, closeParen);
        int realLength = Integer.parseInt(lengthStr);
        int globalType = GlobalTypes.G_Varchar_UTF16.getVal();
        validateEncoding(name, encoding);
        if (encoding != null && !encoding.isEmpty()) {
            Charset charset = Charset.forName(encoding);
            if (charset.equals(StandardCharsets.ISO_8859_1) || charset.equals(StandardCharsets.US_ASCII)) {
                globalType = GlobalTypes.G_Varchar_Latin.getVal();
            }
        }
        // Same rules as charColumn: "varchar(20)" with no encoding becomes a UTF-16 varchar of 40
        // bytes, and with ISO-8859-1 a Latin varchar of 20.
        if (encoding == null || encoding.isEmpty() || Charset.forName(encoding).equals(StandardCharsets.UTF_16) || Charset.forName(encoding).equals(StandardCharsets.UTF_8)) {
            realLength *= 2;
        }
        Column c = new Column(name, globalType, DEFAULT_SCALE, DEFAULT_PRECISION, realLength);
        // The default size comes from defaultStringSize, not from the declared length.
        setDefaultSizeByEncoding(c, encoding, defaultStringSize);
        return c;
    }

    private static void setDefaultSizeByEncoding(Column column, String encoding, int defaultStringSize)
    {
        // Doubling follows the same rule as the lengths: a default size of 100 becomes 200 for a
        // missing, UTF-8 or UTF-16 encoding and stays 100 for every other encoding.
        if (encoding == null || encoding.isEmpty() || Charset.forName(encoding).equals(StandardCharsets.UTF_16) || Charset.forName(encoding).equals(StandardCharsets.UTF_8)) {
            column.setDefaultSize(defaultStringSize * 2);
        }
        else {
            column.setDefaultSize(defaultStringSize);
        }
    }
}
