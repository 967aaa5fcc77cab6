/*
 * Mutable settings holder; version stays null until it is set, and initStatements starts as an
 * empty list to add to.
 */
package LormeTro;

import java.util.ArrayList;

/** Settings of a database connection, and the server version once EXCSAT told it. */
public class DatabaseProperties
{
    public boolean secure;
    public boolean keepAlive;
    public VersionFactory.Version version;
    public String accessOptions;
    public ArrayList<String> initStatements = new ArrayList<>();
    public Object typeOptions;
}
