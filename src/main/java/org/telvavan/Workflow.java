/*
 * Keeps a named set of tasks in a map and keeps each task's parent and child name lists in step,
 * so every parent link has a matching child link. Execution is driven by status notifications: the
 * constructor subscribes TaskRunner to the observable TaskImpl holds, and each SUCCESS reported
 * there starts the children whose parents have all succeeded. startAllTasks launches only the
 * parentless tasks. Statuses can be restored from a .stat file of name-STATUS lines, the format
 * WorkflowLogger writes.
 */
package org.telvavan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Workflow implements WorkflowInterface {

	private Map<String, Task> taskWorkflow = new HashMap<String, Task>();
	FileToStringReader fileRead = new FileRead();
	ExecutorService executor = Executors.newCachedThreadPool();
	
	// Observable used to manage startup of child
	TaskImpl.TaskObservable observable;
	
	/**
	 * Fetches the observable only after TaskImpl re-initializes it, so TaskRunner and any later
	 * addListener subscribers attach to that one.
	 */
	public Workflow() {
		// Initialize observable
		TaskImpl.reInitializeObservable();
		observable = TaskImpl.getObservable();
		addListener(new TaskRunner());
	}

	public Task getTask(String name) {
		return taskWorkflow.get(name);
	}

	public int taskCount() {
		if (taskWorkflow == null)
			return 0;
		else
			return taskWorkflow.size();
	}

	public void addTask(String taskName, Task task) {
		taskWorkflow.put(taskName, task);
	}

	/**
	 * Names come from each task's own getName rather than the map keys, in HashMap order, which is
	 * unspecified.
	 */
	public List<String> getTaskNames() {
		List<String> taskNames = new ArrayList<String>();
		for (Task task : taskWorkflow.values()) {
			taskNames.add(task.getName());
		}
		return taskNames;
	}

	/**
	 * Only adds child links from parent lists, and every parent name must already be in the map or
	 * getTask returns null here; XmlWorkflowRepository runs validateWorkflow before calling it.
	 */
	public synchronized void rebuildRelationships() {
		for (Task task : taskWorkflow.values()) {
			List<String> parents = task.getParents();
			for (String parent : parents) {
				getTask(parent).addChild(task.getName());
			}
		}
	}

	/**
	 * Depth-first walk from rootTask through child links that stops tasks and sets them to
	 * NOT_STARTED; a paused task keeps its status but its children are still walked. Example: A
	 * with paused child B, and B with child C, returns [A, C].
	 */
	public List<String> resetSubtree(String rootTask) {
		List<String> toReset = new ArrayList<String>();
		Stack<String> nodeStack = new Stack<String>();
		nodeStack.push(rootTask);
		while (nodeStack.size() != 0) {
			String taskName = nodeStack.pop();

			// If task is paused, then do not reset it
			if (getTask(taskName).getStatus() != TaskStatus.PAUSED) {
				toReset.add(taskName);
				
				// The abrupt-termination entry is logged only when stop returns true.
				boolean isStopped = getTask(taskName).stop();
				if (isStopped) {
					Rube.addLogEntry(getTask(taskName).getName(), TaskStatus.NOT_STARTED, "Task Terminated abruptly");
				}
				getTask(taskName).setStatus(TaskStatus.NOT_STARTED);
			}
			List<String> children = getTask(taskName).getChildren();
			for (String child : children) {
				nodeStack.push(child);
			}
		}
		return toReset;
	}

	public void resetTasks() {
		for (Task task : taskWorkflow.values()) {
			task.setTaskState(TaskStatus.NOT_STARTED);
		}
	}

	/**
	 * Child links are added at once, so each parent must already be in the map; XML loading
	 * instead adds every task first and then calls rebuildRelationships.
	 */
	public void addTask(String name, String command, int delay, int maxRetries, List<String> parents, int timeToRetry) {
		Task newTask = new TaskImpl(name, command, delay, maxRetries,parents,timeToRetry);
		this.addTask(name, newTask);
		for (String parent : parents) {
			taskWorkflow.get(parent).addChild(name);
		}
	}

	/**
	 * Children swap oldName for newName in their parent lists, old parents drop oldName and the
	 * given parents gain newName. The new TaskImpl takes over the old child list, which needs the
	 * old entry still in the map, so the removal comes last.
	 */
	public void updateTask(String oldName, String newName, String command, int delay, int maxRetries, List<String> parents, int timeToRetry) {
		List<String> children = getTask(oldName).getChildren();
		for (String child : children) {
			getTask(child).getParents().remove(oldName);
			getTask(child).getParents().add(newName);

		}
		List<String> oldParents = getTask(oldName).getParents();
		for (String parent : oldParents) {
			getTask(parent).getChildren().remove(oldName);
		}
		for (String parent : parents) {
			getTask(parent).getChildren().add(newName);

		}
		TaskImpl task = new TaskImpl(newName, command, delay, maxRetries, parents, timeToRetry);
		task.setChildren(getTask(oldName).getChildren());
		taskWorkflow.remove(oldName);
		taskWorkflow.put(newName, task);
	}

	public synchronized void deleteTask(String name) {
		List<String> children = getTask(name).getChildren();
		for (String child : children) {
			getTask(child).deleteParent(name);
		}
		List<String> parents = getTask(name).getParents();
		for (String parent : parents) {
			getTask(parent).deleteChild(name);
		}
		taskWorkflow.remove(name);
	}

	public boolean isTaskExist(String name) {
		if (taskWorkflow.get(name) != null)
			return true;
		return false;
	}
	
	/**
	 * Walks down child links from toTask and returns true on reaching fromTask, that is when
	 * fromTask is toTask or one of its descendants. With A parent of B parent of C,
	 * checkPathExist("C", "A") is true and checkPathExist("A", "C") is false.
	 */
	public boolean checkPathExist(String fromTask, String toTask) {
		Stack<String> nodeStack = new Stack<String>();
		nodeStack.push(toTask);
		while (nodeStack.size() != 0) {
			String taskName = nodeStack.pop();
			if (taskName.equals(fromTask)) {
				return true;
			}
			List<String> children = getTask(taskName).getChildren();
			for (String child : children) {
				nodeStack.push(child);
			}
		}
		return false;
	}
	
	/**
	 * Both ends change so the parent's child list and the child's parent list stay in step.
	 */
	public void removeRelationship(String parentTask, String childTask) {
		getTask(parentTask).getChildren().remove(childTask);
		getTask(childTask).getParents().remove(parentTask);
	}
	
	public void addRelationship(String parentTask, String childTask) {
		getTask(parentTask).addChild(childTask);
		getTask(childTask).addParent(parentTask);
	}

	public List<String> getIndependentTasks() {
		List<String> independentTasks = new ArrayList<String>();
		for (Task task : taskWorkflow.values()) {
			if (task.getParents().size() == 0) {
				independentTasks.add(task.getName());
			}
		}
		return independentTasks;
	}

	public TaskProperty getTaskProperties(String taskName) {
		Task task = taskWorkflow.get(taskName);
		if (task != null)
			return task.getTaskProperty();
		return null;
	}
	
	/**
	 * createNewFile returns false when the .stat file already exists, and only then is it read;
	 * otherwise an empty file is created and nothing is restored. Each line splits on hyphens into
	 * task name and status, so build-SUCCESS sets build to SUCCESS, while unknown names and other
	 * statuses are skipped.
	 */
	public Map<String, TaskStatus> reinitializeTaskStatus(String fromFile) {
		Map<String, TaskStatus> status = new HashMap<String, TaskStatus>();
		if (fromFile.equals("##noname##"))
			return status;
		File file = new File(fromFile + ".stat");
		try {
			if (!file.createNewFile()) {
				List<String> fileContent = fileRead.readFromFile(fromFile + ".stat");
				for (String aFileContent : fileContent) {
					String[] taskStatus = aFileContent.split("-");
					Task task = taskWorkflow.get(taskStatus[0]);
					if (task != null) {
						if (taskStatus[1].equals(TaskStatus.NOT_STARTED.name())) {
							task.setTaskState(TaskStatus.NOT_STARTED);
							status.put(taskStatus[0], TaskStatus.NOT_STARTED);
						} else if (taskStatus[1].equals(TaskStatus.SUCCESS.name())) {
							task.setTaskState(TaskStatus.SUCCESS);
							status.put(taskStatus[0], TaskStatus.SUCCESS);
						} else if (taskStatus[1].equals(TaskStatus.PAUSED.name())) {
							task.setTaskState(TaskStatus.PAUSED);
							status.put(taskStatus[0], TaskStatus.PAUSED);
						} else if (taskStatus[1].equals(TaskStatus.FAILURE.name())) {
							task.setTaskState(TaskStatus.FAILURE);
							status.put(taskStatus[0], TaskStatus.FAILURE);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return status;
	}
	
	public String validateWorkflow() {
		return checkDependencyConstraint();
	}
	
	/**
	 * Returns an empty string when every parent name is a task, otherwise a message for a missing
	 * parent; with several missing, the last one found is reported. XmlWorkflowRepository treats
	 * any non-empty result as a refused file.
	 */
	String checkDependencyConstraint() {
		String error = "";
		List<String> taskNames = getTaskNames();
		for (String taskName : taskNames) {
			List<String> parents = getTask(taskName).getParents();
			for (String parent : parents) {
				if (getTask(parent) == null) {
					error = "Parent "+parent+" does not exist";
				}
			}
		}
		return error;
	}
	
	public boolean stopTask(String taskName) {
		return getTask(taskName).stop();
	}

	public void stopAllTasks() {
		List<String> taskNames = getTaskNames();
		for (String taskName : taskNames) {
			getTask(taskName).stop();
		}
	}
	
	public void startTask(String taskName) {
		getTask(taskName).start();
	}

	/**
	 * The remaining tasks start through TaskRunner as their parents succeed.
	 */
	public void startAllTasks() {
		List<String> taskNames = getIndependentTasks();
		for (String taskName : taskNames) {
			startTask(taskName);
		}
	}
	
	/**
	 * The observable passes the changed task as arg, hence the cast; update is synchronized on
	 * each wrapper, so one listener is never entered by two notifications at once.
	 */
	public void addListener(final StatusListener listener) {
		observable.addObserver(new Observer(){
			public synchronized void update(Observable o, Object arg) {
				listener.statusChanged((Task)arg);
			}
		});
	}
	
	/**
	 * The old status is read before the change because only a PAUSED to NOT_STARTED move, a
	 * resume, can start the task here, and only when it has parents that are all SUCCESS.
	 */
	public void changeTaskState(TaskStatus toStatus, String name) {
		TaskStatus state = getTask(name).getStatus();
		getTask(name).setStatus(toStatus);

		if (state == TaskStatus.PAUSED && getTask(name).getStatus() == TaskStatus.NOT_STARTED) {
			// A resumed task with parents starts once all of its parents have succeeded.
			if (getTask(name).getParents().size() != 0) {
				boolean parentsCompleted = true;
				List<String> parents = getTask(name).getParents();
				for(String parent: parents) {
					if (getTask(parent).getStatus() != TaskStatus.SUCCESS) {
						parentsCompleted = false;
					}
				}
				if (parentsCompleted) {
					getTask(name).start();
				}
			}
		}
	}
	
	/**
	 * Contains observer callback logic. Runs in threads
	 * that waiting on Observable.
	 */
	class TaskRunner implements StatusListener {
		/**
		 * Example: C has parents A and B. When A succeeds first, B is not yet SUCCESS, so C waits;
		 * when B then succeeds, both parents pass and C starts. Paused children are left for
		 * changeTaskState to start on resume.
		 */
		public void statusChanged(Task task) {
			// Get children of changed task and run them if
			// parents have executed successfully.
			if (task.getStatus() == TaskStatus.SUCCESS) {
				List<String> childNames = task.getChildren();
				for (String childName: childNames) {
					Task child = getTask(childName);
					if (child.getStatus() == TaskStatus.PAUSED) {
						continue;
					}

					// Make sure all parents have finished
					// successfully then start this child.
					boolean allParentsExecutedSuccessfully = true;
					
					List<String> parentNames = child.getParents();
					for (String parentName: parentNames) {
						Task parent = getTask(parentName);
						if (parent.getStatus() != TaskStatus.SUCCESS) {
							allParentsExecutedSuccessfully = false;
							break;
						}
					}
					if (allParentsExecutedSuccessfully) {
						child.start();
					}
				}
			}
		}		
		
	}
	
	/**
	 * Receives the task whose status changed, through the observer wrapper built in addListener.
	 */
	public interface StatusListener { 
		public void statusChanged(Task task);
	}
	
	// Read to string for each line.
	private class FileRead implements FileToStringReader {

		/**
		 * Reads every line into a list; a missing file or read error is rethrown unchecked, and
		 * try-with-resources closes the reader either way.
		 */
		public List<String> readFromFile(String fileName) {
			List<String> lines = new ArrayList<String>();
			try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return lines;
		}

	}
}
