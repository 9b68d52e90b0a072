/*
 * Contract for a task workflow that WorkflowLogger and XmlWorkflowRepository use instead of the
 * Workflow class, covering task and link editing, validation, status restore, and starting and
 * stopping tasks.
 */
package org.telvavan;

import java.util.List;
import java.util.Map;

public interface WorkflowInterface {

	public Task getTask(String name);

	public int taskCount();

	public void addTask(String taskName, Task task);

	public List<String> getTaskNames();

	public void rebuildRelationships();

	public String validateWorkflow();

	public List<String> resetSubtree(String rootTask);

	public void resetTasks();

	public void addTask(String name, String command, int delay, int maxRetries, List<String> parents, int timeToRetry);

	public void updateTask(String oldName, String newName, String command, int delay, int maxRetries, List<String> parents, int timeToRetry);

	public void deleteTask(String name);

	public boolean isTaskExist(String name);
	
	/**
	 * True when fromTask can be reached from toTask by following child links, including when the
	 * two are equal.
	 */
	public boolean checkPathExist(String fromTask, String toTask);
	
	public void removeRelationship(String parentTask, String childTask);

	public void addRelationship(String parentTask, String childTask);

	public List<String> getIndependentTasks();

	public TaskProperty getTaskProperties(String taskName);
	
	/**
	 * Restores statuses from fromFile plus .stat and returns the restored ones.
	 */
	public Map<String, TaskStatus> reinitializeTaskStatus(String fromFile);

	public void addListener(final Workflow.StatusListener listener);
	
	public void changeTaskState(TaskStatus toStatus, String name);
	
	public boolean stopTask(String taskName);

	public void stopAllTasks();
	
	public void startTask(String taskName);

	public void startAllTasks();
}
