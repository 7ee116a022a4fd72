/*
 * Tests that PayloadHandler carries requests and responses across the wire. Each test fills a
 * QueryRequest or QueryResponse and turns it into a payload with one of the build methods. It then
 * serializes that payload into one or more ByteBuffers and deserializes the bytes into a second
 * handler, whose object is compared field by field with what was set. Tables are compared through
 * desc strings, which sort properties and walk nested columns. The received helper builds the same
 * wire form by hand: one message-type byte followed by protobuf Payload bytes.
 */
package com.pribedex.querygrid.qgi.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Conditions;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.messages.protos.QGCMessageProtos.Payload;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PayloadHandlerTest {

    /**
     * Two top-level columns with table properties. The array column nests elem as its base type,
     * so desc must recurse. The id column carries a property whose value is the empty string.
     */
    private static TableMetadata table() {
        Column elem = new Column("e", GlobalTypes.G_Varchar_Latin.getVal(), 0, 0, 20, 0, 100, new Column[0], true, Map.of());
        Column id = new Column("id", GlobalTypes.G_Decimal.getVal(), 2, 10, 8, 0, 64000, new Column[0], false, Map.of("pk", "y", "n", ""));
        Column tags = new Column("tags", GlobalTypes.G_Array.getVal(), 0, 0, 200, 1, 500, new Column[] {elem}, false, Map.of());
        return new TableMetadata("cat", "db", "sch", "tbl", List.of(id, tags), Map.of("fmt", "orc", "x", "1"));
    }

    /** Everything the wire carries for a table, nested columns included. */
    private static String desc(TableMetadata t) {
        // TreeMap fixes the order of the property entries, because Map.of iterates in no set
        // order; each column then goes through desc(Column).
        return t + new TreeMap<>(t.getTableProperties()).toString()
                + t.getColumnList().stream().map(PayloadHandlerTest::desc).collect(Collectors.toList());
    }

    private static String desc(Column c) {
        // Adds the unsupported flag and sorted properties to the column's string, then recurses
        // into the base types, so a nested column that differs makes the strings differ.
        return c + "|" + c.isUnsupportedType() + new TreeMap<>(c.getColumnProperties())
                + Arrays.stream(c.getBaseTypes()).map(PayloadHandlerTest::desc).collect(Collectors.toList());
    }

    /**
     * Puts the message type into byte 0 and shifts the payload one place right; a 3-byte payload
     * becomes a 4-byte wire array.
     */
    private static PayloadHandler received(int messageType, byte[] payload) {
        byte[] wire = new byte[payload.length + 1];
        wire[0] = (byte) messageType;
        System.arraycopy(payload, 0, wire, 1, payload.length);
        PayloadHandler in = new PayloadHandler();
        in.deserialize(wire);
        return in;
    }

    /**
     * The request type is never set here, yet Select is expected back, so it comes from
     * buildImportMetadataRequest.
     */
    @Test
    void requestSurvivesChunkedSerialize() {
        QueryRequest req = new QueryRequest();
        req.setQueryImportMetadata(List.of(table()));
        req.setTempTableNames(List.of("t1", "t2"));
        req.setJsonQuery(List.of("{\"q\":1}"));
        req.setQueryText(List.of("SELECT 1", "SELECT 2"));
        req.setUseDefaultDatabase(true);
        req.setSchemaHierarchy(SchemaType.DATABASE_SCHEMA);
        req.setOverridePropertyNVPs(Map.of("o1", "v1", "o2", "v2"));
        req.setSessionProperties(Map.of("s", "x"));
        req.setGetStatistics(true);
        PayloadHandler out = new PayloadHandler();
        out.buildImportMetadataRequest(req);

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // serialize is handed the count still left and returns the new count. Only
        // chunk.position() bytes are appended, so the last, partly filled chunk adds no padding.
        int left = out.getPayloadSize();
        do {
            ByteBuffer chunk = ByteBuffer.allocate(7);
            left = out.serialize(chunk, left);
            wire.write(chunk.array(), 0, chunk.position());
        } while (left > 0);
        // The pieces add up to exactly the payload size, so no byte is repeated or dropped at a
        // 7-byte boundary.
        assertEquals(out.getPayloadSize(), wire.size());

        PayloadHandler in = new PayloadHandler();
        in.deserialize(wire.toByteArray());
        QueryRequest got = in.getQueryRequest();
        assertEquals(RequestType.Select, got.getRequestType());
        assertEquals(1, got.getQueryImportCount());
        assertEquals(desc(table()), desc(got.getQueryImportMetadata().get(0)));
        assertEquals(0, got.getQueryExportCount());
        assertEquals(List.of("t1", "t2"), got.getTempTableNames());
        assertEquals(List.of("{\"q\":1}"), got.getJsonQuery());
        assertEquals(List.of("SELECT 1", "SELECT 2"), got.getQueryText());
        assertEquals(true, got.isUseDefaultDatabase());
        // Never set, so false is the default that survives the trip.
        assertEquals(false, got.isUseDefaultSchema());
        assertEquals(SchemaType.DATABASE_SCHEMA, got.getSchemaHierarchy());
        assertEquals(Map.of("o1", "v1", "o2", "v2"), got.getOverridePropertyNVPs());
        assertEquals(Map.of("s", "x"), got.getSessionProperties());
        assertEquals(true, got.isGetStatistics());
    }

    @Test
    void aContinuationIntoALargerBufferWritesOnlyTheRest() {
        QueryRequest req = new QueryRequest();
        req.setQueryImportMetadata(List.of(table()));
        PayloadHandler out = new PayloadHandler();
        out.buildImportMetadataRequest(req);
        ByteBuffer wire = ByteBuffer.allocate(4096);
        // The limit of 5 stops the first call early. The second call raises the limit to capacity
        // and resumes at position 5, so it must return 0 and end exactly at the payload size
        // without rewriting the first 5 bytes.
        int left = out.serialize(wire.limit(5), out.getPayloadSize());
        assertEquals(0, out.serialize(wire.limit(wire.capacity()), left));
        assertEquals(out.getPayloadSize(), wire.position());

        PayloadHandler in = new PayloadHandler();
        in.deserialize(Arrays.copyOf(wire.array(), wire.position()));
        assertEquals(desc(table()), desc(in.getQueryRequest().getQueryImportMetadata().get(0)));
    }

    @Test
    void metadataResponseSurvivesSerialize() {
        QueryResponse resp = new QueryResponse();
        resp.setTableMetadata(List.of(table()));
        resp.setConditionList(List.of(Conditions.Gt, Conditions.Like, Conditions.All));
        resp.setSessionProperties(Map.of("a", "b"));
        resp.setRemoteOverriddenProperties(Map.of("r", "1"));
        resp.setStatistics(List.of(Map.of("rows", "10"), Map.of("bytes", "99", "files", "3")));
        PayloadHandler out = new PayloadHandler();
        out.buildMetadataResponse(resp);
        ByteBuffer buf = ByteBuffer.allocate(1024);
        // 1024 bytes hold the whole payload, so a single call returns 0; the flip readies the
        // buffer for deserialize(ByteBuffer).
        assertEquals(0, out.serialize(buf, out.getPayloadSize()));
        buf.flip();

        PayloadHandler in = new PayloadHandler();
        in.deserialize(buf);
        assertEquals(3, in.getMessageType());
        QueryResponse got = in.getQueryResponse();
        assertEquals(1, got.getTableMetadata().size());
        assertEquals(desc(table()), desc(got.getTableMetadata().get(0)));
        assertEquals(List.of(Conditions.Gt, Conditions.Like, Conditions.All), got.getConditionList());
        assertEquals(Map.of("a", "b"), got.getSessionProperties());
        assertEquals(Map.of("r", "1"), got.getRemoteOverriddenProperties());
        assertEquals(List.of(Map.of("rows", "10"), Map.of("bytes", "99", "files", "3")), got.getStatistics());
        // No explain text was set, yet it comes back as a list holding one empty string.
        assertEquals(List.of(""), got.getExplainText());
        assertEquals(0, got.getInsertCount());
    }

    @Test
    void insertCountIsPulledOutOfSessionProperties() {
        QueryResponse resp = new QueryResponse();
        // Five billion is beyond the int range, so only a long field keeps it whole.
        resp.setInsertCount(5_000_000_000L);
        PayloadHandler out = new PayloadHandler();
        out.buildDataExecExportResponse(resp);
        ByteBuffer buf = ByteBuffer.allocate(64);
        out.serialize(buf, out.getPayloadSize());
        buf.flip();
        PayloadHandler in = new PayloadHandler();
        in.deserialize(buf);
        QueryResponse got = in.getQueryResponse();
        assertEquals(5_000_000_000L, got.getInsertCount());
        // The received session properties are empty, so the insert count is not left behind among
        // them.
        assertEquals(Map.of(), got.getSessionProperties());
    }

    /**
     * Each case is a message type, the request type inside the payload and the type expected. With
     * Undefined in the payload, 18 and 21 supply the type. A payload type of Insert under 19 still
     * becomes SelectWithInsert. With 20, 21 and 13 the payload's own type is kept.
     */
    @ParameterizedTest
    @CsvSource({"18, Undefined, InsertWithCT", "20, InsertWithUniqueCT, InsertWithUniqueCT",
            "21, Undefined, ExplainSelectWithInsert", "21, ExplainSelectWithUniqueInsert, ExplainSelectWithUniqueInsert",
            "13, listTables, listTables", "19, Insert, SelectWithInsert"})
    void requestTypeComesFromMessageTypeOrPayload(int messageType, RequestType inPayload, RequestType expected) {
        // The payload sets nothing but the request type.
        byte[] payload = Payload.newBuilder().setRequestType(inPayload.getValue()).build().toByteArray();
        assertEquals(expected, received(messageType, payload).getQueryRequest().getRequestType());
    }

    @Test
    void unknownSchemaTypeNumberMapsToNone() {
        byte[] known = Payload.newBuilder().setUseDefaultSchema(true).build().toByteArray();
        byte[] payload = Arrays.copyOf(known, known.length + 2);
        payload[known.length] = 10 << 3;   // field schema_type, varint
        payload[known.length + 1] = 7;     // no such PbSchemaType
        // Message type 1 is the request form this helper feeds in.
        QueryRequest got = received(1, payload).getQueryRequest();
        assertEquals(SchemaType.NONE, got.getSchemaHierarchy());
        // The field set before the unknown number still decodes, so the bad value does not end the
        // parse.
        assertEquals(true, got.isUseDefaultSchema());
    }
}
