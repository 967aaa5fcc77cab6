/*
 * Builds and reads MySQL client/server protocol packets: auth switch, OK, error, EOF, result set
 * header, column definition, row data and prepared statement responses. Each builder writes a
 * payload into a PacketWriter, then addPacketHeader prepends the 4-byte length and sequence
 * header. Builders that emit several packets reuse one sub-payload, reset it between packets, and
 * advance the sequence ID once per packet. The length-encoded integer and string helpers are
 * shared by the writers and the readers.
 */
package LormeTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

class MysqlPacketBuilder
{
    public static int MAX_PACKET_SIZE = 0x400000;

    public static byte[] buildAuthSwitchRequest(byte sequenceID, byte[] authData, String authPluginName)
            throws Exception
    {
        PacketWriter payload = new PacketWriter();
        try
        {
            // The payload is 0xfe, then the plugin name ending in a zero byte, then the auth data
            // and a final zero byte.
            payload.writeByte(0xfe);
            writeNullTerminatedString(payload, authPluginName, Charsets.DEFAULT);
            payload.write(authData, 0, authData.length);
            payload.writeByte(0);
            return addPacketHeader(payload, sequenceID);
        }
        catch (Exception e)
        {
            throw new DrdaException("Protocol", Messages.get("Error creating auth switch request packet."));
        }
    }

    /**
     * Create an OK packet.
     */
    public static byte[] buildOkPacket(byte sequenceID, int affectedRows, int lastInsertID, int warnings,
                                       String message, boolean isSelect, Charset clientCharset)
    {
        PacketWriter payload = new PacketWriter();
        try
        {
            // A leading 0 comes first, ahead of the affected rows and the last insert id, each
            // length-encoded.
            writeLengthEncodedInteger(payload, 0);
            writeLengthEncodedInteger(payload, affectedRows);
            writeLengthEncodedInteger(payload, lastInsertID);
            // 2 bytes -> server status
            int server_status = 2;
            if (isSelect)
            {
                // A select adds bit 8 to the base status 2, giving 10.
                server_status = server_status | 8;
            }
            payload.writeInt2(server_status);

            payload.writeInt2(warnings);//2 bytes-> warnings
            if (message == null)
            {
                // With 3 affected rows and no warnings, the text is "Records: 3 Warnings: 0".
                message = String.format("Records: %d Warnings: %d", affectedRows, warnings);
            }
            writeLengthEncodedString(payload, message, clientCharset);
            return addPacketHeader(payload, sequenceID);
        }
        catch (Exception e)
        {
            // Any failure while writing returns this fixed prebuilt packet instead of throwing.
            return new byte[]{0x7, 0x0, 0x0, 0x2, 0x0, 0x0, 0x0, 0x2, 0x0, 0x0, 0x0};
        }
    }

    public static byte[] buildErrorPacket(byte sequenceID, ErrorPayload errorPayload, Charset clientCharset)
    {
        PacketWriter payload = new PacketWriter();

        try
        {
            // The layout is 0xff, the 2-byte error code, '#', the SQL state, then the message. The
            // state and message have no length prefix, so the message runs to the end of the
            // packet.
            payload.writeByte(0xff);// 1 byte

            // 2 bytes -> error code
            payload.writeInt2(errorPayload.getErrorCode());

            // Stays because it's a part of MySQL protocol -> Can't be changed
            payload.writeByte('#');

            // SQL-state
            payload.writeString(errorPayload.getSqlState(), clientCharset);//every sql_state -> 5 char/bytes

            //remaining content of packet -> error msg
            payload.writeString(errorPayload.getMessage(), clientCharset);
            return addPacketHeader(payload, sequenceID);
        }
        catch (Exception e)
        {
            // As with the OK packet, a fixed prebuilt packet is returned when writing fails.
            return new byte[]{0xa, 0x0, 0x0, 0x1, (byte) 0xff, 0x17, 0x4, 0x23, 0x30, 0x38, 0x53, 0x30, 0x31, 0x0};
        }
    }

    /**
     * Writes into the caller's payload, which must be empty or reset first, because
     * addPacketHeader sends everything already in it.
     */
    public static byte[] buildEofPacket(PacketWriter payload, byte sequenceID,
                                        int warnings, int serverStatus, boolean isSelect) throws DrdaException
    {
        try
        {
            payload.writeByte(0xfe);// 1 byte
            payload.writeInt2(warnings);// 2 bytes -> warnings
            if (isSelect)
            {
                // serverStatus is a local copy, so ORing in 8 for a select affects only this
                // packet.
                serverStatus = serverStatus | 8;
            }

            //2 bytes -> server status
            payload.writeInt2(serverStatus);
            return addPacketHeader(payload, sequenceID);
        }
        catch (Exception e)
        {
            throw new DrdaException("Protocol", Messages.get("Error creating EOF packet."), e);
        }
    }

    public static void writeResultRows(PacketOutput payload, ResultRows rowValuesList,
                                       int row, Charset clientCharset) throws Exception
    {
        writeResultRows(payload, rowValuesList, row, clientCharset, null);
    }

    public static void writeResultRows(PacketOutput payload, ResultRows rowValuesList,
                                       int row, Charset clientCharset, PacketStringWriter escaper) throws Exception
    {
        // A binary row starts with a 0x00 byte and a null bitmap whose bits are shifted by 2. A
        // text row is a sequence of length-encoded strings, with 0xfb standing for null.
        boolean isBinaryProtocol = rowValuesList.isBinaryProtocol();
        int offset = 2;
        int colCount = rowValuesList.getColumnCount();
        // With 7 columns, the bitmap is (7 + 7 + 2) / 8 = 2 bytes. Column 6 maps to bit (6 + 2) %
        // 8 = 0 of byte (6 + 2) / 8 = 1.
        int nullMapLen = (colCount + 7 + offset) / 8;
        byte[] nullMask = null;

        if (isBinaryProtocol)
        {
            nullMask = new byte[nullMapLen];
            payload.writeByte(0x0);
            for (int i = 0; i < colCount; i++)
            {
                if (rowValuesList.getValue(i) == null)
                {
                    int bytePos = (i + offset) / 8;
                    int bitPos = (i + offset) % 8;
                    nullMask[bytePos] |= (byte) (1 << bitPos);
                }
            }
            // write out the null-mask
            payload.writeBytes(nullMask);
        }

        for (int i = 0; i < colCount; i++)
        {
            ColumnDefinition column = rowValuesList.getColumn(i);
            if (isBinaryProtocol)
            {
                // Each column is handed to BinaryRowEncoder with its type, its index and the row
                // source.
                BinaryRowEncoder.writeValue(column.getType(), payload,
                        clientCharset, i, rowValuesList);
            }
            else
            {
                // For row -1 and column type 252, the raw byte array goes out with a length
                // prefix, bypassing string conversion and the escaper. Other column types with row
                // -1 still go through getString.
                if (row == -1)
                {
                    if (column.getType() == 252)
                    {
                        byte[] byteVal = (byte[]) rowValuesList.getValue(i);
                        if (byteVal != null)
                        {
                            writeLengthEncodedInteger(payload, byteVal.length);
                            payload.writeBytes(byteVal);
                        }
                        else
                        {
                            writeNullMarker(payload);// it may happen the val
                            // is null :/
                        }
                        continue;
                    }
                }
                String strVals = null;
                try
                {
                    // The marker or string is written in finally, so a null marker still goes out
                    // when getString throws, and the exception then propagates.
                    strVals = rowValuesList.getString(row, i);
                }
                finally
                {
                    if (strVals == null)
                    {
                        writeNullMarker(payload);// it may happen the val is
                        // null :/
                    }
                    else
                    {
                        // When an escaper is given, it encodes the string itself; otherwise the
                        // client charset is used directly.
                        if (escaper != null)
                        {
                            escaper.writeString(payload, strVals);
                        }
                        else
                        {
                            writeLengthEncodedString(payload, strVals, clientCharset);
                        }
                    }
                }
            }
        }
    }

    public static byte[] buildResultSetHeader(PacketWriter payload,
                                              byte sequenceID, int columnCount,
                                              int[] fieldCountInformation) throws DrdaException
    {
        try
        {
            // The column count is followed by one extra length-encoded value only when the array
            // has exactly one element.
            writeLengthEncodedInteger(payload, columnCount);
            if ((fieldCountInformation != null)
                    && (fieldCountInformation.length == 1))
            {
                writeLengthEncodedInteger(payload, fieldCountInformation[0]);
            }
            return addPacketHeader(payload, sequenceID);
        }
        catch (Exception e)
        {
            throw new DrdaException("Protocol", Messages.get("Error creating result set header packet."));
        }
    }

    public static byte[] buildFieldPackets(byte sequenceID,
                                           FieldList fields, boolean isSelect, Charset clientCharset,
                                           int serverStatus) throws DrdaException
    {
        PacketWriter payload = new PacketWriter();
        try
        {
            PacketWriter subPayload = new PacketWriter();
            // subPayload is reset after each field because buildFieldPacket appends to it and puts
            // a header on all of its contents.
            for (int i = 0; i < fields.getFieldCount(); i++)
            {
                ColumnDefinition field = fields.getField(i);
                // Being a byte, the sequence ID wraps from 127 to -128, which gives the same
                // header byte as counting modulo 256.
                payload.writeBytes(buildFieldPacket(subPayload, sequenceID++,
                        field, null, true, clientCharset));
                subPayload.reset();
            }
            // The closing EOF packet takes the next sequence ID after the last field.
            payload.writeBytes(buildEofPacket(subPayload, sequenceID++, 0,
                    serverStatus, isSelect));
            return payload.toByteArray();
        }
        catch (Exception e)
        {
            throw new DrdaException("Connection", Messages.get("Error creating field packet."));
        }
    }

    public static byte[] buildFieldPacket(PacketWriter payload,
                                          byte sequenceID, ColumnDefinition field,
                                          String alias, boolean sendDefaultValue, Charset clientCharset)
            throws DrdaException
    {
        try
        {
            // Six length-encoded strings come first: "def", the alias, table, original table, name
            // and original name. Any null among them is replaced by an empty string.
            writeLengthEncodedString(payload, "def", clientCharset);//always -> def

            writeLengthEncodedString(payload, (alias != null) ? alias : "", clientCharset);

            writeLengthEncodedString(payload, (field.getTable() != null) ? field.getTable() : "", clientCharset);

            writeLengthEncodedString(payload, (field.getOriginalTable() != null) ? field.getOriginalTable() : "", clientCharset);

            writeLengthEncodedString(payload, (field.getName() != null) ? field.getName() : "", clientCharset);

            writeLengthEncodedString(payload, (field.getOriginalName() != null) ? field.getOriginalName() : "", clientCharset);

            //integer length of fixed length fields //always -> 0x0c
            payload.writeByte(0xc);

            //2 BYTES -> Column character set
            payload.writeInt2(field.getCharsetNumber());
            //4 BYTES -> maximum length of the column (as defined in the table)
            payload.writeInt4(field.getColumnLength());
            // A column of type 16 is described to the client with type byte 3; every other type
            // passes unchanged.
            int sql_type = field.getType();

            //1 BYTE -> Column type, 16 is sent as 3
            if (sql_type == 16)
            {
                sql_type = 3;
            }

            payload.writeByte(sql_type);

            //2 BYTES ->Column description Flag
            payload.writeInt2(field.getFlags());

            //1 BYTE -> Column no decimals -> decimals 1 byte -> Maximum shown decimal digits
            payload.writeByte(field.getDecimals());

            // Two zero filler bytes close the fixed-length block.
            payload.writeInt2(0);

            // check if result set represent a default value
            if (sendDefaultValue)
            {
                // length of the default value, then the value itself
                payload.writeByte(1);
                payload.writeByte('0');
            }
            return addPacketHeader(payload, sequenceID);
        }
        catch (Exception e)
        {
            throw new DrdaException("Protocol", Messages.get("Error creating field packet."));
        }
    }

    /**
     * Builds the prepared statement response. A header packet carries a leading 0 byte, the
     * statement id, the column and parameter counts, a reserved byte and a 2-byte zero. Parameter
     * definitions follow, then column definitions, each block closed by an EOF packet. Sequence
     * IDs run on across all packets from the one given.
     */
    public static byte[] buildResultSetPackets(byte sequenceID, ResultSetMeta meta,
                                               boolean isSelect, Charset clientCharset, int server_status)
            throws DrdaException
    {
        PacketWriter fieldBuffer = new PacketWriter();
        PacketWriter subPayload = new PacketWriter();

        // Create header packet
        try
        {
            subPayload.writeByte(0);
            subPayload.writeInt4(meta.getStatementId());
            subPayload.writeInt2(meta.getColumnCount());
            subPayload.writeInt2(meta.getParameterCount());
            subPayload.writeByte(0);// reserved

            //placeholder
            subPayload.writeInt2(0);

            fieldBuffer.writeBytes(addPacketHeader(subPayload, sequenceID++));
            subPayload.reset();
        }
        catch (Exception e)
        {
            throw new DrdaException("Protocol", ErrorFormatter.format(e));
        }

        // Create field-definition packets
        try
        {
            // A block and its EOF are omitted when its count is 0. A statement with no parameters
            // and no columns therefore yields only the header packet.
            if (meta.getParameterCount() > 0)
            {
                for (int i = 0; i < meta.getParameterCount(); i++)
                {
                    ColumnDefinition field = meta.getParameter(i);

                    // Definitions here use an empty alias and no default value, unlike those from
                    // buildFieldPackets.
                    fieldBuffer.writeBytes(buildFieldPacket(subPayload,
                            sequenceID++, field, "", false, clientCharset));
                    subPayload.reset();
                }

                fieldBuffer.writeBytes(buildEofPacket(subPayload,
                        sequenceID++, 0, server_status, isSelect));
                subPayload.reset();
            }

            if (meta.getColumnCount() > 0)
            {
                for (int i = 0; i < meta.getColumnCount(); i++)
                {
                    ColumnDefinition field = meta.getColumn(i);
                    fieldBuffer.writeBytes(buildFieldPacket(subPayload,
                            sequenceID++, field, "", false, clientCharset));

                    subPayload.reset();
                }

                fieldBuffer.writeBytes(buildEofPacket(subPayload,
                        sequenceID++, 0, server_status, isSelect));
            }
            return fieldBuffer.toByteArray();
        }
        catch (Exception e)
        {
            throw new DrdaException("Protocol", ErrorFormatter.format(e));
        }
    }

    /**
     * Prepends the header of a MySQL packet to the payload.
     */
    public static byte[] addPacketHeader(PacketOutput payload, byte sequenceID)
            throws DrdaException
    {
        try
        {
            // The length is taken from the finished payload, so callers must write every field
            // before calling this.
            byte[] payloadArray = payload.toByteArray();
            int payloadLength = payloadArray.length;

            // Header: payload length (24-bit unsigned int), then the sequence ID
            byte[] header = new byte[4];

            // The length goes little-endian into three bytes, keeping only its low 24 bits. A
            // 300-byte payload gives 2C 01 00, followed by the sequence ID.
            header[0] = (byte) (255 & payloadLength);
            header[1] = (byte) (255 & (payloadLength >>> 8));
            header[2] = (byte) (255 & (payloadLength >>> 16));

            header[3] = sequenceID;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                bos.write(header);
                bos.write(payloadArray);
            }
            catch (IOException e)
            {
            }
            return bos.toByteArray();
        }
        catch (Exception e)
        {
            throw new DrdaException("Protocol",
                    "Cannot write bytes to the stream.");
        }
    }

    public static String readLengthEncodedString(PacketReader payload, Charset charset) throws Exception
    {
        // The 0xfb NULL marker reads as -1 and is returned as null. Any other length is narrowed
        // from long to int.
        int length = (int) readLengthEncodedInteger(payload);
        if (length < 0)
        {
            return null;
        }

        return payload.readString(length, charset);
    }

    /**
     * A lead byte below 0xfb is the value itself, and 0xfb, the NULL marker, yields -1. 0xfc, 0xfd
     * and 0xfe are followed by 2, 3 and 8 bytes. Any other lead byte yields 0.
     */
    public static long readLengthEncodedInteger(PacketReader payload) throws IOException
    {
        int result = payload.readUnsignedByte();
        if (result < 0xfb)
        {
            return result;
        }
        else if (result == 0xfb)
        {
            return -1;
        }
        else if (result == 0xfc)
        {
            return payload.readInt2();
        }
        else if (result == 0xfd)
        {
            return payload.readInt3();
        }
        else if (result == 0xfe)
        {
            // Only the 8-byte form needs the long return type.
            return payload.readInt8();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Reads units of limit bytes until one is all zeros, or until the payload ends. A limit
     * of 1 stops at the first zero. The ending zeros are not part of the result.
     */
    public static String readNullTerminatedString(PacketReader payload,
                                                  Charset charset, int limit) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while (payload.hasRemaining())
        {
            // With limit 2, the bytes 41 00 00 00 first form the unit 41 00, which is kept because
            // it is not all zeros. The next unit, 00 00, ends the string, so only 41 00 is
            // decoded.
            byte[] unit = new byte[limit];
            boolean zeroEnd = true;
            for (int i = 0; i < limit; i++)
            {
                unit[i] = (byte) payload.readUnsignedByte();
                zeroEnd &= unit[i] == 0;
            }
            if (zeroEnd) //the string ends with multiple 0
            {
                break;
            }
            buffer.write(unit, 0, limit);
        }
        byte[] array = buffer.toByteArray();
        return PacketReader.decode(array, 0, array.length, charset);
    }

    /**
     * A ByteSink that collects the bytes produced by its StringEncoder. This lets writeString
     * learn the encoded length before it writes the length prefix and the bytes.
     */
    public static class PacketStringWriter implements ByteSink
    {
        private StringEncoder escaper;
        private byte[] buffer;
        private int length;

        public PacketStringWriter(Charset charset)
        {
            // The encoder delivers its output to this object's write method; the buffer is
            // allocated on the first write.
            this.escaper = new StringEncoder(4096, charset, this);
            this.buffer = null;
        }

        public void writeString(PacketOutput out, String val)
                throws DrdaException
        {
            try
            {
                if (val == null)
                {
                    writeNullMarker(out);
                    return;
                }

                if (val.length() == 0)
                {
                    // Empty string
                    writeLengthEncodedInteger(out, 0);
                    return;
                }

                // flush makes the encoder deliver all pending bytes to write before length is
                // read.
                escaper.write(val);
                escaper.flush();

                writeLengthEncodedInteger(out, length);
                out.write(buffer, 0, length);
                // Only the length is cleared; the buffer is kept and reused for later strings.
                reset();
            }
            catch (Exception e)
            {
                throw new DrdaException("Protocol", ErrorFormatter.format(e));
            }
        }

        private void reset() throws Exception
        {
            this.length = 0;
        }

        @Override
        public void write(byte[] buf, int off, int len) throws Exception
        {
            if (this.buffer == null)
            {
                // The first buffer is sized to the first chunk. Later chunks grow it to exactly
                // the size needed, copying what was already collected.
                this.buffer = new byte[len];
                this.length = 0;
            }
            else if (this.buffer.length < this.length + len)
            {
                byte[] tmp = new byte[this.length + len];
                System.arraycopy(this.buffer, 0, tmp, 0, this.length);
                this.buffer = tmp;
            }

            System.arraycopy(buf, off, this.buffer, this.length, len);
            this.length += len;
        }
    }

    public static void writeLengthEncodedString(PacketOutput payload,
                                                String val, Charset charset) throws DrdaException
    {
        try
        {
            if (val != null)
            {
                // The prefix counts encoded bytes, not characters. A null result from the encoder
                // raises an error instead of being written.
                byte[] encoded = PacketOutput.encode(val, charset);
                if (encoded == null)
                {
                    throw new DrdaException("MySqlProtocol",
                            "Cannot write bytes to the stream.");
                }

                writeLengthEncodedInteger(payload, encoded.length);
                payload.writeBytes(encoded);
            }
            else
            {
                // A null string is sent as the 0xfb NULL marker, with no length.
                payload.writeByte(0xfb);//NULL
            }
        }
        catch (IOException e)
        {
            throw new DrdaException("Protocol", ErrorFormatter.format(e));
        }
    }

    public static void writeLengthEncodedInteger(PacketOutput buffer, long val) throws IOException
    {
        // Below 251, the value is its own single byte. 300 becomes 0xfc plus 2 bytes, and 70000
        // becomes 0xfd plus 3 bytes. From 16777215 up, values use 0xfe plus 8 bytes. Because the
        // bounds are strict, 65535 itself takes the 3-byte form.
        if (val < 251)
        {
            //buffer-write the 1 byte int
            buffer.writeByte((int) val);
        }
        else if (val < 65535)
        {
            buffer.writeByte(0xfc);
            buffer.writeInt2((int) val);
        }
        else if (val < 16777215)
        {
            buffer.writeByte(0xfd);
            buffer.writeInt3((int) val);
        }
        else
        {
            buffer.writeByte(0xfe);
            buffer.writeInt8(val);
        }
    }

    public static void writeNullTerminatedString(PacketOutput payload,
                                                 String val, Charset charset) throws Exception
    {
        // The terminator is appended before encoding, so the charset encodes it along with the
        // text.
        payload.writeString(val + "\0", charset);
    }

    /**
     * Generate an 8-byte random seed.
     */
    public static byte[] generateAuthSeed()
    {
        return generateRandomBytes(8);
    }

    public static byte[] generateAuthSeedLong()
    {
        // Twelve bytes here versus eight in generateAuthSeed; both come from generateRandomBytes.
        return generateRandomBytes(12);
    }

    public static boolean isCachingSha2Password(String pluginName)
    {
        return "caching_sha2_password".equalsIgnoreCase(pluginName);
    }

    private static byte[] generateRandomBytes(int len)
    {
        byte[] bytes = SecureRandomUtils.nextBytes(len);

        for (int i = 0; i < bytes.length; ++i)
        {
            // Masking to 7 bits and then replacing 0 with 1 leaves every byte between 1 and 127,
            // so the seed never contains a zero byte.
            bytes[i] = (byte) (127 & bytes[i]);// MySQL protocol
            // zero bytes are replaced by 1
            if (bytes[i] == 0)
            {
                bytes[i] = 1;
            }
        }
        return bytes;
    }

    private static void writeNullMarker(PacketOutput payload)
            throws IOException
    {
        // 0xfb is the same marker that readLengthEncodedInteger reads as -1.
        payload.writeByte(0xfb);
    }
}
