/*
 * Converts column definitions to and from compact JSON keyed by short codes: t for the global
 * type, l length, p precision, s scale, D dimensions, NE array size and b for nested base columns.
 * Parsing uses Jackson to read a JSON array into maps and then builds Columns recursively.
 * Generating writes each Column as an object that omits non-positive fields, and the array form
 * joins those objects into one string.
 */
package com.pribedex.querygrid.rc2.qgc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.QGIException;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class ColumnFactory
{
    public static Column[] createColumnsFromJsonArrayStr(final String jstr, boolean isTransform)
    {
        // Any failure, whether malformed JSON or a bad cast during mapping, is rethrown as
        // QGIException carrying only the message.
        try {
            ObjectMapper mapper = new ObjectMapper();

            List<Map<String, Object>> jsonObjects = mapper.readValue(jstr, new TypeReference<List<Map<String, Object>>>() {});

            return jsonMapToColumns(jsonObjects, isTransform);
        } catch (Exception e) {
            throw new QGIException(e.getMessage());
        }
    }

    private static Column[] jsonMapToColumns(List<Map<String, Object>> jsonObjects, boolean isTransform)
    {
        Column[] columns = new Column[jsonObjects.size()];

        for (int i = 0; i < jsonObjects.size(); i++){

            Map<String, Object> obj = jsonObjects.get(i);

            // A missing key defaults to 0. A present value must deserialize as Integer, so a
            // number too large for int, which Jackson reads as Long, fails the cast.
            int type = ((obj.get("t") != null) ? ((Integer) obj.get("t")) : 0);
            int length = ((obj.get("l") != null) ? ((Integer) obj.get("l")) : 0);
            int precision = ((obj.get("p") != null) ? ((Integer) obj.get("p")) : 0);
            int scale = ((obj.get("s") != null) ? ((Integer) obj.get("s")) : 0);
            int dimensions = ((obj.get("D") != null) ? ((Integer) obj.get("D")) : 0);
            int arraySize = ((obj.get("NE") != null) ? ((Integer) obj.get("NE")) : 0);

            // An absent b key gives an empty base array rather than null; a present one is
            // converted by the same method, so nesting can go to any depth.
            List<Map<String, Object>> baseTypeJsonObjects =  (List<Map<String, Object>>) obj.get("b");

            Column[] baseColumns =  (baseTypeJsonObjects != null) ? jsonMapToColumns(baseTypeJsonObjects, isTransform) : new Column[0];

            // The name is always null, since the JSON carries none.
            columns[i] = new Column(null,  type,  scale,  precision,  length,  dimensions, baseColumns, arraySize, isTransform);
        }
        return columns;
    }

    public static String generateJson(final Column col)
    {
        ObjectMapper mapper = new ObjectMapper();
        return jsonObj(mapper, col).toString();
    }

    private static ObjectNode jsonObj(ObjectMapper mapper, Column col)
    {
        ObjectNode jsonCol = mapper.createObjectNode();

        // Only positive values are written, so a field that is zero or negative is dropped and
        // parses back as 0.
        if (col.getGlobalTypes() > 0)
            jsonCol.put("t", col.getGlobalTypes());

        if (col.getLength() > 0)
            jsonCol.put("l", col.getLength());

        if (col.getPrecision() > 0)
            jsonCol.put("p", col.getPrecision());

        if (col.getScale() > 0)
            jsonCol.put("s", col.getScale());

        // Null or empty base types emit no b key, which parses back as an empty array.
        if ((col.getBaseTypes() != null) && (col.getBaseTypes().length > 0)) {
            ArrayNode arrayNode = jsonCol.putArray("b");
            for (Column baseColumn : col.getBaseTypes()) {
                arrayNode.add(jsonObj(mapper, baseColumn));
            }
        }

        if (col.getArraySize() > 0)
            jsonCol.put("NE", col.getArraySize());

        if (col.getDimensions() > 0)
            jsonCol.put("D", col.getDimensions());

        return jsonCol;
    }

    public static String generateJsonArray(final Column[] colA)
    {
        // For two columns this yields a string such as [{"t":1},{"t":2,"l":10}], and an empty
        // input gives [].
        StringJoiner joiner = new StringJoiner(",", "[", "]");

        for (int i = 0; i < colA.length; i++){
            joiner.add(generateJson(colA[i]));
        }

        return joiner.toString();
    }


    /**
     * The private constructor leaves only the static methods in use.
     */
    private ColumnFactory() {}

}
