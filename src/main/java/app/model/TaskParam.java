package app.model;

/**
 * The parameter type of RestoreTask, which takes none.
 */
public class TaskParam {
}
