/*
 * Converts between in-process QueryRequest/QueryResponse objects and a wire message made of one
 * message-type byte followed by either a protobuf Payload or, for type 15, raw indicator-row
 * bytes. The build methods set the type byte and assemble a Payload from a request or response
 * through shared set helpers and QGI-to-protobuf converters. serialize then writes the type byte
 * and body into a ShmData buffer or a ByteBuffer, whole or in chunks. On the receiving side,
 * deserialize reads the type byte and body back into the same two fields, and getQueryRequest or
 * getQueryResponse rebuild the objects with the reverse converters. Each instance holds one
 * message at a time, so a build or deserialize call replaces the previous one and must come before
 * serialize or the getters.
 */
package com.pribedex.querygrid.qgi.internal;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Conditions;
import com.pribedex.querygrid.qgi.common.QueryRequest;
import com.pribedex.querygrid.qgi.common.QueryResponse;
import com.pribedex.querygrid.qgi.common.RequestType;
import com.pribedex.querygrid.qgi.common.SchemaType;
import com.pribedex.querygrid.qgi.common.TableMetadata;
import com.pribedex.querygrid.qgi.messages.protos.QGCMessageProtos;
import com.pribedex.querygrid.qgi.messages.protos.QGCMessageProtos.PbColumn;
import com.pribedex.querygrid.qgi.messages.protos.QGCMessageProtos.PbMap;
import com.pribedex.querygrid.qgi.messages.protos.QGCMessageProtos.PbPair;
import com.pribedex.querygrid.qgi.messages.protos.QGCMessageProtos.PbSchemaType;
import com.pribedex.querygrid.qgi.messages.protos.QGCMessageProtos.PbTableMetadata;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

public class PayloadHandler {
    /**
     * Session-property key that carries the insert count in a response:
     * buildDataExecExportResponse writes it, and getQueryResponse takes it back out into
     * setInsertCount instead of leaving it among the session properties.
     */
    private static final String INSERT_COUNT = "INSERT_COUNT";
    private static final Logger log = ((LoggerContext) LoggerFactory.getILoggerFactory())
            .getLogger(PayloadHandler.class);
    /**
     * Protobuf body of the current message. Every build method except buildHelpResponse sets it,
     * and so does deserialize for any type other than 15.
     */
    private QGCMessageProtos.Payload payload;
    /**
     * Raw body used only when messageType is 15. buildHelpResponse or deserialize sets it, and
     * serialize writes it out unchanged.
     */
    private byte[] indicRowBuf;
    /**
     * Type byte sent first in every message. It chooses between payload and indicRowBuf and drives
     * the request-type mapping in getQueryRequest.
     */
    private byte messageType;
    /**
     * Size in bytes of the type header before the body, so every size and offset in this class is
     * the body length plus or minus 1.
     */
    private static final int QGCMHeaderByte = 1;

    private void setPayloadType(byte messageType) {
        this.messageType = messageType;
    }

    QGCMessageProtos.Payload getPayload() {
        return this.payload;
    }

    /**
     * Returns the full wire length, body plus header byte; serialize(ByteBuffer, int) compares its
     * unprocessed argument with this value to spot a first call. For a 100-byte protobuf body it
     * returns 101.
     */
    public int getPayloadSize() {
        // message type 15 carries raw indicator-row bytes instead of a protobuf payload
        if (this.messageType == 15) {
            return (this.indicRowBuf.length + QGCMHeaderByte);
        } else {
            return (this.payload.getSerializedSize() + QGCMHeaderByte);
        }
    }

    /**
     * Reads one message from the buffer's current position: the first byte is the type, and
     * everything up to the limit is the body, so the buffer must hold exactly one message. The
     * position ends at the limit.
     */
    public void deserialize(ByteBuffer readBuf) {
        Objects.requireNonNull(readBuf, "buffer is null");
        this.messageType = readBuf.get();
        if (this.messageType != 15) {
            final byte[] dataArray = new byte[readBuf.remaining()];
            readBuf.get(dataArray);
            try {
                this.payload = QGCMessageProtos.Payload.parseFrom(dataArray);
            } catch (final InvalidProtocolBufferException e) {
                // A parse failure is logged and not rethrown, so payload keeps whatever value it
                // had before this call.
                log.error("Failed to deserialize from byte buffer.", e);
            }
        }
        else {
            // Type 15 bodies are not parsed but kept as raw bytes, and payload is left as it was.
            this.indicRowBuf = new byte[readBuf.remaining()];
            readBuf.get(this.indicRowBuf);
        }
    }

    /**
     * Same layout as the ByteBuffer variant, but the whole array is one message: index 0 is the
     * type and indices 1 to length-1 are the body. A zero-length array fails on the index-0 read.
     */
    public void deserialize(byte[] dataBuf) {
        Objects.requireNonNull(dataBuf, "buffer is null");
        this.messageType = dataBuf[0];
        if (this.messageType != 15) {
            // Skips the header byte; for a 10-byte array the body is the 9 bytes at indices 1
            // through 9.
            final byte [] dataBuffer = Arrays.copyOfRange(dataBuf, QGCMHeaderByte, dataBuf.length);
            try {
                this.payload = QGCMessageProtos.Payload.parseFrom(dataBuffer);
            } catch (final InvalidProtocolBufferException e) {
                log.error("Failed to deserialize from byte array.", e);
            }
        }
        else {
            this.indicRowBuf =  new byte[dataBuf.length-QGCMHeaderByte];
            // The body copy leaves out the header byte, so indicRowBuf has length dataBuf.length -
            // 1.
            this.indicRowBuf  = Arrays.copyOfRange(dataBuf,QGCMHeaderByte,dataBuf.length);
        }
    }

    /**
     * Writes the whole message at the buffer's position in one call. For type 15 the header and
     * raw body are put with no space check, so a buffer too small for them throws
     * BufferOverflowException. For other types the header and body are written only when more
     * bytes remain than the body length; otherwise nothing is written and no error is raised.
     */
    public void serialize(ShmData writeBuf) {
        final ByteBuffer dataBuf = Objects.requireNonNull(writeBuf.getDataBuf(), "Write buffer is null.");
        if (messageType == 15) {
            dataBuf.put(messageType);
            dataBuf.put(indicRowBuf);
        } else {
            // toByteArray serializes the payload again on each call, so the length checked is the
            // length written.
            final byte[] data = payload.toByteArray();
            if (dataBuf.remaining() > data.length) {
                dataBuf.put(messageType);
                dataBuf.put(data);
            }
        }
    }

    /**
     * Writes the message in chunks over several calls, for buffers smaller than the message. The
     * caller passes getPayloadSize() on the first call and then the value returned by the previous
     * call, until 0 comes back. It reads only the protobuf payload, not indicRowBuf.
     */
    public int serialize(ByteBuffer dataBuf,int unprocessed) {
        int processed;
        int remaining;
        final byte[] data = this.payload.toByteArray();

        // Fast path: on a first call with strictly more room than the body, the header and body go
        // out together and the call reports nothing left.
        if (unprocessed == getPayloadSize() && dataBuf.remaining() > data.length) {
            dataBuf.put(this.messageType);
            dataBuf.put(data);
            return 0;
        } else {
            // On a first call that cannot take the whole message, the header byte goes out first
            // and counts as processed, which leaves unprocessed equal to the body length.
            if(unprocessed == getPayloadSize()) {
                dataBuf.put(this.messageType);
                unprocessed -= 1;
            }
            remaining = dataBuf.remaining(); // either less than payload size or less than size of unprocessed.
            // Offset of the next unsent body byte. Example: a 100-byte body, first call with 101
            // and 40 bytes free: the header is written, unprocessed becomes 100, remaining is 39,
            // processed is 0, bytes 0..38 are written and 61 is returned. A second call with 61
            // and 80 bytes free gives processed 39, writes bytes 39..99 and returns 0.
            processed = data.length - unprocessed;
            // Only as many bytes as fit are copied; the rest is reported back for the next call.
            if(remaining < unprocessed) {
                dataBuf.put(Arrays.copyOfRange(data, processed, processed + remaining));
                unprocessed = unprocessed - remaining;
            } else {
                dataBuf.put(Arrays.copyOfRange(data, processed, data.length));
                unprocessed = 0;
            }
        }
        return unprocessed ;
    }

    public  byte getMessageType() {
        return messageType;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in a later
     * serialize.
     */
    public byte[] getIndicrowdata() {
        return this.indicRowBuf;
    }

    /**
     * Rebuilds a QueryRequest from the deserialized payload. It reads payload throughout, so it
     * needs a message whose type is not 15 and whose body parsed. Import and export metadata are
     * always converted, even when the type does not use them, and come back as empty lists when
     * absent.
     */
    public QueryRequest getQueryRequest() {

        final QueryRequest request = new QueryRequest();
        request.setQueryImportMetadata(getImportTableMetadata());
        request.setQueryExportMetadata(getExportTableMetadata());
        // Maps the type byte to a request type. Types 13 and 14 carry the request type as an int
        // in the payload, written by buildHelpMetaRequest and buildHelpDataRequest. Types 18, 20
        // and 21 use the payload's value unless it equals Undefined, and then fall back to a fixed
        // type. Any other type, such as 3 or 15, does not set the request type.
        switch (this.messageType) {
            case 1:
            case 9:
                request.setRequestType(RequestType.Select);
                break;
            case 2:
            case 11:
                request.setRequestType(RequestType.Insert);
                break;
            case 7:
                request.setRequestType(RequestType.ExplainSelect);
                break;
            case 6:
                request.setRequestType(RequestType.ExplainInsert);
                break;
            case 13:
            case 14:
                request.setRequestType(convertIntToRequestType(this.payload.getRequestType()));
                break;
            case 16:
                request.setRequestType(RequestType.ForeignQuery);
                break;
            case 25:
            case 26:
                request.setRequestType(RequestType.ForeignFncSelect);
                break;
            case 27:
                request.setRequestType(RequestType.ExplainForeignFncSelect);
                break;
            case 22:
                request.setRequestType(RequestType.Select);
                break;
            case 23:
                request.setRequestType(RequestType.Select);
                break;
            case 18:
            case 20:
                // Example: a type-20 message whose payload request type equals
                // RequestType.Undefined.getValue() becomes InsertWithCT; any other value is looked
                // up with RequestType.get.
                if (RequestType.Undefined.getValue() != this.payload.getRequestType()) {
                    request.setRequestType(RequestType.get(this.payload.getRequestType()));
                } else {
                    request.setRequestType(RequestType.InsertWithCT);
                }
                break;
            case 19:
                request.setRequestType(RequestType.SelectWithInsert);
                break;
            case 21:
                if (RequestType.Undefined.getValue() != this.payload.getRequestType()) {
                    request.setRequestType(RequestType.get(this.payload.getRequestType()));
                } else {
                    request.setRequestType(RequestType.ExplainSelectWithInsert);
                }
                break;
            default:
                break;

        }


        request.setTempTableNames(this.payload.getTempTableNamesList());
        request.setQueryText(this.payload.getQueryTextList());
        request.setJsonQuery(this.payload.getJsonQueryList());
        request.setInitiatorTypeFormat(this.payload.getInitiatorTypeFormat());
        request.setUseDefaultDatabase(this.payload.getUseDefaultDatabase());
        request.setUseDefaultSchema(this.payload.getUseDefaultSchema());
        request.setSchemaHierarchy(convertSchemaTypePBtoQGI(this.payload.getSchemaType()));
        request.setGetStatistics(this.payload.getGetStatistics());
        log.debug("Query request is "+request);
        // Pairs are copied into a HashMap in list order, so when a key repeats the last pair wins,
        // and the map does not keep the sent order.
        final List<PbPair> overridePropertyNVPs = this.payload.getOverridePropertyNVPsList();
        if (overridePropertyNVPs != null) {
            final Map<String , String> overridePropertyNVPsMap = new HashMap<>();
            for ( int i = 0; i < overridePropertyNVPs.size(); i++ ) {
                overridePropertyNVPsMap.put(overridePropertyNVPs.get(i).getKey(), overridePropertyNVPs.get(i).getValue());
            }
            request.setOverridePropertyNVPs(overridePropertyNVPsMap);
        }

        // Session properties are collected the same way; unlike in getQueryResponse, an
        // INSERT_COUNT pair stays in this map.
        final List<PbPair> sessionProperties = this.payload.getSessionPropertiesList();

        if (sessionProperties != null) {
            final Map<String , String> sessionPropertiesMap = new HashMap<>();
            for ( int i = 0; i < sessionProperties.size(); i++ ) {
                sessionPropertiesMap.put(sessionProperties.get(i).getKey(), sessionProperties.get(i).getValue());
            }
            request.setSessionProperties(sessionPropertiesMap);
        }

        return request;
    }

    /**
     * Rebuilds a QueryResponse from the deserialized payload, reversing the build*Response
     * methods; like getQueryRequest, it needs a parsed protobuf payload.
     */
    public QueryResponse getQueryResponse() {

        final QueryResponse response = new QueryResponse();
        response.setTableMetadata(this.payload.getResponseTableMetaList().stream().map(tm -> convertTableMetadataPBtoQGI(tm)).collect(Collectors.toList()));
        // The payload holds a single explain string, so this list always has exactly one element,
        // which is empty when none was sent; buildExplainResponse sends only the first element of
        // its list.
        response.setExplainText(Arrays.asList(this.payload.getExplainText()));

        // Each condition travels as its int value, as buildMetadataResponse writes it, and is
        // turned back with Conditions.fromInt.
        List<Conditions> conditions = new ArrayList<>(this.payload.getConditionListCount());

        if (this.payload.getConditionListList()!= null) {
            for (final Integer condition: this.payload.getConditionListList()) {
                conditions.add(Conditions.fromInt(condition));
            }
        }
        response.setConditionList(conditions);

        final Map<String,String> sessionProperties;
        sessionProperties= new HashMap<>(this.payload.getSessionPropertiesCount());
        if(this.payload.getSessionPropertiesList() != null) {
            for (PbPair pair : this.payload.getSessionPropertiesList()) {
                // The INSERT_COUNT pair is taken out of the session properties and parsed as a
                // long; a value that is not a decimal number makes Long.valueOf throw
                // NumberFormatException. Example: the pair (INSERT_COUNT, 42) sets insert count 42
                // and is left out of the returned map.
                if(pair.getKey().equals(INSERT_COUNT)) {
                    response.setInsertCount(Long.valueOf(pair.getValue()));
                } else {
                    sessionProperties.put(pair.getKey(), pair.getValue());
                }
            }
        }
        response.setSessionProperties(sessionProperties);

        final Map<String, String> remoteOverrideProperties;
        // Remote overridden properties go into a map as they are, with later duplicates replacing
        // earlier ones.
        remoteOverrideProperties = new HashMap<>(this.payload.getRemoteOverriddenPropertiesCount());
        if (this.payload.getRemoteOverriddenPropertiesList() != null) {
            for (PbPair pair : this.payload.getRemoteOverriddenPropertiesList()) {
                remoteOverrideProperties.put(pair.getKey(), pair.getValue());
            }
        }
        response.setRemoteOverriddenProperties(remoteOverrideProperties);

        response.setStatistics(getStatistics());
        return response;
    }

    /**
     * Builds a type-10 message with an empty payload, so its wire size is the header byte alone.
     */
    public void buildDataExecImportResponse(QueryResponse queryResponse) {
        this.setPayloadType((byte) 10);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        this.payload = builder.build();
    }

    /**
     * Builds a type-12 message whose only content is the insert count, sent as the INSERT_COUNT
     * session property in decimal text for getQueryResponse to parse back.
     */
    public void buildDataExecExportResponse(QueryResponse queryResponse) {
        this.setPayloadType((byte) 12);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        builder.addSessionProperties(PbPair.newBuilder().setKey(INSERT_COUNT).setValue(String.valueOf(queryResponse.getInsertCount())));
        this.payload = builder.build();
    }

    /**
     * Builds a type-28 message that carries only the response table metadata.
     */
    public void buildDataExecForeignFunctionResponse(QueryResponse queryResponse) {
        this.setPayloadType((byte) 28);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setResponseTableMetadata(builder, queryResponse);
        this.payload = builder.build();
    }

    /**
     * Builds the type-4 message; its payload is empty, so getPayloadSize returns 1.
     */
    public void buildValidateConnectionRequest() {
        this.setPayloadType((byte) 4);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        this.payload = builder.build();
    }

    /**
     * Type-5 counterpart, also header-only on the wire.
     */
    public void buildValidateConnectionResponse() {
        this.setPayloadType((byte) 5);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        this.payload = builder.build();
    }

    /**
     * Type-7 message, which getQueryRequest reads back as ExplainSelect. It carries import
     * metadata, query JSON and text, the default-database and default-schema flags, the schema
     * hierarchy and session properties, but no override properties or statistics flag.
     */
    public void buildExplainImportRequest(QueryRequest request) {
        this.setPayloadType((byte) 7);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setImportTableMetadata(builder, request);
        setJsonQuery(builder, request);
        setQueryText(builder, request);
        builder.setUseDefaultDatabase(request.isUseDefaultDatabase());
        builder.setUseDefaultSchema(request.isUseDefaultSchema());
        builder.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        setSessionProperties(builder, request);
        this.payload = builder.build();
    }

    /**
     * Type-6 mirror of buildExplainImportRequest with export metadata instead of import metadata;
     * read back as ExplainInsert.
     */
    public void buildExplainExportRequest(QueryRequest request) {
        this.setPayloadType((byte) 6);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setExportTableMetadata(builder, request);
        setJsonQuery(builder, request);
        setQueryText(builder, request);
        builder.setUseDefaultDatabase(request.isUseDefaultDatabase());
        builder.setUseDefaultSchema(request.isUseDefaultSchema());
        builder.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        setSessionProperties(builder, request);
        this.payload = builder.build();
    }

    /**
     * Type-8 response. Only the first explain string is sent, since the payload field holds one
     * string; a null or empty list leaves it unset, which getQueryResponse reads back as a
     * one-element list holding an empty string.
     */
    public void buildExplainResponse(QueryResponse response) {
        this.setPayloadType((byte) 8);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setResponseTableMetadata(builder, response);
        if (response.getExplainText() != null && !response.getExplainText().isEmpty()) {
            builder.setExplainText(response.getExplainText().get(0));
        }
        setStatistics(builder, response);
        setRemoteOverriddenProperties(builder, response);
        this.payload = builder.build();
    }

    /**
     * Type-1 request, read back as Select. It is the only import request here that also sends temp
     * table names, and it adds the override properties and the statistics flag.
     */
    public void buildImportMetadataRequest(QueryRequest request) {

        this.setPayloadType((byte) 1);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setImportTableMetadata(builder, request);
        setTempTableNames(builder, request);
        setJsonQuery(builder, request);
        setQueryText(builder, request);
        builder.setUseDefaultDatabase(request.isUseDefaultDatabase());
        builder.setUseDefaultSchema(request.isUseDefaultSchema());
        builder.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        setOverridePropertyNVPs(builder, request);
        setSessionProperties(builder, request);
        builder.setGetStatistics(request.isGetStatistics());
        this.payload = builder.build();
    }

    /**
     * Type-2 request, read back as Insert. It has the same fields as the import metadata request,
     * but with export metadata and without temp table names.
     */
    public void buildExportMetadataRequest(QueryRequest request) {


        this.setPayloadType((byte) 2);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setExportTableMetadata(builder, request);
        setJsonQuery(builder, request);
        setQueryText(builder, request);
        builder.setUseDefaultDatabase(request.isUseDefaultDatabase());
        builder.setUseDefaultSchema(request.isUseDefaultSchema());
        builder.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        setOverridePropertyNVPs(builder, request);
        setSessionProperties(builder, request);
        builder.setGetStatistics(request.isGetStatistics());
        this.payload = builder.build();
    }

    /**
     * Type-25 request that carries both import and export metadata, read back as ForeignFncSelect.
     * Unlike the other metadata requests, it does not set the schema type.
     */
    public void buildForeignFunctionMetadataRequest(QueryRequest request) {

        this.setPayloadType((byte) 25);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setImportTableMetadata(builder, request);
        setExportTableMetadata(builder, request);
        setTempTableNames(builder, request);
        setJsonQuery(builder, request);
        setQueryText(builder, request);
        builder.setUseDefaultDatabase(request.isUseDefaultDatabase());
        builder.setUseDefaultSchema(request.isUseDefaultSchema());
        setOverridePropertyNVPs(builder, request);
        setSessionProperties(builder, request);
        builder.setGetStatistics(request.isGetStatistics());
        this.payload = builder.build();
    }

    /**
     * Type-3 response: table metadata, conditions as their int values, remote overridden and
     * session properties, and statistics.
     */
    public void buildMetadataResponse(QueryResponse response) {
        this.setPayloadType((byte) 3);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setResponseTableMetadata(builder, response);
        List<Conditions> cond;
        cond = response.getConditionList();
        if (cond != null) {
            for (int i = 0; i < cond.size(); i++) {
                builder.addConditionList(cond.get(i).getValue());
            }
        }
        setRemoteOverriddenProperties(builder, response);
        setSessionProperties(builder, response);
        setStatistics(builder, response);
        this.payload = builder.build();

    }

    /**
     * Type-24 response that carries only statistics.
     */
    public void buildStatsResponse(QueryResponse response) {
        this.setPayloadType((byte) 24);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setStatistics(builder,response);
        this.payload = builder.build();
    }

    /**
     * Type-9 request, read back as Select. Unlike the metadata requests, it sends the initiator
     * type format and no temp table names or statistics flag. The builder local shadows the
     * payload field until the last line assigns the built message.
     */
    public void buildDataExeImportRequest(QueryRequest request) {

        this.setPayloadType((byte) 9);
        final QGCMessageProtos.Payload.Builder payload = QGCMessageProtos.Payload.newBuilder();
        setImportTableMetadata(payload, request);
        setJsonQuery(payload, request);
        setQueryText(payload, request);
        payload.setUseDefaultDatabase(request.isUseDefaultDatabase());
        payload.setUseDefaultSchema(request.isUseDefaultSchema());
        payload.setInitiatorTypeFormat(request.getInitiatorTypeFormat());
        payload.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        setOverridePropertyNVPs(payload, request);
        setSessionProperties(payload, request);
        this.payload = payload.build();
    }

    /**
     * Type-11 export counterpart of the type-9 request, read back as Insert.
     */
    public void buildDataExeExportRequest(QueryRequest request) {

        this.setPayloadType((byte) 11);
        final QGCMessageProtos.Payload.Builder payload = QGCMessageProtos.Payload.newBuilder();
        setExportTableMetadata(payload, request);
        setJsonQuery(payload, request);
        setQueryText(payload, request);
        payload.setUseDefaultDatabase(request.isUseDefaultDatabase());
        payload.setUseDefaultSchema(request.isUseDefaultSchema());
        payload.setInitiatorTypeFormat(request.getInitiatorTypeFormat());
        payload.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        setOverridePropertyNVPs(payload, request);
        setSessionProperties(payload, request);
        this.payload = payload.build();
    }

    /**
     * Type-26 request with both import and export metadata, read back as ForeignFncSelect.
     */
    public void buildDataExeForeignFunctionRequest(QueryRequest request) {

        this.setPayloadType((byte) 26);
        final QGCMessageProtos.Payload.Builder payload = QGCMessageProtos.Payload.newBuilder();
        setImportTableMetadata(payload, request);
        setExportTableMetadata(payload, request);
        setJsonQuery(payload, request);
        setQueryText(payload, request);
        payload.setUseDefaultDatabase(request.isUseDefaultDatabase());
        payload.setUseDefaultSchema(request.isUseDefaultSchema());
        payload.setInitiatorTypeFormat(request.getInitiatorTypeFormat());
        payload.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        setOverridePropertyNVPs(payload, request);
        setSessionProperties(payload, request);
        this.payload = payload.build();
    }

    /**
     * Type-13 request. Only the first import table is sent, so the request must hold at least one:
     * an empty list throws IndexOutOfBoundsException from get(0) before the null check runs. The
     * request type is sent as its int value so that getQueryRequest can restore it for types 13
     * and 14.
     */
    public void buildHelpMetaRequest(QueryRequest request) {
        this.setPayloadType((byte) 13);
        final QGCMessageProtos.Payload.Builder payload = QGCMessageProtos.Payload.newBuilder();
        final TableMetadata tableMetadata = Objects.requireNonNull(request.getQueryImportMetadata().get(0), "table metadata is null");
        payload.addImportTableMeta(convertTableMetadataQGItoPB(tableMetadata));
        payload.setUseDefaultDatabase(request.isUseDefaultDatabase());
        payload.setUseDefaultSchema(request.isUseDefaultSchema());
        payload.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        payload.setRequestType(convertRequestTypeToInt(request.getRequestType()));
        setSessionProperties(payload, request);
        this.payload = payload.build();
    }

    /**
     * Uses type 3 like buildMetadataResponse but sends only table metadata and remote overridden
     * properties, so getQueryResponse returns empty conditions, session properties and statistics.
     */
    public void buildHelpMetadataResponse(QueryResponse response) {
        this.setPayloadType((byte) 3);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setResponseTableMetadata(builder, response);
        setRemoteOverriddenProperties(builder, response);
        this.payload = builder.build();
    }

    /**
     * Type-14 request; unlike buildHelpMetaRequest, it sends every import table.
     */
    public void buildHelpDataRequest(QueryRequest request) {

        this.setPayloadType((byte) 14);
        final QGCMessageProtos.Payload.Builder payload = QGCMessageProtos.Payload.newBuilder();
        setImportTableMetadata(payload, request);
        payload.setUseDefaultDatabase(request.isUseDefaultDatabase());
        payload.setUseDefaultSchema(request.isUseDefaultSchema());
        payload.setSchemaType(convertSchemaTypeQGItoPB(request.getSchemaHierarchy()));
        payload.setRequestType(convertRequestTypeToInt(request.getRequestType()));
        setSessionProperties(payload, request);
        this.payload = payload.build();
    }

    /**
     * Sets type 15 and keeps the caller's array as the body without copying or parsing it. payload
     * keeps its earlier value, and getPayloadSize uses this array's length.
     */
    public void buildHelpResponse(byte[] indicRowBuf) {
        this.setPayloadType((byte) 15);
        this.indicRowBuf = indicRowBuf;
    }

    /**
     * Type-16 request, read back as ForeignQuery, that carries only query text and session
     * properties.
     */
    public void buildForeignQueryRequest(QueryRequest request) {
        this.setPayloadType((byte) 16);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        setQueryText(builder,request);
        setSessionProperties(builder,request);
        this.payload = builder.build();
    }

    /**
     * Type-17 response with an empty payload; getQueryRequest has no case for this type.
     */
    public void buildForeignQueryResponse(QueryResponse response) {
        this.setPayloadType((byte) 17);
        final QGCMessageProtos.Payload.Builder builder = QGCMessageProtos.Payload.newBuilder();
        this.payload = builder.build();
    }

    /**
     * Converts each import table of the payload back to TableMetadata; an absent field gives an
     * empty list, not null.
     */
    private List<TableMetadata> getImportTableMetadata() {
        final List<TableMetadata> list = new ArrayList<>(this.payload.getImportTableMetaCount());
        if (this.payload.getImportTableMetaCount() > 0) {
            for (final PbTableMetadata tm : this.payload.getImportTableMetaList()) {
                list.add(convertTableMetadataPBtoQGI(tm));
            }
        }
        return list;
    }

    private List<TableMetadata> getExportTableMetadata() {
        final List<TableMetadata> list = new ArrayList<>(this.payload.getExportTableMetaCount());
        if (this.payload.getExportTableMetaCount() > 0) {
            for (final PbTableMetadata tm : this.payload.getExportTableMetaList()) {
                list.add(convertTableMetadataPBtoQGI(tm));
            }
        }
        return list;
    }

    /**
     * Adds each import table of the request in order; the count check keeps the loop away from the
     * metadata list when the request reports none.
     */
    private void setImportTableMetadata(QGCMessageProtos.Payload.Builder builder, QueryRequest request) {
        if (request.getQueryImportCount() > 0) {
            for (final TableMetadata tableMetadata : request.getQueryImportMetadata()) {
                builder.addImportTableMeta(convertTableMetadataQGItoPB(tableMetadata));
            }
        }
    }

    private void setExportTableMetadata(final QGCMessageProtos.Payload.Builder builder, QueryRequest request) {
        if (request.getQueryExportCount() > 0) {
            for (final TableMetadata qgiTableMetadata : request.getQueryExportMetadata()) {
                builder.addExportTableMeta(convertTableMetadataQGItoPB(qgiTableMetadata));
            }
        }

    }

    private void setResponseTableMetadata(final QGCMessageProtos.Payload.Builder builder, QueryResponse response) {
        if (response.getTableMetadata() != null) {
            builder.addAllResponseTableMeta(response.getTableMetadata().stream().map(tm -> convertTableMetadataQGItoPB(tm).build()).collect(Collectors.toList()));
        }
    }

    private void setTempTableNames(final QGCMessageProtos.Payload.Builder builder, final QueryRequest request) {
        // The null checks here and in setJsonQuery and setQueryText matter because protobuf addAll
        // rejects a null collection; an empty list adds nothing.
        if (request.getTempTableNames() != null) {
            builder.addAllTempTableNames(request.getTempTableNames());
        }
    }

    private void setJsonQuery(final QGCMessageProtos.Payload.Builder builder, QueryRequest request) {
        if(request.getJsonQuery()!= null) {
            builder.addAllJsonQuery(request.getJsonQuery());
        }
    }

    private void setQueryText(QGCMessageProtos.Payload.Builder builder, QueryRequest request) {
        if(request.getQueryText()!=null) {
            builder.addAllQueryText(request.getQueryText());
        }
    }

    /**
     * Null values are sent as empty strings because protobuf string setters reject null, so the
     * receiver cannot tell a null value from an empty one.
     */
    private void setSessionProperties(QGCMessageProtos.Payload.Builder builder, QueryRequest request) {
        if(request.getSessionProperties()!= null) {
            for (final Map.Entry<String , String> entry : request.getSessionProperties().entrySet()) {
                builder.addSessionProperties(PbPair.newBuilder().setKey(entry.getKey()).setValue((entry.getValue() !=null) ? entry.getValue() : ""));
            }
        }
    }

    /**
     * Response twin of the request overload, with the same null-to-empty rule.
     */
    private void setSessionProperties(QGCMessageProtos.Payload.Builder builder, QueryResponse response) {
        if(response.getSessionProperties()!= null) {
            for (final Map.Entry<String , String> entry : response.getSessionProperties().entrySet()) {
                builder.addSessionProperties(PbPair.newBuilder().setKey(entry.getKey()).setValue((entry.getValue() !=null) ? entry.getValue() : ""));
            }
        }
    }

    /**
     * Turns each PbMap of the payload into its own HashMap and keeps the list order, so index i
     * matches the i-th map that setStatistics sent.
     */
    private List<Map<String,String>> getStatistics() {
        final List<Map<String, String>> statistics = new ArrayList<>(this.payload.getStatisticsCount());

        if ( this.payload.getStatisticsList() != null) {
            for (PbMap map : this.payload.getStatisticsList()) {

                final List<PbPair> statMapList =  map.getPairList();
                final Map<String,String> statMap = new HashMap<>(statMapList.size());
                for (final PbPair pair: statMapList) {
                    statMap.put(pair.getKey(), pair.getValue());
                }
                statistics.add(statMap);
            }
        }
        return statistics;
    }

    /**
     * Sends each statistics map as a PbMap of pairs in the map's iteration order, with null values
     * sent as empty strings.
     */
    private void setStatistics(final QGCMessageProtos.Payload.Builder builder, QueryResponse response) {
        if ( response.getStatistics() != null) {
            for (Map<String,String> stats: response.getStatistics()) {
                final QGCMessageProtos.PbMap.Builder mapBuilder = QGCMessageProtos.PbMap.newBuilder();
                for (final Map.Entry<String, String> entry : stats.entrySet()) {
                    mapBuilder.addPair( PbPair.newBuilder().setKey(entry.getKey()).setValue((entry.getValue() !=null) ? entry.getValue() : ""));
                }
                builder.addStatistics(mapBuilder);
            }
        }
    }

    private void setRemoteOverriddenProperties(final QGCMessageProtos.Payload.Builder builder, QueryResponse response) {
        if (response.getRemoteOverriddenProperties() != null) {
            for (final Map.Entry<String, String> entry : response.getRemoteOverriddenProperties().entrySet()) {
                builder.addRemoteOverriddenProperties(PbPair.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()));
            }
        }
    }

    /**
     * Maps by enum number: 1, 2 and 3 become DATABASE, SCHEMA and DATABASE_SCHEMA; null or any
     * other number gives NONE.
     */
    private SchemaType convertSchemaTypePBtoQGI(PbSchemaType schemaType) {
        if(schemaType == null) {
            return SchemaType.NONE;
        }
        switch (schemaType.getNumber()) {
            case 1:
                return SchemaType.DATABASE;
            case 2:
                return SchemaType.SCHEMA;
            case 3:
                return SchemaType.DATABASE_SCHEMA;
            default :
                return  SchemaType.NONE;
        }
    }

    /**
     * Reverse mapping; null, or any constant outside the three named cases, gives
     * PbSchemaType.NONE.
     */
    private PbSchemaType convertSchemaTypeQGItoPB(SchemaType schemaType) {
        if(schemaType == null) {
            return  PbSchemaType.NONE;
        }

        switch (schemaType) {
            case DATABASE :
                return PbSchemaType.DATABASE;
            case SCHEMA:
                return PbSchemaType.SCHEMA;
            case DATABASE_SCHEMA:
                return PbSchemaType.DATABASE_SCHEMA;
            default:
                return PbSchemaType.NONE;

        }
    }

    /**
     * A null type throws NullPointerException here, so the help requests need a request type set.
     */
    private int convertRequestTypeToInt(RequestType type) {
        int val = type.getValue();
        return val ;
    }

    private RequestType convertIntToRequestType(int payloadType) {
        RequestType val = RequestType.get(payloadType);
        return val;
    }


    /**
     * Rebuilds a table from its protobuf form: columns in order, each through
     * convertColumnPBtoQGI, and table properties from the pair list, where a repeated key keeps
     * its last value. Unset string fields arrive as protobuf's empty-string default, not null.
     */
    private TableMetadata convertTableMetadataPBtoQGI(PbTableMetadata tm) {
        final List<PbColumn> columnsList = tm.getColumnsList();
        final List<Column> columns = new ArrayList<>(tm.getColumnsCount());
        if (columnsList != null ) {
            Column column;
            for (int i=0; i < columnsList.size(); i++) {
                column= convertColumnPBtoQGI(columnsList.get(i));
                columns.add(column);
            }
        }

        final PbMap map = tm.getTableProperties();
        final Map <String , String> tableProperties =new HashMap<>();
        for (int j = 0; j < map.getPairCount(); j++) {
            tableProperties.put(map.getPair(j).getKey(), map.getPair(j).getValue());
        }
        return new TableMetadata(tm.getCatalog(), tm.getDatabase(), tm.getSchema(), tm.getTable(), columns,tableProperties);
    }

    /**
     * Returns a builder rather than a built message, so callers can pass it straight to
     * addImportTableMeta or addExportTableMeta; setResponseTableMetadata builds it itself. Null
     * name parts are skipped because protobuf setters reject null, and they reach the other end as
     * empty strings.
     */
    private PbTableMetadata.Builder convertTableMetadataQGItoPB(TableMetadata tableMetadata) {
        final PbTableMetadata.Builder tm = PbTableMetadata.newBuilder();
        if (tableMetadata.getCatalog() != null ) {
            tm.setCatalog(tableMetadata.getCatalog());
        }
        if (tableMetadata.getDatabase() != null ) {
            tm.setDatabase(tableMetadata.getDatabase());
        }
        if (tableMetadata.getSchema() != null ) {
            tm.setSchema(tableMetadata.getSchema());
        }
        if (tableMetadata.getTable() != null ) {
            tm.setTable(tableMetadata.getTable());
        }

        final List<Column> columnsList = tableMetadata.getColumnList();
        if (columnsList != null) {
            PbColumn column;
            for (final Column qgiColumns : columnsList) {
                column = convertColumnQGItoPB(qgiColumns);
                 tm.addColumns(column);
            }
        }

        final Map <String , String > tableProperties = tableMetadata.getTableProperties();

        // Table properties are sent only when the map has entries; an empty or null map leaves the
        // field unset, and the receiver gets an empty map in both cases.
        if (tableProperties != null && !tableProperties.isEmpty() && tableProperties.size() > 0) {

            final Iterator<Map.Entry<String, String>> it = tableProperties.entrySet().iterator();
            final PbMap.Builder mapBuilder = PbMap.newBuilder();

            while (it.hasNext()) {
                final Map.Entry<String, String> pair = it.next();
                mapBuilder.addPair(PbPair.newBuilder().setKey(pair.getKey()).setValue((pair.getValue() !=null) ? pair.getValue() : ""));
            }
            tm.setTableProperties(mapBuilder);
        }
        return tm;
    }

    /**
     * Recursive: each base type is itself a PbColumn converted the same way, so nested types keep
     * their full depth. Column properties are copied, with the last value winning on a repeated
     * key.
     */
    private Column convertColumnPBtoQGI(final PbColumn pbCol) {
        int j;
        final PbMap map = pbCol.getColumnProperties();
        final Map <String , String> columnProperties = new HashMap<>();
        for (j = 0; j < map.getPairCount(); j++) {
            columnProperties.put(map.getPair(j).getKey(), map.getPair(j).getValue());
        }
        return new Column(pbCol.getName(), pbCol.getGlobalType(), pbCol.getScale(), pbCol.getPrecision(), pbCol.getLength(),
                pbCol.getDimensions(), pbCol.getDefaultSize(), pbCol.getBaseTypesList().stream().map(col -> convertColumnPBtoQGI(col)).toArray(Column[]::new),
                pbCol.getUnsupportedType(), columnProperties);
    }

    /**
     * Reverse of convertColumnPBtoQGI, recursing into base types. A null name is skipped and null
     * property values become empty strings, since protobuf setters reject null. A null base-type
     * array sends no base types, which comes back as an empty array.
     */
    private PbColumn convertColumnQGItoPB(Column qgiCol) {
        final QGCMessageProtos.PbColumn.Builder column = QGCMessageProtos.PbColumn.newBuilder();
        if (qgiCol.getName() != null) {
            column.setName(qgiCol.getName());
        }
        column.setGlobalType(qgiCol.getGlobalTypes());
        column.setScale(qgiCol.getScale());
        column.setPrecision(qgiCol.getPrecision());
        column.setLength(qgiCol.getLength());
        column.setDimensions(qgiCol.getDimensions());
        column.setDefaultSize(qgiCol.getDefaultSize());
        column.setUnsupportedType(qgiCol.isUnsupportedType());

        if (qgiCol.getBaseTypes() != null) {
           column.addAllBaseTypes(Arrays.stream(qgiCol.getBaseTypes()).map(col -> convertColumnQGItoPB(col)).collect(Collectors.toList()));
        }


        final Map<String, String> columnProperties = qgiCol.getColumnProperties();

        if (columnProperties != null && !columnProperties.isEmpty() && columnProperties.size() > 0) {

            final Iterator<Map.Entry<String, String>> it = columnProperties.entrySet().iterator();
            final QGCMessageProtos.PbMap.Builder mapBuilder = QGCMessageProtos.PbMap.newBuilder();

            while (it.hasNext()) {
                final Map.Entry<String, String> pair = it.next();
                mapBuilder.addPair(QGCMessageProtos.PbPair.newBuilder().setKey(pair.getKey()).setValue((pair.getValue() !=null) ? pair.getValue() : ""));
            }
            column.setColumnProperties(mapBuilder);
        }
        return column.build();
    }

    /**
     * Sends override pairs only when getOverridePropertyNamesCount is positive, then reads the map
     * in its own iteration order.
     */
    private void setOverridePropertyNVPs(QGCMessageProtos.Payload.Builder builder, QueryRequest request) {
        if(request.getOverridePropertyNamesCount() > 0) {
            final Iterator<Map.Entry<String, String>> it = request.getOverridePropertyNVPs().entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<String, String> entry = it.next();
                builder.addOverridePropertyNVPs(PbPair.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()));
            }
        }
    }
}
