/*
 * Drives MainPanel as the menus and its own buttons do and checks what it shows. Each test gets a
 * new panel, set on Rube, and finds the buttons, fields, log area and viewer by walking its
 * component tree. Task statuses arrive through addToLog, which queues its work on the Swing event
 * thread, so waitForStatus drains that queue before reading the view. The form fields are static
 * and shared by every panel.
 */
package org.telvavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telvavan.Environment;
import org.telvavan.Rube;
import org.telvavan.TaskStatus;
import org.telvavan.UiView;

/**
 * The main panel as Rube's menus and its own buttons and form use it.
 */
public class MainPanelTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder(new File("target"));

  private MainPanel panel;

  @BeforeClass
  public static void setUpClass() {
    // No panel is set here; start sets a new one before each test.
    Environment.setTesting(true);
  }

  @Before
  public void start() {
    panel = new MainPanel();
    Rube.setPanel(panel);
  }

  /**
   * Task a runs the given command and b, with no condition, is its child; the path returned is
   * what createGraphPanel loads.
   */
  private String write(String aCommand) throws IOException {
    File file = new File(folder.getRoot(), "flow.xml");
    Files.write(file.toPath(), ("<Workflow>\n<Task name=\"a\">\n<command>" + aCommand + "</command>\n</Task>\n"
        + "<Task name=\"b\" parents=\"a\" conditions=\"-\">\n<command>true</command>\n</Task>\n</Workflow>\n")
        .getBytes("UTF-8"));
    return file.getPath();
  }

  /**
   * Depth first in component order, and a match is not searched inside; the tests rely on the text
   * fields coming in the form's order, Name first and Command second.
   */
  private <T extends Component> List<T> find(Container container, Class<T> type, List<T> found) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      } else if (component instanceof Container) {
        find((Container) component, type, found);
      }
    }
    return found;
  }

  private <T extends Component> List<T> find(Class<T> type) {
    return find(panel.getTopPanel(), type, new ArrayList<T>());
  }

  /**
   * Clicks every button with that text, not only the first.
   */
  private void click(String text) {
    for (JButton button : find(JButton.class)) {
      if (button.getText().equals(text)) {
        button.doClick();
      }
    }
  }

  /**
   * Exactly one viewer may be on screen and it must belong to the current view, so a replaced
   * graph has been removed.
   */
  private Graph shownGraph() {
    List<VisualizationViewer> viewers = find(VisualizationViewer.class);
    assertEquals(1, viewers.size());
    assertTrue(SwingUtilities.isDescendingFrom(viewers.get(0), panel.uiView.getGraphPanel()));
    return viewers.get(0).getGraphLayout().getGraph();
  }

  /**
   * The empty invokeAndWait returns only after work queued before it, such as addToLog's status
   * change, has run on the event thread, so the view's status is current when read; polls for up
   * to 8 seconds.
   */
  private void waitForStatus(String name, TaskStatus status) throws Exception {
    long end = System.currentTimeMillis() + 8000;
    do {
      Thread.sleep(20);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
        }
      });
    } while (panel.uiView.getStatus(name) != status && System.currentTimeMillis() < end);
    assertEquals(status, panel.uiView.getStatus(name));
  }

  @Test
  public void itStartsWithAnEmptyNewWorkflow() {
    // The constructor opens "##noname##", so a new panel shows an empty workflow with no file.
    assertTrue(panel.isCurrentFileNew());
    assertEquals(0, shownGraph().numVertices());
  }

  @Test
  public void openShowsTheTasksAndTheirDependency() throws IOException {
    panel.createGraphPanel(write("true"), true);

    assertFalse(panel.isCurrentFileNew());
    assertEquals(2, shownGraph().numVertices());
    assertEquals(1, shownGraph().numEdges());
  }

  @Test
  public void newReplacesTheWorkflowWithAnEmptyOne() throws IOException {
    panel.createGraphPanel(write("true"), true);
    panel.createGraphPanel("##noname##", true);

    assertTrue(panel.isCurrentFileNew());
    assertEquals(0, shownGraph().numVertices());
  }

  @Test
  public void refreshShowsANewViewOfTheSameWorkflow() throws IOException {
    panel.createGraphPanel(write("true"), true);
    UiView before = panel.uiView;
    // With isNew false the file name is not read; the loaded repository gets a new view, still
    // named flow.
    panel.createGraphPanel("##existing##", false);

    assertNotSame(before, panel.uiView);
    assertEquals("flow", panel.uiView.getFilename());
    assertEquals(2, shownGraph().numVertices());
  }

  @Test
  public void aTaskMadeWithTheFormIsSavedUnderTheChosenFile() throws IOException {
    panel.uiView.addVertex(new Point2D.Double(200, 200));
    Vertex created = (Vertex) shownGraph().getVertices().iterator().next();
    find(VisualizationViewer.class).get(0).getPickedState().pick(created, true);
    // Filling the form is what lets Save act, since a cleared form ignores it; delay, retries and
    // time to retry are left blank and count as 0.
    MainPanel.populateTaskProperties(null);
    List<JTextField> fields = find(JTextField.class);
    fields.get(0).setText("a");
    fields.get(1).setText("echo a");
    click("Save");

    // "##noname##" saves nothing and leaves the file new; a real path saves at once, with
    // saved.out beside it.
    panel.replaceFileName("##noname##");
    assertTrue(panel.isCurrentFileNew());
    File file = new File(folder.getRoot(), "saved.xml");
    panel.replaceFileName(file.getPath());
    assertFalse(panel.isCurrentFileNew());
    assertTrue(new File(folder.getRoot(), "saved.out").exists());
    // The file is deleted so that saveUiAndWorkflow must write it again under the new name.
    file.delete();
    panel.saveUiAndWorkflow();

    assertTrue(Files.readAllLines(file.toPath()).contains("<command>echo a</command>"));
    panel.createGraphPanel(file.getPath(), true);
    // Reopening the saved file shows task a not started.
    assertEquals(TaskStatus.NOT_STARTED, panel.uiView.getStatus("a"));
  }

  @Test
  public void aRefusedOpenKeepsTheShownWorkflowRunning() throws Exception {
    panel.createGraphPanel(write("true"), true);
    File bad = new File(folder.getRoot(), "bad.xml");
    Files.write(bad.toPath(), "<Workflow>\n<Job/>\n</Workflow>\n".getBytes("UTF-8"));
    try {
      // bad.xml is refused, so no workflow loads from it; either the error box throws without a
      // display or createGraphPanel returns early, and in both cases the view of flow.xml stays
      // and Start All still runs it.
      panel.createGraphPanel(bad.getPath(), true);
    } catch (HeadlessException e) {
      // The error message box needs a display.
    }
    click("Start All");

    waitForStatus("b", TaskStatus.SUCCESS);
  }

  @Test(timeout = 30000)
  public void onlyTheShownWorkflowWritesTheStatusFile() throws Exception {
    String file = write("true");
    panel.createGraphPanel(file, true);
    // Opened again a second later, so the two views would write at different times.
    Thread.sleep(1000);
    // The same file opened twice gives two views on two repositories, and opening the second stops
    // the first one's logging.
    panel.createGraphPanel(file, true);
    click("Start All");
    waitForStatus("b", TaskStatus.SUCCESS);

    File stat = new File(folder.getRoot(), "flow.stat");
    while (!Files.readAllLines(stat.toPath()).contains("b-SUCCESS")) {
      Thread.sleep(50);
    }
    // After b-SUCCESS shows in flow.stat, the file must not hold b-NOT_STARTED for 2.5 seconds;
    // NOT_STARTED is the status b still has in the first view, whose tasks never ran.
    for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(50)) {
      assertFalse(Files.readAllLines(stat.toPath()).contains("b-NOT_STARTED"));
    }
  }

  @Test
  public void startAllRunsTheWorkflowAndTheLogAndColoursFollow() throws Exception {
    panel.createGraphPanel(write("true"), true);
    click("Start All");

    waitForStatus("b", TaskStatus.SUCCESS);
    String log = find(JTextArea.class).get(0).getText();
    // Each log line is the task name, its status and a message: a RUNNING with Started... and b
    // SUCCESS with Success.
    assertTrue(log, log.contains("a RUNNING Started...\n"));
    assertTrue(log, log.contains("b SUCCESS Success\n"));
  }

  @Test(timeout = 30000)
  public void stopAllStopsARunningTask() throws Exception {
    File started = new File(folder.getRoot(), "started");
    // A second in, so the program already holds the process (see TaskRunTest).
    panel.createGraphPanel(write("sleep 1; touch " + started + "; sleep 20"), true);
    click("Start All");
    while (!started.exists()) {
      Thread.sleep(20);
    }
    click("Stop All");

    // Stop All on a command mid-run leaves a STOPPED in the view, unlike a single Stop in
    // TaskRunTest, which puts the task back to NOT_STARTED.
    waitForStatus("a", TaskStatus.STOPPED);
  }
}
