/*
 * Runs real commands through workflows written to a temporary flow.xml and checks the task
 * statuses they reach. Each test first calls open, which writes the tasks built by task into the
 * file. It then loads both the workflow and a UiView from one repository, so the view's popup
 * actions and direct calls on the workflow act on the same tasks. Statuses change on task threads,
 * so waitFor polls rather than checking once. Delays and retry waits go through MockTimer, whose
 * waiters are reset before each test and whose time the tests move forward by hand.
 */
package org.telvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telvavan.ui.MainPanel;

/**
 * Running tasks from the popup actions of the view, and the rules the runs follow.
 */
public class TaskRunTest {

  /**
   * The folder is made under target and removed after each test, so every test writes a fresh
   * flow.xml.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder(new File("target"));

  private WorkflowInterface workflow;

  private UiView view;

  @BeforeClass
  public static void setUpClass() {
    // Set once for the class, before the panel and any view are built.
    Environment.setTesting(true);
    Rube.setPanel(new MainPanel());
  }

  @Before
  public void resetTimer() {
    MockTimer.resetWaiters();
  }

  /**
   * Must run before anything else in a test, since workflow and view stay null until it does;
   * every call overwrites the same flow.xml and replaces both.
   */
  private void open(String tasks) throws IOException {
    File file = new File(folder.getRoot(), "flow.xml");
    Files.write(file.toPath(), ("<Workflow>\n" + tasks + "</Workflow>\n").getBytes("UTF-8"));
    XmlWorkflowRepository repository = new XmlWorkflowRepository(file.getPath());
    workflow = repository.getWorkflow();
    view = new UiView(repository);
  }

  /**
   * The attributes are pasted in as given, so they must start with a space: task("b", "
   * delay=\"5\"", "true") gives a task b with delay 5 whose command is true.
   */
  private static String task(String name, String attributes, String command) {
    return "<Task name=\"" + name + "\"" + attributes + ">\n<command>" + command + "</command>\n</Task>\n";
  }

  private Vertex vertex(String name) {
    return view.getMap().get(name);
  }

  /**
   * Polls every 20 ms for up to 8 seconds, then asserts anyway, so a status never reached fails
   * with the task name as the message.
   */
  private void waitFor(String name, TaskStatus status) throws InterruptedException {
    long end = System.currentTimeMillis() + 8000;
    while (workflow.getTask(name).getStatus() != status && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals(name, status, workflow.getTask(name).getStatus());
  }

  @Test
  public void startRunsTheShellLineAndItsOutputIsTheTooltip() throws Exception {
    // The command only gives "One" if it runs through a shell: echo prints one, and tr turns each
    // o into O.
    open(task("a", "", "echo one | tr o O"));
    view.startSelectedVertex(vertex("a"));
    waitFor("a", TaskStatus.SUCCESS);

    Point2D at = view.getViewer().getGraphLayout().getLocation(vertex("a"));
    // The hover sits at the vertex's layout position, so the tooltip asked for is that of vertex
    // a.
    MouseEvent hover = new MouseEvent(view.getViewer(), MouseEvent.MOUSE_MOVED, 0, 0,
        (int) at.getX(), (int) at.getY(), 0, false);
    assertTrue(view.getViewer().getToolTipText(hover).contains("One"));
  }

  @Test
  public void aChildStartsOnlyWhenAllItsParentsSucceeded() throws Exception {
    // c has two parents, each with no condition ("-,-"); after a alone succeeds and 300 ms pass, c
    // must not have started, and starting b is what lets c run.
    open(task("a", "", "true") + task("b", "", "true")
        + task("c", " parents=\"a,b\" conditions=\"-,-\"", "true"));
    workflow.startTask("a");
    waitFor("a", TaskStatus.SUCCESS);
    Thread.sleep(300);
    assertEquals(TaskStatus.NOT_STARTED, workflow.getTask("c").getStatus());

    workflow.startTask("b");
    waitFor("c", TaskStatus.SUCCESS);
  }

  @Test
  public void aFailingCommandIsRetriedMaxRetriesTimesThenFails() throws Exception {
    File attempts = new File(folder.getRoot(), "attempts");
    // Each attempt appends one line before failing, so maxRetries of 2 gives three lines: the
    // first run and two retries.
    open(task("a", " maxRetries=\"2\"", "echo x >> " + attempts + "; false"));
    workflow.startTask("a");
    waitFor("a", TaskStatus.FAILURE);
    assertEquals(3, Files.readAllLines(attempts.toPath()).size());
  }

  @Test(timeout = 30000)
  public void aSuccessWaitsItsDelayBeforeItCounts() throws Exception {
    open(task("a", " delay=\"5\"", "true") + task("b", " parents=\"a\" conditions=\"-\"", "true"));
    workflow.startTask("a");
    // Waits until something waits on the timer, so moving time forward acts on a's delay rather
    // than before it begins.
    MockTimer.waitForAtLeastWaiters(1);
    // 4000 ms are not enough for a delay of 5: a stays WAITING and its child b has not started.
    MockTimer.setTimeForward(4000);
    assertEquals(TaskStatus.WAITING, workflow.getTask("a").getStatus());
    assertEquals(TaskStatus.NOT_STARTED, workflow.getTask("b").getStatus());

    // The further 1000 ms bring the total to 5000, after which a counts as a success and b runs.
    MockTimer.setTimeForward(1000);
    waitFor("b", TaskStatus.SUCCESS);
  }

  @Test(timeout = 30000)
  public void stopKillsTheRunningCommandOrEndsTheDelayAndTheTaskCanStartAgain() throws Exception {
    File started = new File(folder.getRoot(), "started");
    // The marker comes a second in, once the program holds the process; a Stop in the instant
    // the shell starts finds none yet.
    open(task("a", "", "sleep 1; touch " + started + "; sleep 20") + task("b", " delay=\"5\"", "true")
        + task("c", " maxRetries=\"2\" timeToRetry=\"5\"", "false"));
    // Two rounds show that a stopped task can be started again; each must end in under 5 seconds
    // though the command would sleep 20, so Stop has to end the running command.
    for (int run = 0; run < 2; run++) {
      long start = System.currentTimeMillis();
      started.delete();
      view.startSelectedVertex(vertex("a"));
      while (!started.exists()) {
        Thread.sleep(20);
      }
      view.stopSelectedVertex(vertex("a"));
      waitFor("a", TaskStatus.NOT_STARTED);
      assertTrue(System.currentTimeMillis() - start < 5000);
    }

    // b's command succeeds at once and then sits in its delay of 5 as WAITING; Stop ends the wait
    // and puts b back to NOT_STARTED.
    view.startSelectedVertex(vertex("b"));
    waitFor("b", TaskStatus.WAITING);
    view.stopSelectedVertex(vertex("b"));
    waitFor("b", TaskStatus.NOT_STARTED);

    // Stop All during the wait before a retry ends the retries.
    view.startSelectedVertex(vertex("c"));
    MockTimer.waitForAtLeastWaiters(1);
    view.stopAllTasks();
    waitFor("c", TaskStatus.NOT_STARTED);
  }

  @Test
  public void aPausedChildWaitsUntilItIsResumed() throws Exception {
    open(task("a", "", "true") + task("b", " parents=\"a\" conditions=\"-\"", "true"));
    // b is paused before its parent runs; a's success leaves it PAUSED, and only Resume lets it
    // run.
    view.pauseSelectedVertex(vertex("b"));
    workflow.startTask("a");
    waitFor("a", TaskStatus.SUCCESS);
    Thread.sleep(300);
    assertEquals(TaskStatus.PAUSED, workflow.getTask("b").getStatus());

    view.resumeSelectedVertex(vertex("b"));
    waitFor("b", TaskStatus.SUCCESS);
  }

  @Test
  public void resetDependentsPutsTheTaskAndItsDescendantsBackButNotPausedOnes() throws Exception {
    open(task("a", "", "true") + task("b", " parents=\"a\" conditions=\"-\"", "true")
        + task("c", " parents=\"b\" conditions=\"-\"", "true"));
    // c is set PAUSED directly, so it stays out of the run while a and b succeed.
    workflow.getTask("c").setTaskState(TaskStatus.PAUSED);
    workflow.startTask("a");
    waitFor("b", TaskStatus.SUCCESS);

    // Resetting from a puts a and b back to NOT_STARTED and leaves the paused c alone; the view's
    // own status for b follows the model.
    view.resetDependents(vertex("a"));
    assertEquals(TaskStatus.NOT_STARTED, workflow.getTask("a").getStatus());
    assertEquals(TaskStatus.NOT_STARTED, workflow.getTask("b").getStatus());
    assertEquals(TaskStatus.PAUSED, workflow.getTask("c").getStatus());
    assertEquals(TaskStatus.NOT_STARTED, view.getStatus("b"));
  }

  @Test
  public void aJavaClassCommandRunsItsMainWithTheOtherWords() throws Exception {
    // ok gives the class two words and succeeds; short gives none and fails with
    // ArrayIndexOutOfBoundsException in its output; missing names a class that does not exist and
    // fails. None has a parent, so startAllTasks starts all three.
    open(task("ok", "", "org.telvavan.SampleClass a b") + task("short", "", "org.telvavan.SampleClass")
        + task("missing", "", "org.telvavan.NoSuchClass"));
    workflow.startAllTasks();
    waitFor("ok", TaskStatus.SUCCESS);
    waitFor("short", TaskStatus.FAILURE);
    waitFor("missing", TaskStatus.FAILURE);
    assertTrue(workflow.getTask("short").getOutput().contains("ArrayIndexOutOfBoundsException"));
  }
}
