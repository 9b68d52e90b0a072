package org.telvavan;

/**
 * Holds a task's parameters as text. These parameters include task name,
 * command statement, delay after successful execution, maximum number of
 * retries if the command fails, delay in retries after failure, and workflow
 * predecessors.
 */
public class TaskProperty {

  // Task's parameters
  String name, command, delay, maxRetries, parents, timeToRetry;

  /**
   * Creates the property set for a task.
   * @param name of the task.
   * @param command statement.
   * @param delay after successful completion.
   * @param maxRetries in case of the command failing.
   * @param parents comprise the predecessors to this task.
   * @param timeToRetry in case of command failing.
   */
  public TaskProperty(String name, String command, String delay, String maxRetries,
      String parents, String timeToRetry) {
    super();    
    this.name = name;
    this.command = command;
    this.delay = delay;
    this.maxRetries = maxRetries;
    this.parents = parents;
    this.timeToRetry = timeToRetry;
  }

  public String getName() {
    return name;
  }

  public String getCommand() {
    return command;
  }

  /**
   * Delay after a successful run, in seconds, as decimal text.
   */
  public String getDelay() {
    return delay;
  }

  /**
   * Maximum retries after a failure, as decimal text.
   */
  public String getMaxRetries() {
    return maxRetries;
  }

  /**
   * Comma-separated parent names, e.g. "a,b", or "" when the task has none.
   */
  public String getParents() {
    return parents;
  }

  /**
   * Wait after a failed run, in seconds, as decimal text.
   */
  public String getTimeToRetry() {
    return timeToRetry;
  }
}
