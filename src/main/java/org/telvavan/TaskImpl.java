package org.telvavan;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Represents a single task. Tasks can be chained together to create a 
 * workflow. They can have any number of parents and children (or may have none at all.) <br>
 * 
 * <p>A Task's purpose is to run a command one or more times in various circumstances 
 * until it succeeds. When it finally succeeds or fails, it will notify observing
 * workflows. Every status change is logged.
 **/
public class TaskImpl implements Task {

  // The Name of this task
  private String name;

  // The command statement in text format. Represents the actual Command
  private String commandStatement;

  // The built command being executed by this task. can be null.
  private Command command;

  // Immediate predecessors of this task
  private List<String> parents;

  // Immediate successors of this task
  private List<String> children;

  // Delay time between successful executions. In seconds.
  private int delaySec;

  // The status of this task
  private TaskStatus status;

  // Number of times we will retry a failed execution
  private int maxRetries;

  // Delay between failed executions. In seconds.
  private int timeToRetrySec;

  // The most recent output from this task
  private String recentOutput;

  // Provides notifications to workflows when tasks complete
  private static TaskObservable observable = new TaskObservable();
  
  // Generates the actual commands to execute with calls to execute 
  @Inject(optional = true)
  private static CommandFactory commandFactory = new CommandFactoryImpl();

  // Provides concurrency
  private static Executor executor = Executors.newCachedThreadPool();

  // Runs this task
  private TaskRunner taskRunner;
  
  // Used to allow threads to sleep. See Timer and Timer.delay
  private Timer timer;

  // Used to interrupt this task while it sleeps
  private Thread currentThread;

  /**
   * Instantiates a new task.
   *
   * @param name - the name
   * @param commandStatement - the command statement
   * @param delay - the delay between successful executions
   * @param maxRetries - the max retries
   * @param parents - the parents of this task
   * @param timeToRetry - the time to wait after a failed execution
   */
  public TaskImpl(String name, String commandStatement, int delay,
      int maxRetries, List<String> parents, int timeToRetry) {
    children = new ArrayList<String>();
    status = TaskStatus.NOT_STARTED;

    this.name = name;
    this.commandStatement = commandStatement;
    this.delaySec = delay;
    // A null list becomes empty. A given list is kept as is, so later changes by the caller show
    // up here.
    if (parents == null) {
      this.parents = new ArrayList<String>(); 
    } else {
      this.parents = parents;
    }
    this.maxRetries = maxRetries;
    this.timeToRetrySec = timeToRetry;
    taskRunner = new TaskRunner();
  }

  /**
   * Getter for raw command statement.
   * 
   * @return the command statement.
   */
  public String getCommandStatement() {
    return commandStatement;
  }
  
  private synchronized int getMaxRetries() {
    return maxRetries;
  }
  
  private synchronized int getDelay() {
    return delaySec;
  }

  private synchronized void setOutput(String output) {
    recentOutput = output;
  }

  public synchronized TaskStatus getStatus() {
    return status;
  }

  /**
   * The state is stored first so observers notified here see the new status. Only SUCCESS and
   * FAILURE notify workflows.
   */
  public synchronized void setStatus(TaskStatus status) {
    setTaskState(status);
    switch (status) {
    case NOT_STARTED:
      logStatus(status, LoggingConstants.EMPTY);
      break;
    case RUNNING:
      logStatus(status, LoggingConstants.STARTED);
      break;
    case WAITING:
      logStatus(status, LoggingConstants.WAITING);
      break;
    case SUCCESS:
      logStatus(status, LoggingConstants.SUCCESS);
      notifyWorkflows();
      break;
    case FAILURE:
      logStatus(status, LoggingConstants.FAILURE);
      notifyWorkflows();
      break;
    case PAUSED:
      logStatus(status, LoggingConstants.PAUSED);
      break;
    case FAILURE_RETRIABLE:
      logStatus(status, LoggingConstants.RETRYING);
      break;
    case RESUME:
      logStatus(status, LoggingConstants.RESUMED);
      break;
    case STOPPED:
      // Clearing the command makes a later stop() fall back to the timer.
      command = null;
      logStatus(status, LoggingConstants.STOPPED);
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  private void logStatus(TaskStatus status, String message) {
    Rube.addLogEntry(getName(), status, message);
  }

  /**
   * Gets the name of this task.
   *
   * @return the name of this task.
   */
  public String getName() {
    return name;
  }

  /**
   * Adds a child.
   *
   * @param newChildName the new child name
   */
  public void addChild(String newChildName) {
    children.add(newChildName);
  }

  /**
   * Adds a parent.
   *
   * @param newParentName the new parent name
   */
  public void addParent(String newParentName) {
    parents.add(newParentName);
  }

  /**
   * Gets the children.
   * 
   * @return the list of child names
   */
  public List<String> getChildren() {
    return children;
  }

  /**
   * Gets the parents.
   *
   * @return the list of parent names
   */
  public List<String> getParents() {
    return parents;
  }

  public void setChildren(List<String> newChildrenList) {
    children = newChildrenList;
  }

  /**
   * STOPPED and RESUME are stored as NOT_STARTED, so the runner loop, which only runs in
   * NOT_STARTED or FAILURE_RETRIABLE, can start the task again.
   */
  public void setTaskState(TaskStatus status) {
    if ((status == TaskStatus.STOPPED) || (status == TaskStatus.RESUME)) {
      status = TaskStatus.NOT_STARTED;
    }
    this.status = status;
  }

  /**
   * Returns the output from the last execution of this command.
   * 
   * @return the output
   */
  public String getOutput() {
    return recentOutput;
  }

  /**
   * Deletes a parent.
   *
   * @param parentName the parent name
   */
  public void deleteParent(String parentName) {
    parents.remove(parentName);
  }

  /**
   * Deletes a child.
   *
   * @param childName the child name
   */
  public void deleteChild(String childName) {
    children.remove(childName);
  }

  public TaskProperty getTaskProperty() {
    List<String> parents = getParents();
    String parentString = "";
    // Example: parents [a, b] give "a,b", and no parents give "".
    for (int i = 0; i < parents.size(); i++) {
      if (i == 0) {
        parentString = parentString + parents.get(i);
      } else {
        parentString = parentString + "," + parents.get(i);
      }
    }
    return new TaskProperty(name, commandStatement, String
        .valueOf(delaySec), String.valueOf(maxRetries), parentString,
        String.valueOf(timeToRetrySec));
  }

  /* (non-Javadoc)
   * @see org.telvavan.Task#start()
   */
  public synchronized void start() {
    // Returns immediately. The task runs on a cached pool shared by all tasks.
    executor.execute(taskRunner);
  }

  /* (non-Javadoc)
   * @see org.telvavan.Task#stop()
   */
  public synchronized boolean stop() {
    boolean killed = false;
    // A running command is killed. During the post-success delay or the wait before a retry the
    // sleeping thread is interrupted instead. The runner clears both fields without this lock, so
    // each is read once.
    Command runningCommand = command;
    Timer runningTimer = timer;
    if (runningCommand != null) {
      killed = runningCommand.kill();
    } else if (runningTimer != null) {
      runningTimer.interruptTimer(currentThread);
      killed = true;
    }
    return killed;
  }

  public static TaskObservable getObservable() {
    return observable;
  }

  static void setObservable(TaskObservable newObservable) {
    observable = newObservable;
  }

  // Removes every workflow observing task notifications.
  static void reInitializeObservable() {
    // The observable is static, so this unsubscribes every workflow from every task.
    observable.deleteObservers();
  }

  /**
   * Notify observing workflows
   */
  private void notifyWorkflows() {
    observable.fireNotifications(this);
  }

  /**
   * Observable that passes a task to its observers whenever notifications
   * are fired.
   */
  static class TaskObservable extends Observable {
    public synchronized void fireNotifications(Task taskToPass) {
      // Without setChanged, notifyObservers does nothing.
      setChanged();
      notifyObservers(taskToPass);
    }
  }
  
  class TaskRunner implements Runnable {
    private int retries;
    
    public void run() {
      retries = 0;
      // Runs while retries <= maxRetries, so maxRetries 2 allows up to 3 attempts. It also ends as
      // soon as status leaves NOT_STARTED and FAILURE_RETRIABLE, e.g. after SUCCESS or FAILURE.
      while ((retries <= TaskImpl.this.getMaxRetries()) &&
          ((TaskImpl.this.getStatus() == TaskStatus.NOT_STARTED) ||
              (TaskImpl.this.getStatus() == TaskStatus.FAILURE_RETRIABLE))) {
        // Recorded so stop() can interrupt this thread while it sleeps in the timer.
        TaskImpl.this.currentThread = Thread.currentThread();
        TaskImpl.this.command = commandFactory.createCommand(commandStatement);
        TaskImpl.this.setStatus(TaskStatus.RUNNING);
        // Blocks this runner thread until the command finishes or is killed.
        CommandOutput output = TaskImpl.this.command.run(name);
        TaskImpl.this.command = null;
        TaskImpl.this.setOutput(output.getOutput());
  
        switch (output.getStatus()) {
        case SUCCESS:
          handleSuccess();
          break;
        case FAILURE:
          handleFailure();
          break;
        case KILLED:
          // STOPPED is stored as NOT_STARTED, which would keep the loop going. Setting retries to
          // maxRetries plus the increment below ends it.
          retries = TaskImpl.this.maxRetries;
          TaskImpl.this.setStatus(TaskStatus.STOPPED);
          break;
        default:
          handleFailure();
          break;
        }
        retries++;
      }
      // retries is 0 only if the loop never ran, i.e. the task was already SUCCESS when started.
      // Workflows are then notified again without running the command.
      if ((TaskImpl.this.status == TaskStatus.SUCCESS) && (retries == 0)) {
        TaskImpl.this.notifyWorkflows();
      }
      // Clear the current thread.
      TaskImpl.this.currentThread = null;
    }
    
    private void handleSuccess() {
      TaskImpl.this.setStatus(TaskStatus.WAITING);
      TaskImpl.this.timer = Timer.getTimer();
      // Seconds to milliseconds in int arithmetic. Delays above 2,147,483 seconds overflow before
      // widening to long.
      boolean done = TaskImpl.this.timer.delay(TaskImpl.this.getDelay() * 1000);
      TaskImpl.this.timer = null;
      if (done) {
        TaskImpl.this.setStatus(TaskStatus.SUCCESS);
      } else {
        TaskImpl.this.setStatus(TaskStatus.STOPPED);
        // A false delay means stop() interrupted the wait. This ends the loop the same way as
        // KILLED.
        retries = TaskImpl.this.maxRetries;  
      }
    }
    
    private void handleFailure() {
      // retries counts failed attempts so far. With maxRetries 0 the first failure is final.
      if (retries < TaskImpl.this.maxRetries) {
        TaskImpl.this.setStatus(TaskStatus.FAILURE_RETRIABLE);
        // Wait the retry interval until next retry. The timer is kept so stop() can end the wait,
        // which then ends the loop the same way as in handleSuccess.
        TaskImpl.this.timer = Timer.getTimer();
        boolean done = TaskImpl.this.timer.delay(TaskImpl.this.timeToRetrySec * 1000);
        TaskImpl.this.timer = null;
        if (!done) {
          TaskImpl.this.setStatus(TaskStatus.STOPPED);
          retries = TaskImpl.this.maxRetries;
        }
      } else {
        TaskImpl.this.setStatus(TaskStatus.FAILURE);
      }
    }
    
  }

}
