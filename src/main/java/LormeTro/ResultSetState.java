/*
 * A DDM object whose body is decoded as a sequence of rows.
 */
package LormeTro;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** QRYDTA: the rows of a query, each after its (null) SQLCA. */
public class ResultSetState extends DdmObject
{
    public ResultSetState(int type, int codePoint, byte[] body)
    {
        super(type, codePoint, body);
    }

    List<Object[]> readRows(int[][] descriptor, Iterator<?> extras) throws DrdaException
    {
        List<Object[]> rows = new ArrayList<>();
        ByteBuffer b = ByteBuffer.wrap(body);
        while (b.hasRemaining())
        {
            // Each row's SQLCA is read only to move past it. The loop ends when the body is used
            // up, so an empty body gives no rows.
            DrdaProtocol.readSqlca(b);
            rows.add(DrdaProtocol.readRow(b, descriptor, extras));
        }
        return rows;
    }
}
