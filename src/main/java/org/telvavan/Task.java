package org.telvavan;

import java.util.List;

public interface Task {

  /**
   * Getter for raw command statement.
   * 
   * @return the command statement.
   */
  public String getCommandStatement();

  /**
   * The stored status, never STOPPED or RESUME in TaskImpl.
   */
  public TaskStatus getStatus();

  /**
   * In TaskImpl this also logs the change and notifies workflows on SUCCESS or FAILURE.
   */
  public void setStatus(TaskStatus status);

  /**
   * Gets the name of this task.
   *
   * @return the name of this task.
   */
  public String getName();

  /**
   * Adds a child.
   *
   * @param newChildName the new child name
   */
  public void addChild(String newChildName);
  
  /**
   * Adds a parent.
   *
   * @param newParentName the new parent name
   */
  public void addParent(String newParentName);

  /**
   * Gets the children.
   * 
   * @return the list of child names
   */
  public List<String> getChildren();

  /**
   * Gets the parents.
   *
   * @return the list of parent names
   */
  public List<String> getParents();

  /**
   * In TaskImpl this only records the status, mapping STOPPED and RESUME to NOT_STARTED, with no
   * log entry or notification.
   */
  public void setTaskState(TaskStatus status);

  /**
   * Returns the output from the last execution of this command.
   * 
   * @return the output
   */
  public String getOutput();
  
  /**
   * Deletes a parent.
   *
   * @param parentName the parent name
   */
  public void deleteParent(String parentName);
  
  /**
   * Deletes a child.
   *
   * @param childName the child name
   */
  public void deleteChild(String childName);

  /**
   * The task's settings as text, with parents joined by commas.
   */
  public TaskProperty getTaskProperty();

  /**
   * Starts the task.
   * Will immediately return.
   */
  public abstract void start();

  /**
   * The instruction stop this task.
   *
   * @return true if the command was stopped
   */
  public abstract boolean stop();
}
