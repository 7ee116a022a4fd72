/*
 * Converts rows between Java object arrays and a little-endian binary layout, one row per call,
 * and resumes across buffers when one fills. Each row starts with a null-indicator bit vector
 * holding one bit per column, with column 0 in the high bit of the first byte. The non-null values
 * follow, written or read by one reusable Value per column. A converter works in only the
 * direction chosen at construction. The state and startCol fields record where a row stopped, so a
 * call that returned RC_OVERFLOW is repeated with a fresh buffer and the same row array.
 */
package com.pribedex.querygrid.rc2.qgc;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.qgi.common.Constants.State;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.rc2.internal.BitArray;
import com.pribedex.querygrid.rc2.types.GlobalTypes;
import com.pribedex.querygrid.rc2.types.TypeMap;
import com.pribedex.querygrid.rc2.values.ByteArrayVarValue;
import com.pribedex.querygrid.rc2.values.Value;
import com.pribedex.querygrid.rc2.values.ValueFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;

public class QGRowConverter extends BaseRowConverter {

    private final static int BUFFER_SIZE_BYTES = 8;

    private RCType rcType = RCType.UNINITIALIZE;
    /**
     * One Value per column, reused for every row; the Values' own states are part of how an
     * interrupted row resumes.
     */
    private Value[] outVal = null;
    /**
     * Backing bytes for the indicator read at the start of each incoming row.
     */
    private byte[] exportBitArray = null;
    private BitArray bitArray = null;
    private State state;
    /**
     * The column at which an interrupted row resumes; it is 0 between rows.
     */
    private int startCol = 0;
    /**
     * The target types pick which getter builds each output object when reading.
     */
    private GlobalTypes[] targetColTypes;

    /**
     * Both definitions must be present and of equal length. The direction decides which side
     * shapes each Value, and any other RCType throws.
     */
    public QGRowConverter(final Column[] srcColumn, final Column[] tgtColumn, RCType arg_rcType) {
        super(srcColumn, tgtColumn);

        Column[] targetMeta2 = targetMeta;
        Column[] sourceMeta2 = sourceMeta;
        if ((targetMeta2 == null) || (sourceMeta2 == null)) {
            throw new QGIException("Target Column Definition or Source Column Definition not set");
        }

        if (targetMeta2.length != sourceMeta2.length) {
            throw new QGIException("Source and target column counts differ");
        }

        rcType = arg_rcType;

        outVal = new Value[columnCount];

        // When writing, each Value is created with the target column first and takes its length,
        // precision and scale from the target.
        if (this.rcType == RCType.JAVA_TO_BINARY) {
            for (int i = 0; i < targetMeta2.length; i++) {
                outVal[i] = ValueFactory.createValue(targetMeta2[i], sourceMeta2[i]);
                outVal[i].setLength(targetMeta2[i].getLength());
                outVal[i].setPrecision(targetMeta2[i].getPrecision());
                outVal[i].setScale(targetMeta2[i].getScale());
                outVal[i].setState(State.WRITE_BUF_START);

            }
            // One bit per column; for 10 columns the array spans (10-1)/8+1 = 2 bytes.
            this.bitArray = new BitArray(this.columnCount);
            this.bitArray.reset();
            this.state = State.WRITE_BUF_START;

        } else if (this.rcType == RCType.BINARY_TO_JAVA) {
            // When reading, the source columns shape each Value, and the target types are resolved
            // once here for the output switch.
            targetColTypes = new GlobalTypes[targetMeta2.length];
            for (int i = 0; i < targetColTypes.length; i++) {
                targetColTypes[i] = GlobalTypes.fromInt(targetMeta2[i].getGlobalTypes());
            }

            for (int i = 0; i < sourceMeta2.length; i++) {
                outVal[i] = ValueFactory.createValue(sourceMeta2[i], targetMeta2[i]);
                outVal[i].setLength(sourceMeta2[i].getLength());
                outVal[i].setPrecision(sourceMeta2[i].getPrecision());
                outVal[i].setScale(sourceMeta2[i].getScale());
                outVal[i].setState(State.READ_ROW_START);
            }

            // The indicator buffer has the same size as on the write side, for example 2 bytes for
            // 9 columns, and bitArray wraps it after each row's indicator is read.
            int indicByteCount = BitArray.bitsToByteCount(columnCount);
            this.exportBitArray = new byte[indicByteCount];
            this.bitArray = new BitArray();
            this.state = State.READ_ROW_START;

        } else {
            throw new QGIException("Row Converter type not set");
        }

    }

    // Converter without column definitions
    protected QGRowConverter() {
        super(null, null);
    }

    /**
     * Writes obj into inputbuf and returns RC_SUCCESS once the whole row is in, or RC_OVERFLOW
     * when the buffer filled first. obj may not have more entries than there are columns.
     */
    @Override
    public RCStatus ConvertJavaToBinary(ByteBuffer inputbuf, Object[] obj) {

        if (this.rcType != RCType.JAVA_TO_BINARY) {
            throw new QGIException("Row Converter was not built for Java to Binary operations");
        }

        // The order is set on every call because each buffer passed in may carry a different
        // order.
        inputbuf.order(ByteOrder.LITTLE_ENDIAN);

        RCStatus res = null;

        // WRITE_BUF_START begins a row and may split it, WRITE_ROW_CONT finishes a split row, and
        // WRITE_BUF_CONT adds a whole row after earlier ones and never splits it.
        switch (this.state) {
        default:
        {
            throw new QGIException("Invalid state");
        }
        case WRITE_BUF_START:
        {
            // The indicator bytes are skipped first and filled in once all null bits are known;
            // with 10 columns, values start 2 bytes past initialPos.
            int initialPos = inputbuf.position();

            int beginPos = initialPos + this.bitArray.toByteArray().length;

            this.bitArray.reset();

            inputbuf.position(beginPos);

            for (int i = 0; i < obj.length; i++) {
                outVal[i].setState(State.WRITE_BUF_START);
                if (obj[i] == null) {
                    this.bitArray.set(i, true);
                    outVal[i].setNull(true);
                    continue;
                }
                outVal[i].setValue(obj[i]);

                outVal[i].setNull(false);

                // A size that is not positive means the value did not fit, so the row is split
                // here and resumes at column i in the next buffer.
                int fieldDataSize = outVal[i].write(inputbuf);

                if (fieldDataSize <= 0) {
                    // Buffer ran out of room
                    this.startCol = i;
                    this.state = State.WRITE_ROW_CONT;
                    // The columns after the split are not written now, but their null bits must be
                    // set before the indicator is stored, because the continuation never writes an
                    // indicator.
                    res = RCStatus.RC_OVERFLOW;

                    // still mark the remaining null columns in the indicator
                    for (; i < obj.length; i++) {
                        if (obj[i] == null) {
                            this.bitArray.set(i, true);
                        }
                    }

                    break;
                }
            }

            // Set metadata and update buffer position
            int finishedPos = inputbuf.position();
            // The indicator is stored even on overflow, so the part of the row in this buffer
            // already carries the full null map.
            inputbuf.position(initialPos);
            inputbuf.put(this.bitArray.toByteArray());

            inputbuf.position(finishedPos);

            // Values move to WRITE_BUF_CONT only after a complete row.
            if (res == null) {
                this.state = State.WRITE_BUF_CONT;
                res = RCStatus.RC_SUCCESS;

                // update state of values for next row conversion
                for (int k = 0; k < obj.length; k++) {
                    outVal[k].setState(State.WRITE_BUF_CONT);
                }
            }

            break;

        } // case WRITE_BUF_START:
        // Writes from startCol at the current position with no indicator, since the row's
        // indicator went into an earlier buffer; null columns are skipped because their bits were
        // already set.
        case WRITE_ROW_CONT:
            // write data out

            for (int i = this.startCol; i < obj.length; i++) {

                if (null == obj[i]) {
                    outVal[i].setNull(true);
                    continue;
                }

                outVal[i].setValue(obj[i]);
                outVal[i].setNull(false);

                int fieldDataSize = outVal[i].write(inputbuf);

                // Another overflow keeps this state and moves startCol forward, so a row can span
                // several buffers.
                if (fieldDataSize <= 0) {
                    // Buffer ran out of room
                    this.startCol = i;
                    res = RCStatus.RC_OVERFLOW;
                    break;
                }
            }

            if (res == null) {
                // finished writing out row successfully
                this.state = State.WRITE_BUF_CONT;
                // startCol returns to 0 so the next row begins at column 0.
                this.startCol = 0;
                res = RCStatus.RC_SUCCESS;

                // update state of values for next row conversion
                for (int k = 0; k < obj.length; k++) {
                    outVal[k].setState(State.WRITE_BUF_CONT);
                }
            }

            break;

        case WRITE_BUF_CONT:

            int initialPos = inputbuf.position();

            int beginPos = initialPos + this.bitArray.toByteArray().length;

            // If even the indicator does not fit, nothing is written and the state is kept, so the
            // same row is tried again in the next buffer.
            if (beginPos > inputbuf.limit()) {

                return RCStatus.RC_OVERFLOW;
            }

            this.bitArray.reset();

            // reserve space for the null indicator bit vector
            inputbuf.position(beginPos);

            // write data out
            for (int i = 0; i < obj.length; i++) {
                if (null == obj[i]) {
                    this.bitArray.set(i, true);
                    outVal[i].setNull(true);
                    continue;
                }
                outVal[i].setValue(obj[i]);

                outVal[i].setNull(false);

                int fieldDataSize = outVal[i].write(inputbuf);

                // On overflow the position rewinds to initialPos, which drops the partial row from
                // this buffer, and WRITE_BUF_START then rewrites the whole row with its indicator
                // in the next buffer.
                if (fieldDataSize == 0) {
                    // Buffer ran out of room; start writing out the row again
                    // completely

                    this.state = State.WRITE_BUF_START;
                    inputbuf.position(initialPos);
                    return RCStatus.RC_OVERFLOW;
                }
            }

            // Set metadata and update buffer position
            int finishedPos = inputbuf.position();
            inputbuf.position(initialPos);
            inputbuf.put(this.bitArray.toByteArray());
            inputbuf.position(finishedPos);

            res = RCStatus.RC_SUCCESS;
            break;

        }

        return res;

    }

    /**
     * Reads one row from bb into outobj and returns RC_OVERFLOW when bb ends mid-row. The caller
     * then supplies the next buffer and the same outobj.
     */
    @Override
    public RCStatus ConvertBinaryToJava(ByteBuffer bb, Object[] outobj) throws SQLException {

        if (this.rcType != RCType.BINARY_TO_JAVA) {
            throw new QGIException("Row Converter was not built for Binary To Java operations");
        }

        bb.order(ByteOrder.LITTLE_ENDIAN);

        // a new row starts with its null indicator bit vector
        if (this.state == State.READ_ROW_START) {
            // The indicator is read only at a row's start; bb.get throws BufferUnderflowException
            // if fewer bytes remain than it needs.
            bb.get(this.exportBitArray);
            this.bitArray.setBuffer(this.columnCount, this.exportBitArray);

        }

        for (int i = this.startCol; i < outobj.length; i++) {

            // A null column takes no bytes in the stream, so reading moves straight on to the next
            // column.
            if (this.bitArray.get(i)) {
                outobj[i] = null;
                outVal[i].setNull(true);
                continue;
            }

            // An exhausted buffer before a non-null column stops the row at i.
            if (bb.hasRemaining()) {
                outVal[i].setNull(false);
                outVal[i].read(bb);

            } else {
                // bb is out of space
                this.startCol = i;
                this.state = State.READ_ROW_CONT;
                return RCStatus.RC_OVERFLOW;
            }

            // value not completely read yet
            if (outVal[i].getState() != State.READ_ROW_START) {
                // The loop treats any Value state other than READ_ROW_START as a value still
                // waiting for bytes, so column i is read again on the next call.
                this.startCol = i;
                this.state = State.READ_ROW_CONT;
                return RCStatus.RC_OVERFLOW;
            }

        }

        // write values to output object array
        for (int i = 0; i < outobj.length; i++) {
            // Non-null outputs are built only after every column has been read; null columns were
            // already set to null in the first loop.
            if (outVal[i].isNull()) {
                continue;
            }

            // The target type sets the output's Java class; for example, G_Integer yields an
            // Integer boxed from getInt.
            switch (this.targetColTypes[i]) {
            case G_ByteInt:
            {
                outobj[i] = outVal[i].getByte();
                break;
            }
            case G_SmallInt:
            {
                outobj[i] = outVal[i].getShort();
                break;
            }
            case G_Integer:
            {
                outobj[i] = outVal[i].getInt();
                break;
            }
            case G_BigInt:
            {
                outobj[i] = outVal[i].getLong();
                break;
            }
            case G_Boolean:
            {
                outobj[i] = outVal[i].getBoolean();
                break;
            }
            case G_Float:
            {
                outobj[i] = outVal[i].getFloat();
                break;
            }
            case G_Double:
            {
                outobj[i] = outVal[i].getDouble();
                break;
            }
            // Decimal and number columns return whatever object the Value produces.
            case G_Decimal:
            case G_Number:
            {
                outobj[i] = outVal[i].getObject();
                break;
            }
            // Character, array, map, row, JSON, XML and geometry types are all returned as
            // strings.
            case G_Char_Latin:
            case G_Char_UTF8:
            case G_Char_UTF16:
            case G_Varchar_Latin:
            case G_Varchar_UTF8:
            case G_Varchar_UTF16:
            case G_Array:
            case G_Array_VC:
            case G_Array_VC_Latin:
            case G_Array_VC_UTF16:
            case G_Map:
            case G_Row:
            case G_JSON:
            case G_JSON_Latin:
            case G_JSON_UTF16:
            case G_XML:
            case G_STGeometry:
            {
                outobj[i] = outVal[i].getString();
                break;
            }
            case G_Clob_UTF8:
            case G_Clob_Latin:
            case G_Clob_UTF16:
            {
                // A CLOB column yields bytes when its Value is byte-array based and a string
                // otherwise.
                if (outVal[i] instanceof ByteArrayVarValue) {
                    outobj[i] = outVal[i].getBytes();
                } else {
                    outobj[i] = (outVal[i].getString());
                }
                break;
            }

            case G_Byte:
            case G_Varbyte:
            case G_Blob: {
                outobj[i] = outVal[i].getBytes();
                break;
            }

            case G_Date: {
                outobj[i] = (outVal[i].getDate());
                break;
            }
            // Interval types are returned as the strings built by getIntervalStr.
            case G_IntervalYear:
            case G_IntervalYearToMonth:
            case G_IntervalDayToSecond:
            case G_IntervalDay:
            case G_IntervalDayToHour:
            case G_IntervalDayToMinute:
            case G_IntervalHour:
            case G_IntervalHourToMinute:
            case G_IntervalHourToSecond:
            case G_IntervalMinute:
            case G_IntervalMinuteToSecond:
            case G_IntervalSecond:
            case G_IntervalMonth: {
                outobj[i] = (outVal[i].getIntervalStr());
                break;
            }
            case G_Time:
            case G_TimeWithTimeZone:
            {
                outobj[i] = outVal[i].getTime();
                break;
            }
            case G_TimeStamp:
            case G_TimeStampWithTimeZone:
            {
                outobj[i] = (outVal[i].getTimestamp());
                break;
            }
            // A target type not listed here fails the whole row.
            default:
                throw (new QGIException("Unsupported type: " + targetMeta[i].getGlobalTypes()));
            }

        }

        // Row completed
        this.startCol = 0;
        // Resetting here makes the next call begin a new row by reading its indicator.
        this.state = State.READ_ROW_START;

        return RCStatus.RC_SUCCESS;
    }



    /**
     * Returns true only when the counts match and TypeMap.map accepts every source and target type
     * pair, compared in column order.
     */
    @Override
    public boolean checkTypeMapping() {

        if (this.sourceMeta.length != this.targetMeta.length) {
            return false;
        }

        for (int i = 0; i < this.sourceMeta.length; i++) {
            if (false == TypeMap.map(GlobalTypes.fromInt(this.sourceMeta[i].getGlobalTypes()), GlobalTypes.fromInt(this.targetMeta[i].getGlobalTypes()))) {
                return false;
            }
        }

        return true;
    }


    /**
     * Sets the state directly and leaves startCol and the Values' own states unchanged.
     */
    public void setState(final State s) {
        this.state = s;
    }

}
