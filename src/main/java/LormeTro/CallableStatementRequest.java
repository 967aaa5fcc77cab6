/*
 * StatementRequest subtype that adds nothing and passes its context and connection straight to its
 * parent.
 */
package LormeTro;

public class CallableStatementRequest extends StatementRequest
{
    public CallableStatementRequest(DrdaContext context, DrdaConnection connection)
    {
        super(context, connection);
    }
}
