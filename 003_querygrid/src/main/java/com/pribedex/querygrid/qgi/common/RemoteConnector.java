package com.pribedex.querygrid.qgi.common;

import com.pribedex.querygrid.rc2.qgc.QGRowConverter;
import com.pribedex.querygrid.rc2.qgc.RCStatus;
import com.pribedex.querygrid.rc2.types.GlobalTypes;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the implementation of a remote connector.  It includes methods for various different operation types in Query Grid.  This includes import, export, explain, schema discovery, and query metadata
 * 
 * Connector implementations are required to provide the following methods if they wish to support the operation:
 * 
 * boolean validateConnection()
 * boolean canSupportSchemaDiscovery(RequestType reqType) & QueryResponse getSchemaDiscovery(QueryRequest queryRequest)
 * QueryResponse getQueryMetadata(QueryRequest queryRequest)
 * boolean canSupportExplain() & QueryResponse getExplain(QueryRequest queryRequest)
 * boolean canSupportImport() & QueryResponse executeImport(QueryRequest queryRequest)
 * boolean canSupportExport() & QueryResponse executeExport(QueryRequest queryRequest)
 * List<Conditions> getConditionList()
 * 
 * Along with any optional functions they wish to implement:
 * 
 * boolean installConnector()
 * void setup()
 * void shutDown()
 * void handleAbortRequest(String uuid)
 */

public abstract class RemoteConnector 
{
   /**
         * Optional method used to facilitate turn-key loading of a new
         * Query Grid connector.
         * 
         * @return true if the driver is installed, false if the drivers
         *         are not available
         *         
         * @exception SQLException
         */
        public boolean installConnector() throws SQLException { return false; }

   /**
         * Determines if the specified connection is valid.
         *
         * @return true if the connection is valid, false if the connection is not valid.
         *         The callee should expect false to be returned if a connection fails to be established as well
         *
         * @exception SQLException
         *                the exception includes the details of the error that occurred.
         */
    public abstract boolean validateConnection() throws SQLException;
    
    /**
         * Returns true if the specified request type is supported by the
         * specified connection for a database and its related table or
         * column. Databases can return false for resource types not supported.
         * 
         * @param requestType
         *                The enum to describe the type of schema
         *                discovery. If one is not supported for a given connection,
         *                return false
         *                
         * @return true if the requestType is supported, false if it is not. The
         *         callee should expect to receive false on an unacceptable request
         */
    public abstract boolean canSupportSchemaDiscovery(RequestType requestType);
    
    /**
         * Processes a schema discovery request and satisfies the provided
         * request. A request takes the form of a specified database and its
         * related table or database and its related column.
         * 
         * @param queryRequest
         *                All the information is stored in the QueryRequest object passed by the callee
         *                
         * @return QueryResponse object populated with the request payload
         *         metadata based on the request type
         *         
         * @exception SQLException
         */
    public abstract QueryResponse getSchemaDiscoveryMetadata(QueryRequest queryRequest) throws SQLException;
    
    /**
         * This function gets the inference metadata for a remote query This
         * payload is constructed using List ByteBuffer. SchemaDiscover is data type
         * specific
         * 
         * @param queryRequest
         *                Information required for the query request is stored in the QueryRequest object passed by the callee
         *                
         * @return QueryResponse object populated with the remote table's schema in
         *         tableMetadata as well as the data information for reading/writing to the table via the ByteBuffer list
         *         
         * @exception SQLException
         */
    public abstract QueryResponse getSchemaDiscovery(QueryRequest queryRequest) throws SQLException;
    
    /**
         * This function is used to get the schema information of the tables
         * referenced in a query.
         * The way the connector determines this information is up to the connector developer.
         * 
         * @param queryRequest
         *                Information required for the query request is stored in the QueryRequest object passed by the callee
         *                
         * @return QueryResponse object populated with the remote table's schema in
         *         tableMetadata
         *         
         * @exception SQLException
         */
    public abstract QueryResponse getQueryMetadata(QueryRequest queryRequest) throws SQLException;

    /**
         * @return true if the connection can support explain, false if the
         *         connection cannot support explain
         */
    public abstract boolean canSupportExplain();

    /**
         * Callee has already checked canSupportExplain. Explains a selectQuery
         * and an insertQuery
         * 
         * @param queryRequest
         *               All the information is stored in the QueryRequest object passed by the callee
         *               
         * @return QueryResponse object populated with in the explainText field
         * 
         * @exception SQLException
         */
    public abstract QueryResponse getExplain(QueryRequest queryRequest) throws SQLException;

    /**
         * @return true if the callee can support an Import, false if it cannot
         */
    public abstract boolean canSupportImport();

   /**
         * Prepare for a subsequent query/requested metadata to be imported.
         * Collect all metadata required for the query transfer Callee has
         * already checked canSupportImport.
         * 
         * @param queryRequest                
         *                Information required for the query request is stored in the QueryRequest object passed by the callee
         *                
         * @return QueryResponse object populated with the process action
         *         performed its metadata, inference metadata, query text,
         *         session and query properties.
         *         
         * @exception SQLException
         */
    public abstract QueryResponse executeImport(QueryRequest queryRequest) throws SQLException;

    /**
         * @return true if the callee can support an Export, false if it cannot
         */
    public abstract boolean canSupportExport();

    /**
         * The callee has previously called canSupportExport.
         * 
         * @param queryRequest
         *               The parameters required to executeExport are provided in the QueryRequest object passed by the callee
         *               
         * @return QueryResponse object populated with the export request performed through a processAction.
         *         
         * @exception SQLException
         */
    public abstract QueryResponse executeExport(QueryRequest queryRequest) throws SQLException;

    /**
         * @return true if the callee can support statistics, false if it cannot
         * 
         * @param queryRequest
         *                Has one required element the tableMetadata object.  It requests
         *                the stats returned per remote table in the tableMetadata
         *                
         * @exception SQLException
         */
    public boolean canSupportStaticStats(QueryRequest queryRequest) throws SQLException { return false; }

    /**
         * Collect all optimization statistics as required. The needed
         * information is provided by the query request.  The stats returned are in the List<Map<String,String>> member of the QueryResponse
         * 
         * 
         * @param queryRequest
         *                Has one required element the tableMetadata object.  It requests
         *                the stats returned per remote table in the tableMetadata
         * 
         * @return QueryResponse object populated with the processed action
         *         performed with the resulting statistics in the List type
         *         <Map<String,String>> member of the QueryResponse.
         * 
         * @exception SQLException
         */    
    public QueryResponse getStaticStats(QueryRequest queryRequest) throws SQLException { return null; }
    
    /**
         * @return true if the callee can support dynamic statistics, false if it cannot
         * 
         * @param queryRequest
         *                Has one required element the tableMetadata object.  It requests
         *                the stats returned per remote table in the tableMetadata
         * 
         * @exception SQLException
         */
    public boolean canSupportDynamicStats(QueryRequest queryRequest) throws SQLException { return false; }

    /**
         * Collect the dynamic runtime optimization statistics as required. The
         * needed information is provided by the query request
         * 
         * @param queryRequest
         *                Has one required element the tableMetadata object.  It requests
         *                the stats returned per remote table in the tableMetadata
         *                
         * @return QueryResponse object populated with the processed action
         *         performed with the resulting statistics in the List type
         *         <Map<String,String>> member of the QueryResponse.
         *         
         * @exception SQLException
         */
    public QueryResponse getDynamicStats(QueryRequest queryRequest) throws SQLException { return null; }

    /**
         * This method identifies whether the connector has foreign function built-in to support the query pushdown. 
         *
         * @return boolean value true or false (default)
         */
    public boolean canSupportForeignFunction() {return false; }
    
    /**
         * The callee has already called canSupportForeignFunction. This function will response query result for the request
         * built-in foreign function.
         * 
         * @param queryRequest
         *               All the information is stored in the QueryRequest object passed by the callee
         * @return QueryResponse object populated with the query result
         * 
         * @exception SQLException
         */
    public QueryResponse executeForeignFunction(QueryRequest queryRequest) throws SQLException { return null; }
    
    /**
         * The connector has the capability to passthru a query.
         * 
         * @param queryRequest
         *                Information required for the query request is stored in the QueryRequest object passed by the callee
         *                
         * @return QueryResponse object populated with the processed action
         *         performed its metadata, inference metadata, query text,
         *         session and query properties.
         *         
         * @exception SQLException         
         */
    public abstract QueryResponse executePassThru(QueryRequest queryRequest) throws SQLException;

    /**
         * Used to indicate some conditions that the connector depends on to
         * work properly with any workloads it is sending.
         * 
         * @return the list of conditions
         */
    public abstract List<Conditions> getConditionList();
    
    /**
         * Optional method that is used to communicate the schema hierarchy to
         * the EDW
         * 
         * @return A schema Type for the Link if implemented
         */
    public SchemaType getSchemaType() { return SchemaType.NONE; }

    /**
         * Optional method used to stop a requested_uuid
         * 
         * @param uuid
         *                The idenifier for the message to be aborted
         */
    public void handleAbortRequest(String uuid) {}

    /**
         *  Optional method to do any initial setup the connector might need prior to performing any work.
         */
    public void setup() {}

    /**
         * Optional method to do any tear down the connector might need to do after work has been processed.
         */
    public void shutDown() {}
    
    /**
     * Bytes held back from each link buffer for control data and monitoring, so that only the rest
     * holds row data.
     */
    protected final int controlSizeEstimate = 32;
    protected final int monitorSizeEstimate = 10240;       
    
    /**
     * The result can be zero or negative when the link buffer is no larger than 10272 bytes (32 +
     * 10240), and allocate then fails. For example, 65536 gives 65536 - 32 - 10240 = 55264. A null
     * argument throws NullPointerException on unboxing.
     */
    protected int _getBufferSize(Integer linkBufferSize)
    {
       return linkBufferSize - controlSizeEstimate - monitorSizeEstimate;
    }
    
    /**
     * Converts every remaining row of the result set into one or more buffers of equal capacity.
     * All buffers except the last are flipped by processRow; the last is flipped here. An empty
     * result set returns a single flipped, empty buffer.
     */
    protected List<ByteBuffer> buildIndicBuff(ResultSet resultSet, 
                                              ResultSetMetaData meta, 
                                              QGRowConverter rowC, 
                                              Integer linkBufferSize,
                                              String errorMsg,
                                              int errorCode) throws SQLException
    {
       int columncount = meta.getColumnCount();
       List<ByteBuffer> indiclist = new ArrayList<ByteBuffer>();
       int bufferSize = _getBufferSize(linkBufferSize);
       ByteBuffer indicrowbuff = ByteBuffer.allocate(bufferSize);
       indiclist.add(indicrowbuff);
       int index = 0; 
       while (resultSet.next())
       {
          Object[] row = new Object[columncount];
          for (int i = 1; i <= columncount; i++)
          {
             String boolcheck = meta.getColumnTypeName(i);
             // BOOLEAN columns are passed to the converter as a Byte 1 or 0 instead of a Boolean.
             // The type name is compared without regard to case.
             if (boolcheck.equalsIgnoreCase("BOOLEAN"))
             {
                boolean bval = resultSet.getBoolean(i);
                row[i-1] = resultSet.wasNull() ? null : (Byte)(bval ? (byte)1 : (byte)0);
             }
             else
             {
                row[i-1] = resultSet.getObject(i);
             }
          }
          index = processRow(bufferSize, indiclist, index, rowC, row, errorMsg, errorCode);
       }
       indiclist.get(index).flip();
       return indiclist;
    }
    
    /**
     * Same buffer layout as the ResultSet overload, but it reads from rows that are already in
     * memory. Column i describes element i of each row.
     */
    protected List<ByteBuffer> buildIndicBuff(List<Object[]> rows, 
                                              Column[] columns, 
                                              QGRowConverter rowC, 
                                              Integer linkBufferSize,
                                              String errorMsg,
                                              int errorCode) throws SQLException{
       int columncount = columns.length;
       List<ByteBuffer> indiclist = new ArrayList<ByteBuffer>();
       int bufferSize = _getBufferSize(linkBufferSize);
       ByteBuffer indicrowbuff = ByteBuffer.allocate(bufferSize);
       indiclist.add(indicrowbuff);
       int index = 0; 
       
       for (Object[] resultRow : rows) {
          Object[] row = new Object[columncount];
          for (int i = 0; i < columncount; i++) {
             if (columns[i].getGlobalTypes() == GlobalTypes.G_Boolean.getVal())
             {
                // A null value in a boolean column is passed on as null.
                Boolean bval = (Boolean)resultRow[i];
                row[i] = bval == null ? null : (Byte)(bval ? (byte)1 : (byte)0);
             }
             else
             {
                row[i] = resultRow[i];
             }
          }
          index = processRow(bufferSize, indiclist, index, rowC, row, errorMsg, errorCode);
       }
       indiclist.get(index).flip();
       return indiclist;
     }
    
    // Writes the row into the current buffer; on overflow the current buffer is
    // closed and a new one started. A row that does not fit an empty buffer is an error.
    private int processRow(int bufferSize, List<ByteBuffer> indiclist, int index, QGRowConverter rowC, Object[] row, String errorMsg, int errorCode) throws SQLException {
       // The buffer's free space before this row. It equals bufferSize only while the buffer is
       // still empty, which is how an oversized row is detected.
       int currsize = indiclist.get(index).remaining();
       while (RCStatus.RC_OVERFLOW == rowC.ConvertJavaToBinary(indiclist.get(index), row))
       {
          // If the row overflows even an empty buffer, a new buffer cannot help, so this throws
          // instead of looping forever.
          if (currsize == bufferSize)
          {
             throw new SQLException(errorMsg,
                                    "[ConnectorException]", errorCode);
          }
          // The number of bytes already written. Position is set to it and the buffer is flipped,
          // so a partial write from the failed conversion is dropped, assuming the converter only
          // wrote up to the old position.
          int validsize = bufferSize - currsize;
          indiclist.get(index).limit(bufferSize);
          indiclist.get(index).position(validsize);
          indiclist.get(index).flip();
          index++;
          indiclist.add(ByteBuffer.allocate(bufferSize));
          // After a buffer is added, currsize marks it empty, so a second overflow ends in the
          // exception above.
          currsize = bufferSize;
       }
       return index;
    }

}
