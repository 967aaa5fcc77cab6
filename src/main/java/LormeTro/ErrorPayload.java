/*
 * Holds an error packet's code, SQLSTATE and message, set once by the constructor and only read
 * afterwards.
 */
package LormeTro;

/**
 * What an error packet carries.
 */
public class ErrorPayload
{
    private final int errorCode;
    private final String sqlState;
    private final String message;

    public ErrorPayload(int errorCode, String sqlState, String message)
    {
        this.errorCode = errorCode;
        this.sqlState = sqlState;
        this.message = message;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getSqlState()
    {
        return sqlState;
    }

    public String getMessage()
    {
        return message;
    }
}
