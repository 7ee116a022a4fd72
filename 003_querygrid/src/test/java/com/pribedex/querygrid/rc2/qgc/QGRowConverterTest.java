/*
 * Tests QGRowConverter by writing rows of Java values into a ByteBuffer with a JAVA_TO_BINARY
 * converter. A BINARY_TO_JAVA converter then reads them back, built from the same column arrays
 * with the two sides swapped. families supplies one row per type group, together with the values
 * expected back where the binary form changes them. The split tests write a row across two
 * buffers: both writer and reader report RC_OVERFLOW on the first buffer and RC_SUCCESS on the
 * second.
 */
package com.pribedex.querygrid.rc2.qgc;

import static com.pribedex.querygrid.rc2.types.GlobalTypes.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pribedex.querygrid.qgi.common.Column;
import com.pribedex.querygrid.rc2.types.GlobalTypes;
import com.pribedex.querygrid.rc2.values.QGUTCTime;
import com.pribedex.querygrid.rc2.values.QGUTCTimeStamp;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

class QGRowConverterTest {

    private static Column col(GlobalTypes t, int length) {
        return new Column("c", t.getVal(), 0, 0, length);
    }

    /**
     * The Column constructor takes scale before precision, so this helper reorders its length,
     * precision and scale arguments.
     */
    private static Column col(GlobalTypes t, int length, int precision, int scale) {
        return new Column("c", t.getVal(), scale, precision, length);
    }

    /**
     * Every column gets precision 4 and scale 6; the scale matches the six fraction digits in the
     * interval strings below, such as 3.500000.
     */
    private static Column[] cols(GlobalTypes... types) {
        return Arrays.stream(types).map(t -> col(t, 0, 4, 6)).toArray(Column[]::new);
    }

    /**
     * Epoch millis carry the time only to the millisecond, so nanos are set apart: 250_123_000
     * keeps the digits past .250.
     */
    private static QGUTCTime time(String hms, int nanos, int tzHour, int tzMin) {
        QGUTCTime t = new QGUTCTime(Instant.parse("1970-01-01T" + hms + "Z").toEpochMilli(), tzHour, tzMin);
        t.setNanos(nanos);
        return t;
    }

    /**
     * getNano keeps the sub-millisecond part; for ...59.000001Z that is 1000 nanos.
     */
    private static QGUTCTimeStamp stamp(String instant, int tzHour, int tzMin) {
        Instant i = Instant.parse(instant);
        QGUTCTimeStamp t = new QGUTCTimeStamp(i.toEpochMilli(), tzHour, tzMin);
        t.setNanos(i.getNano());
        return t;
    }

    /** Comparable form: array contents, and time values with their nanos and zone offset. */
    private static List<Object> norm(Object[] row) {
        List<Object> out = new ArrayList<>();
        for (Object o : row) {
            if (o instanceof byte[]) {
                o = Arrays.toString((byte[]) o);
            } else if (o instanceof QGUTCTime) {
                QGUTCTime t = (QGUTCTime) o;
                o = t.getTime() + "." + t.getNanos() + "@" + t.getRawOffset();
            } else if (o instanceof Timestamp) {
                o = ((Timestamp) o).toInstant() + "@" + (o instanceof QGUTCTimeStamp ? ((QGUTCTimeStamp) o).getRawOffset() : "none");
            }
            out.add(o);
        }
        return out;
    }

    /**
     * Each case holds a name, the Java-side columns, the binary-side columns or null, the row, and
     * the expected row or null when the row reads back unchanged. The decimal of length 8 and
     * scale 2 rounds 12345678901.235 to .24, and Number returns 1200 as 1.2E+3, a different
     * BigDecimal scale.
     */
    static Stream<Arguments> families() {
        // The binary side of the array case: the Java side's G_Array columns are written as these
        // varchar arrays, and the values are their text forms.
        Column[] vc = {col(G_Array_VC_UTF16, 200), col(G_Array_VC_Latin, 200)};
        Column[] arrays = {new Column("a", G_Array.getVal(), 0, 0, 0, 1, new Column[] {col(G_Integer, 4)}),
                new Column("a", G_Array.getVal(), 0, 0, 0, 1, new Column[] {col(G_Varchar_UTF16, 20)})};
        // Lengths of char types count bytes. Char_UTF8 of 6 gives "ab€" one pad space, since €
        // takes 3 bytes, and Varchar_UTF8 of 4 cuts "naïve" to "naï". Byte pads {1,2} to 4 with
        // zeros, and Blob of 4 keeps 4 of 5 bytes. A plain Timestamp reads back as a
        // QGUTCTimeStamp with offset 0.
        return Stream.of(
            Arguments.of("integers, boolean, float", cols(G_ByteInt, G_SmallInt, G_Integer, G_BigInt, G_Boolean, G_Float, G_Double), null,
                new Object[] {(byte) -7, (short) -30000, 123456789, -9_000_000_000L, true, 1.5f, -2.25e300}, null),
            Arguments.of("decimal, number", new Column[] {col(G_Decimal, 2, 4, 1), col(G_Decimal, 8, 15, 2), col(G_Decimal, 16, 30, 3),
                    col(G_Number, 0), col(G_Number, 0)}, null,
                new Object[] {new BigDecimal("-12.3"), new BigDecimal("12345678901.235"), new BigDecimal("-123456789012345678901.234"),
                    new BigDecimal("1200"), new BigDecimal("-0.000123")},
                new Object[] {new BigDecimal("-12.3"), new BigDecimal("12345678901.24"), new BigDecimal("-123456789012345678901.234"),
                    new BigDecimal("1.2E+3"), new BigDecimal("-0.000123")}),
            Arguments.of("char, varchar", new Column[] {col(G_Char_Latin, 5), col(G_Char_UTF8, 6), col(G_Char_UTF16, 8),
                    col(G_Varchar_Latin, 10), col(G_Varchar_UTF8, 4), col(G_Varchar_UTF16, 40)}, null,
                new Object[] {"àb", "ab€", "añ", "café", "naïve", "日本語 text"},
                new Object[] {"àb   ", "ab€ ", "añ  ", "café", "naï", "日本語 text"}),
            Arguments.of("byte, varbyte, blob", new Column[] {col(G_Byte, 4), col(G_Varbyte, 16), col(G_Blob, 4)}, null,
                new Object[] {new byte[] {1, 2}, new byte[] {-1, 0, 5}, new byte[] {1, 2, 3, 4, 5}},
                new Object[] {new byte[] {1, 2, 0, 0}, new byte[] {-1, 0, 5}, new byte[] {1, 2, 3, 4}}),
            Arguments.of("date, time, timestamp", cols(G_Date, G_Time, G_TimeWithTimeZone, G_TimeStamp, G_TimeStampWithTimeZone), null,
                new Object[] {new Date(LocalDate.of(2024, 2, 29).toEpochDay() * 86_400_000L), time("13:45:30.250", 250_123_000, 0, 0),
                    time("23:59:59.999", 999_999_000, -5, 30), Timestamp.from(Instant.parse("2023-07-04T10:20:30.123456Z")),
                    stamp("1969-12-31T23:59:59.000001Z", 5, 45)},
                new Object[] {new Date(LocalDate.of(2024, 2, 29).toEpochDay() * 86_400_000L), time("13:45:30.250", 250_123_000, 0, 0),
                    time("23:59:59.999", 999_999_000, -5, 30), stamp("2023-07-04T10:20:30.123456Z", 0, 0),
                    stamp("1969-12-31T23:59:59.000001Z", 5, 45)}),
            Arguments.of("intervals", cols(G_IntervalYear, G_IntervalMonth, G_IntervalDay, G_IntervalHour, G_IntervalMinute,
                    G_IntervalSecond, G_IntervalYearToMonth, G_IntervalDayToHour, G_IntervalDayToMinute, G_IntervalDayToSecond,
                    G_IntervalHourToMinute, G_IntervalHourToSecond, G_IntervalMinuteToSecond), null,
                new Object[] {"-12", "7", "300", "25", "-90", "3.500000", "-3-04", "5 07", "-5 07:09", "2 03:04:05.250000",
                    "12:30", "-12:30:15.500000", "7:08.125000"}, null),
            Arguments.of("negative interval under a day", cols(G_IntervalDayToSecond), null, new Object[] {"-0 05:06:07.500000"}, null),
            Arguments.of("json, xml", new Column[] {col(G_JSON, 200), col(G_JSON_Latin, 100), col(G_XML, 200)}, null,
                new Object[] {"{\"a\":[1,2],\"b\":\"ü\"}", "[1,2]", "<r a=\"1\">ü</r>"}, null),
            Arguments.of("array", arrays, vc, new Object[] {"[1,2,3]", "[\"a\",\"b c\"]"}, null));
    }

    /**
     * Writes the row, then the row with every other column null, into one buffer and reads both
     * back; the binary side uses binCols when the Java side's types differ from it.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("families")
    void rowsReadBackAsWritten(String family, Column[] javaCols, Column[] binCols, Object[] row, Object[] expected) throws SQLException {
        Column[] bin = binCols == null ? javaCols : binCols;
        Object[] expect = expected == null ? row : expected;
        Object[] sparse = row.clone();
        Object[] sparseExpect = expect.clone();
        // Nulls go into columns 0, 2, 4 and so on, so a one-column row is read back entirely null.
        for (int i = 0; i < row.length; i += 2) {
            sparse[i] = null;
            sparseExpect[i] = null;
        }
        QGRowConverter writer = new QGRowConverter(javaCols, bin, RCType.JAVA_TO_BINARY);
        ByteBuffer buf = ByteBuffer.allocate(4096);
        assertEquals(RCStatus.RC_SUCCESS, writer.ConvertJavaToBinary(buf, row));
        // The second row follows the first in the same buffer, so the reader must stop exactly at
        // the end of the first.
        assertEquals(RCStatus.RC_SUCCESS, writer.ConvertJavaToBinary(buf, sparse));
        buf.flip();

        // Swapping the column arrays makes the reader's source the writer's target.
        QGRowConverter reader = new QGRowConverter(bin, javaCols, RCType.BINARY_TO_JAVA);
        for (Object[] want : new Object[][] {expect, sparseExpect}) {
            Object[] got = new Object[row.length];
            assertEquals(RCStatus.RC_SUCCESS, reader.ConvertBinaryToJava(buf, got));
            assertEquals(norm(want), norm(got));
        }
        // Both rows were read and nothing trails them.
        assertFalse(buf.hasRemaining());
    }

    /** Writes the row into a first buffer of firstSize bytes and a second one, and reads it back from both. */
    private static Object[] splitOverTwoBuffers(Column[] c, Object[] row, int firstSize) throws SQLException {
        QGRowConverter writer = new QGRowConverter(c, c, RCType.JAVA_TO_BINARY);
        ByteBuffer first = ByteBuffer.allocate(firstSize);
        ByteBuffer second = ByteBuffer.allocate(256);
        assertEquals(RCStatus.RC_OVERFLOW, writer.ConvertJavaToBinary(first, row));
        // The same row is passed again and the writer picks up where the first buffer ran out.
        assertEquals(RCStatus.RC_SUCCESS, writer.ConvertJavaToBinary(second, row));
        first.flip();
        second.flip();

        QGRowConverter reader = new QGRowConverter(c, c, RCType.BINARY_TO_JAVA);
        Object[] got = new Object[row.length];
        // Both reader calls fill the same got array, which is complete only after the second.
        assertEquals(RCStatus.RC_OVERFLOW, reader.ConvertBinaryToJava(first, got));
        assertEquals(RCStatus.RC_SUCCESS, reader.ConvertBinaryToJava(second, got));
        assertFalse(second.hasRemaining());
        return got;
    }

    @Test
    void rowSplitOverTwoBuffersReadsBackWhole() throws SQLException {
        Column[] c = {col(G_Integer, 4), col(G_Varchar_UTF16, 200), col(G_BigInt, 8)};
        Object[] row = {42, "a value too long for the first buffer", 7L};
        // 20 bytes hold the start of the row; the rest of the string and the BigInt land in the
        // second buffer.
        assertEquals(Arrays.asList(row), Arrays.asList(splitOverTwoBuffers(c, row, 20)));
    }

    /** The first buffer ends right after the value's length prefix (the 8-byte header of XML). */
    @ParameterizedTest
    @CsvSource({"G_Varchar_UTF16, 4", "G_Varbyte, 4", "G_JSON, 4", "G_Array_VC_UTF16, 4", "G_XML, 8"})
    void valueSplitRightAfterItsLengthPrefixReadsBackWhole(GlobalTypes type, int prefix) throws SQLException {
        Column[] c = {col(type, 200)};
        Object[] row = {type == G_Varbyte ? new byte[] {1, 2, 3} : "[1,2]"};
        ByteBuffer indicator = ByteBuffer.allocate(16);
        // A one-column null row is written only to measure the bytes ahead of any value. Adding
        // the prefix width puts the buffer's end right after the prefix, with no value bytes in
        // it.
        new QGRowConverter(c, c, RCType.JAVA_TO_BINARY).ConvertJavaToBinary(indicator, new Object[1]);
        assertEquals(norm(row), norm(splitOverTwoBuffers(c, row, indicator.position() + prefix)));
    }
}
