package LormeTro;

/**
 * What a statement gives back: ResultSetInfo, ExecutionCount, SimpleExecution or BatchExecution.
 */
public interface QueryResult
{
}
