/*
 * A query result that is only a count, fixed at construction.
 */
package LormeTro;

public class ExecutionCount implements QueryResult
{
    private final int count;

    public ExecutionCount(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return count;
    }
}
