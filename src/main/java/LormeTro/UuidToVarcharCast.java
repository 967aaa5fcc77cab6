package LormeTro;

import java.util.Locale;

class UuidToVarcharCast implements CastFunction
{
    @Override
    public Object cast(Object value, ConnectionState sessionInfo) throws Exception
    {
        // Null in, null out.
        if (value == null)
        {
            return null;
        }

        try
        {
            // The formatter is shared, so its locale is set on every call before formatting, both
            // under its lock so that no other session's locale comes between them.
            synchronized (LocaleRegistry.FORMATTER)
            {
                LocaleRegistry.FORMATTER.setLocale(new Locale(sessionInfo.locale));
                return LocaleRegistry.FORMATTER.format(value).toUpperCase();
            }
        }
        catch (Exception e)
        {
            throw new DrdaException("UUID2VarcharCast", e.getMessage());
        }
    }
}
