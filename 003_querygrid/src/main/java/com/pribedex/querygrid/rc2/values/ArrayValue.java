/*
 * Holds one array-typed column value as text and moves it between length-prefixed byte buffers and
 * a string in the configured encoding. read collects a 4-byte length and the payload, possibly
 * over several buffers, then decodes it and, when source and target types differ, rewrites a
 * parenthesised list into bracketed JSON through getHadoopArray. write encodes the string, first
 * rewriting JSON into a parenthesised list through getTDArray when types differ, and emits it
 * whole or split over buffers. The inherited state and startByte fields carry progress, so each
 * call continues where the previous call on the same instance stopped.
 */
package com.pribedex.querygrid.rc2.values;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Constants;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONException;

public class ArrayValue extends Value {
    private final String encode;
    private final Column sourceColumn;
    private final Column targetColumn;
    /**
     * When true, write sends the full encoded length; otherwise it caps the bytes at the inherited
     * length.
     */
    private boolean isComplexType;
    /**
     * Encoded bytes of the current value: filled piecewise by read, rebuilt by write from jObj.
     */
    private byte[] enc;
    /**
     * Size of the int length prefix that write puts before every payload.
     */
    private static final byte VAR_LEN = 4;
    /**
     * Payload bytes that write emits for the current value, after any cap.
     */
    private int byteLength;

    public ArrayValue(Column sourceColumn, Column targetColumn, String encode, boolean isComplexType) {
        // Every read and write passes the encoding to String or getBytes, so a missing one fails
        // at construction.
        if (encode == null)
            throw new IllegalArgumentException("Encoding not set");
        this.encode = encode;
        this.isComplexType = isComplexType;
        this.sourceColumn = sourceColumn;
        this.targetColumn = targetColumn;
    }

    @Override
    public String getString() {
        // Returns the text set by the last complete read; the cast fails if jObj holds a
        // non-String.
        return (String)jObj;
    }

    @Override
    public void read(ByteBuffer buffer) {
        // A new value begins only when no partial copy is pending: the 4-byte length is read and
        // enc sized exactly to it, while a READ_ROW_CONT call skips this and resumes at startByte.
        if (startByte == 0 && state != Constants.State.READ_ROW_CONT) {
            int length = buffer.getInt();
            if (length < 0)
                throw new IllegalArgumentException("Column length cannot be negative");
            enc = new byte[length];
        }

        int bufLen = buffer.remaining();
        if (bufLen >= enc.length - startByte) { // Since we are allocating the exact length of bytes,
            // we do not need to handle a case where a buffer is bigger than the required length
            buffer.get(enc, startByte, enc.length - startByte);
            startByte = 0;
        } else {
            // Buffer too short: copy what is there, keep the offset and mark READ_ROW_CONT; e.g.
            // length 10 with 6 bytes remaining leaves startByte 6, and the next call copies the
            // last 4.
            buffer.get(enc, startByte, bufLen);
            startByte += bufLen;
            state = Constants.State.READ_ROW_CONT;
            return;
        }
        // Reached only after the payload is complete, so decoding never sees a partial array.
        if (startByte == 0) {
            try {
                jObj = new String(enc, encode);
                int sc = sourceColumn.getGlobalTypes();
                int tc = targetColumn.getGlobalTypes();
                // Conversion runs only for differing types where the source is G_Array or the
                // target is a Latin or UTF16 VC array; getHadoopArray returns text not wrapped in
                // parentheses unchanged.
                if (sc != tc &&
                        (sc == GlobalTypes.G_Array.getVal() || tc == GlobalTypes.G_Array_VC_UTF16.getVal() ||
                                tc == GlobalTypes.G_Array_VC_Latin.getVal())) {
                    jObj = getHadoopArray((String) jObj, sourceColumn);
                }
            } catch (UnsupportedEncodingException uee) { throw new IllegalArgumentException("Encoding not supported", uee); }
            catch ( JSONException e) {
                throw new RuntimeException(e);
            }
            // READ_ROW_START lets the next call read a fresh length prefix.
            state = Constants.State.READ_ROW_START;
        }
    }

    @Override
    public int write(ByteBuffer buffer) {
        // Encoding is redone in the start and full-value states but not in WRITE_ROW_CONT, which
        // reuses enc and startByte from the interrupted call.
        if (state == Constants.State.WRITE_BUF_START || state == Constants.State.WRITE_BUF_CONT) {
            String str = (String) jObj;
            if(sourceColumn.getGlobalTypes() != targetColumn.getGlobalTypes()) {
                str = getTDArray(str);
            }
            try {
                enc = str.getBytes(encode);
            } catch (UnsupportedEncodingException usee) {
                throw new IllegalArgumentException("Encoding not supported", usee);
            }
            // Non-complex values are cut to the inherited length in bytes; e.g. 12 encoded bytes
            // with length 10 send 10.
            if(isComplexType)
                byteLength = enc.length;
            else
                byteLength = Math.min(enc.length, (int) length);
        }
        // Returns the bytes written for a finished value, the negated count for a partial one, or
        // 0 when nothing was written.
        int res;
        switch (state) {
            case WRITE_BUF_START:
                res = byteLength + VAR_LEN;
                // If prefix and payload do not fit, the prefix plus as many bytes as fit are
                // written; e.g. byteLength 20 with 10 remaining gives res -10, writes 4 + 6 bytes
                // and sets startByte 6. At least VAR_LEN bytes must remain for putInt.
                if (buffer.remaining() < (byteLength + VAR_LEN)) {
                    startByte = buffer.remaining() - VAR_LEN;
                    state = Constants.State.WRITE_ROW_CONT;
                    res = -buffer.remaining();
                } else {
                    state = Constants.State.WRITE_BUF_CONT;
                }
                buffer.putInt(byteLength);
                buffer.put(enc, 0, Math.abs(res) - VAR_LEN);
                break;
            case WRITE_ROW_CONT:
                // Continues without a prefix from startByte; continuing the example, 14 bytes left
                // with 10 remaining writes 10 and returns -10, and a later call with room writes
                // the final 4 and returns 4.
                res = byteLength - startByte;
                int rem = buffer.remaining();
                if (rem < (byteLength - startByte)) {
                    buffer.put(enc, startByte, rem);
                    startByte += rem;
                    res = -rem;
                } else {
                    buffer.put(enc, startByte, (byteLength - startByte));
                    startByte = 0;
                    state = Constants.State.WRITE_BUF_CONT;
                }
                break;
            case WRITE_BUF_CONT:
                // A whole value is written only if it fits; otherwise nothing is written, 0 is
                // returned and state becomes WRITE_BUF_START so the next call splits it.
                if (buffer.remaining() < (byteLength + VAR_LEN)) {
                    state = Constants.State.WRITE_BUF_START;
                    res = 0;
                } else {
                    buffer.putInt(byteLength);
                    buffer.put(enc, 0, byteLength);
                    res = byteLength + VAR_LEN;
                }
                break;
            default:
                throw new QGIException("Invalid state");
        }

        return res;
    }

    /**
     * Turns JSON array text into a parenthesised list: array targets go through truncateArray;
     * otherwise, when the source has base types, each element is rendered by the first base type,
     * and without base types the text is returned unchanged.
     */
    private String getTDArray(String arrayStr){
        String resultStr = arrayStr;
        Column[] baseColumn = sourceColumn.getBaseTypes();
        if(targetColumn.isArrayType()) {
            resultStr = truncateArray(targetColumn, arrayStr);
        } else if (baseColumn != null && baseColumn.length >= 1) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonArray = null;
            try {
                // Unquoted control characters such as raw newlines inside strings are accepted
                // instead of failing the parse.
                mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
                jsonArray = mapper.readTree(arrayStr);
            }catch (IOException e) {
                throw new RuntimeException(e);
            }
            Stream<JsonNode> st = StreamSupport.stream(jsonArray.spliterator(), true);
            int baseColumnType = baseColumn[0].getGlobalTypes();
            if (baseColumnType == GlobalTypes.G_Struct.getVal() || baseColumnType == GlobalTypes.G_Map.getVal() ||
                    baseColumnType == GlobalTypes.G_Array.getVal() || baseColumnType == GlobalTypes.G_Row.getVal()) {
                // Nested elements become their JSON text in single quotes, and JSON null becomes a
                // bare null; e.g. [{"a":1}] gives ('{"a":1}').
                resultStr = st.map(s -> s.isNull() ? null : ArrayValue.addSingleQuote(s)).collect(Collectors.joining(",", "(", ")"));
            } else if(baseColumnType == GlobalTypes.G_Date.getVal() || baseColumnType == GlobalTypes.G_TimeStamp.getVal() ||
                    baseColumnType == GlobalTypes.G_TimeStampWithTimeZone.getVal() || baseColumnType == GlobalTypes.G_Byte.getVal() ||
                    baseColumnType == GlobalTypes.G_Varbyte.getVal()) {
                // Date, timestamp and binary elements lose their surrounding double quotes, e.g.
                // ["ab",null] gives (ab,null).
                resultStr = st.map(ArrayValue::removeDoubleQuote).collect(Collectors.joining(",", "(", ")"));
            } else {
                // Other text elements are wrapped in single quotes and numbers kept as JSON, e.g.
                // ["x",5] gives ('x',5).
                resultStr = st.map(ArrayValue::replaceDoubleQuote).collect(Collectors.joining(",", "(", ")"));
            }
        }
        return resultStr;
    }

    private static String getHadoopArray(String arrayStr, Column sc) throws JSONException {
        // Only text wrapped in parentheses is converted; anything else, such as text already in
        // brackets, is returned as is.
        if(!(arrayStr.startsWith("(") && arrayStr.endsWith(")")))
            return arrayStr;

        arrayStr = tdArrayToHadoopArrayFormat(arrayStr);

        // An empty list () becomes [] and needs no per-element work.
        if("[]".equals(arrayStr))
            return arrayStr;

        Column[] baseColumn = sc.getBaseTypes();
        // Without base types the bracketed text is returned without element rewriting.
        if (baseColumn != null && baseColumn.length >= 1) {
            GlobalTypes type = GlobalTypes.fromInt(baseColumn[0].getGlobalTypes());
            switch (type) {
                case G_Struct:
                case G_Map:
                case G_Array:
                case G_Row: {
                    // Nested elements are parsed with org.json and re-serialised one by one into a
                    // bracketed list.
                    JSONArray jsonArray = new JSONArray(arrayStr);
                    arrayStr = IntStream.range(0, jsonArray.length())
                            .mapToObj(i -> {
                                try {
                                    return jsonArray.get(i).toString();
                                } catch(JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            })
                            .collect(Collectors.joining(",", "[", "]"));
                    break;
                }
                case G_Byte:
                case G_TimeStamp:
                case G_Date:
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
                    // Elements are split on every comma and wrapped in double quotes unless they
                    // start or end with a single quote, while a null literal stays bare; e.g. (1,
                    // null) gives ["1",null].
                    arrayStr = removeParentheses(arrayStr);
                    arrayStr = Arrays.stream(arrayStr.split(",")).map(arrayElement -> "null".equalsIgnoreCase(arrayElement.trim()) ? null : addDoubleQuote(arrayElement)).collect(Collectors.joining(",", "[", "]"));
                    break;
                case G_Varbyte:
                    // Binary element lists are parsed and re-serialised through org.json.
                    arrayStr = new JSONArray(arrayStr).toString();
                    break;
                case G_Time:
                    arrayStr = removeParentheses(arrayStr);
                    // Each time element is read as HH:mm:ss in UTC and replaced by its
                    // milliseconds, e.g. (01:00:00) gives [3600000].
                    arrayStr = Arrays.stream(arrayStr.split(",")).map(s -> "null".equalsIgnoreCase(s.trim()) ? null : convertTimeString(s)).collect(Collectors.joining(",", "[", "]"));
                    break;
                case G_ByteInt:
                    // Lower-casing turns literals such as TRUE into the JSON form true.
                    arrayStr = arrayStr.toLowerCase();
                    break;
                case G_SmallInt:
                case G_Integer:
                case G_BigInt:
                    break;
                case G_Decimal:
                    arrayStr = removeParentheses(arrayStr);
                    // Decimal elements are trimmed and gain a leading zero, e.g. (.5, 1.25) gives
                    // [0.5,1.25].
                    arrayStr = Arrays.stream(arrayStr.split(",")).map(ArrayValue::appendLeadingZero).collect(Collectors.joining(",", "[", "]"));
                    break;
                case G_Double:
                case G_Float:
                    arrayStr = removeParentheses(arrayStr);
                    // Float elements drop all whitespace, e.g. (1.5, 2E1) gives [1.5,2E1].
                    arrayStr = Arrays.stream(arrayStr.split(",")).map(x -> x.replaceAll("[\\s]+", "")).collect(Collectors.joining(",", "[", "]"));
                    break;
                default: {
                    // Backslashes are doubled first so that org.json keeps them as literal
                    // characters when parsing.
                    arrayStr = arrayStr.replace("\\", "\\\\");
                    JSONArray jsonArray = new JSONArray(arrayStr);
                    for (Object ob : jsonArray) {
                        ob = ArrayValue.replaceSingleQuote(ob.toString());
                    }
                    arrayStr = jsonArray.toString();
                }
            }
        }
        return arrayStr;
    }

    private static String tdArrayToHadoopArrayFormat(String arrayStr) {
        // Replaces the opening parenthesis with [ and the last character with ]; e.g. (1,2) gives
        // [1,2].
        arrayStr = arrayStr.replaceFirst("\\(","[");
        arrayStr = new StringBuilder(arrayStr).replace(arrayStr.length()-1,arrayStr.length(),"]").toString();
        return arrayStr;
    }

    private static String replaceDoubleQuote(JsonNode jsonNode) {
        // Text nodes are wrapped in single quotes around their raw value; other nodes keep their
        // JSON text, so 5 stays 5.
        if(jsonNode.isTextual()) {
            return new StringBuilder("'").append(jsonNode.textValue()).append("'").toString();
        }
        return jsonNode.toString();
    }

    private static String replaceSingleQuote(String arrayStr) {
        // Turns each doubled single quote '' into a backslash-escaped quote \'.
        arrayStr = arrayStr.replaceAll("''","\\\\'");
        return arrayStr;
    }

    private static String addSingleQuote(JsonNode jsonNode) {
        String node = jsonNode.toString();
        // Text not already bounded by single quotes gets escaped double quotes unescaped and is
        // wrapped in single quotes.
        if(!node.startsWith("'") && !node.endsWith("'")) {
            node = node.replaceAll("\\\\\"", "\"");
            node = "'" + node + "'";
        }
        return node;
    }

    private static String removeDoubleQuote(JsonNode jsonNode) {
        String node = jsonNode.toString();
        // Only a value both starting and ending with a double quote is stripped, so numbers and
        // null pass unchanged.
        if(node.startsWith("\"") && node.endsWith("\""))
            node = node.substring(1,node.length()-1);
        return node;
    }

    /**
     * Builds a parenthesised list of at most the target's array size, each element in single
     * quotes and fitted to the first base type's length; other base types throw.
     */
    private static String truncateArray(Column initiatorColumn, String arrayStr) throws JSONException {
        StringJoiner joiner = new StringJoiner(",", "(", ")");
        int desiredSize = 0;
        JSONArray data = new JSONArray(arrayStr);
        StringBuilder columnBuilder;
        Column initiatorBaseColumn = initiatorColumn.getBaseTypes()[0];
        int initColumnLength;
        // UTF16 lengths are halved to count two-byte characters, e.g. a length of 20 allows 10
        // characters.
        if (initiatorBaseColumn.getGlobalTypes() == GlobalTypes.G_Varchar_UTF16.getVal() ||
                initiatorBaseColumn.getGlobalTypes() == GlobalTypes.G_Char_UTF16.getVal())
            initColumnLength = initiatorBaseColumn.getLength()/2;
        else
            initColumnLength = initiatorBaseColumn.getLength();

        switch (GlobalTypes.fromInt(initiatorBaseColumn.getGlobalTypes())) {
            case G_Varchar_Latin:
            case G_Varchar_UTF16:
                for (int i = 0; i < data.length(); i++) {
                    // desiredSize counts every element but only the first getArraySize are added;
                    // e.g. size 2 with ["abc","de","f"] and length 2 gives ('ab','de').
                    if (desiredSize < initiatorColumn.getArraySize()) {
                        String element = data.get(i).toString();
                        columnBuilder = new StringBuilder();
                        columnBuilder.append("'");
                        if (initColumnLength <= element.length())
                            columnBuilder.append(element.substring(0, initColumnLength));
                        else
                            columnBuilder.append(element);
                        columnBuilder.append("'");
                        joiner.add(columnBuilder.toString());
                    }
                    desiredSize++;
                }
                return joiner.toString();

            case G_Char_Latin:
            case G_Char_UTF16:
                for (int i = 0; i < data.length(); i++) {
                    if (desiredSize < initiatorColumn.getArraySize()) {
                        String element = data.get(i).toString();
                        int filledLength = initColumnLength - element.length();
                        columnBuilder = new StringBuilder();
                        columnBuilder.append("'");
                        // Char elements shorter than the length are padded with spaces and longer
                        // ones cut; e.g. length 5 turns "ab" into 'ab   '.
                        if (filledLength > 0) {
                            columnBuilder.append(element);
                            for (int space = 0; space < filledLength; space++) {
                                columnBuilder.append(" ");
                            }
                        } else {
                            columnBuilder.append(element.substring(0, initColumnLength));
                        }
                        columnBuilder.append("'");
                        joiner.add(columnBuilder.toString());
                    }
                    desiredSize++;
                }
                return joiner.toString();
            default:
                throw new RuntimeException("unsupported base type for array: " + initiatorBaseColumn.getGlobalTypes());
        }
    }

    private static String removeParentheses(String str) {
        // Drops the first [ and everything from the last ] on, so the text must contain ]; every
        // caller passes text already bracketed by tdArrayToHadoopArrayFormat.
        str = str.replaceFirst("\\[", "");
        int i = str.lastIndexOf("]");
        return str.substring(0, i);
    }

    private static String appendLeadingZero(String str) {
        str = str.trim();
        // Only a leading dot gains a zero: ".5" gives "0.5", while "-.5" stays as is.
        if (str.startsWith(".")) {
            str = 0 + str;
        }
        return str;
    }

    private static String addDoubleQuote(String node) {
        // An element starting or ending with a single quote is returned untrimmed and unquoted.
        if(!node.startsWith("'") && !node.endsWith("'")) {
            node = "\"" + node.trim() + "\"";
        }
        return node;
    }

    private static String convertTimeString(String str) {
        str = str.trim();
        // A new formatter is built per call; parse(String) reads from the start and may leave
        // trailing text unread, and a failure is rethrown as RuntimeException.
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = df.parse(str);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // Milliseconds from the UTC epoch to that time of day, e.g. 00:00:01 gives 1000.
        return String.valueOf(d.getTime());
    }
}
