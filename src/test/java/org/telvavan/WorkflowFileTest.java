/*
 * Writes workflow files into a temporary folder and checks what XmlWorkflowRepository reads from
 * them and writes back. assertFlow pins the content of FLOW, and the round-trip test applies it
 * both to the file and to a copy written through changeRepository and write. refused loads a
 * broken file and returns the error text the repository keeps. The last test opens a second view
 * to check the status file beside the workflow file and the saved vertex positions.
 */
package org.telvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.Vertex;

import java.awt.HeadlessException;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telvavan.ui.MainPanel;

/**
 * Workflow files: loading, writing, validation, and the .stat and .out files beside them.
 */
public class WorkflowFileTest {

  /**
   * The test task covers most of the format: two parents with a condition for only one, numeric
   * attributes, a command with escaped XML characters and leading spaces before its tag. build,
   * lint and docs have no parents.
   */
  static final String FLOW = "<Workflow>\n"
      + "<Task name=\"build\">\n<command>echo building</command>\n</Task>\n"
      + "<Task name=\"lint\">\n<command>true</command>\n</Task>\n"
      + "  <Task name=\"test\" parents=\"build,lint\" delay=\"5\" maxRetries=\"2\" timeToRetry=\"3\""
      + " conditions=\"ok\">\n<command>test 1 &lt; 2 &amp;&amp; echo testing | tr a-z A-Z</command>\n</Task>\n"
      + "<Task name=\"docs\">\n<command>true</command>\n</Task>\n"
      + "</Workflow>\n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder(new File("target"));

  @BeforeClass
  public static void setUpClass() {
    Environment.setTesting(true);
    Rube.setPanel(new MainPanel());
  }

  private File write(String name, String xml) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.write(file.toPath(), xml.getBytes("UTF-8"));
    return file;
  }

  /**
   * The command reads back unescaped, so &lt; and &amp;&amp; become < and &&. docs sets no numbers
   * and gets "0" for each. The condition map is keyed by parent name then child name: "buildtest"
   * holds ok, and "linttest", which FLOW gives no condition, holds "-". The independent tasks are
   * sorted first, so their order is not part of the check.
   */
  private void assertFlow(XmlWorkflowRepository repository) {
    WorkflowInterface workflow = repository.getWorkflow();
    assertEquals(4, workflow.taskCount());
    TaskProperty test = workflow.getTaskProperties("test");
    assertEquals("test 1 < 2 && echo testing | tr a-z A-Z", test.getCommand());
    assertEquals(Arrays.asList("5", "2", "build,lint", "3"),
        Arrays.asList(test.getDelay(), test.getMaxRetries(), test.getParents(), test.getTimeToRetry()));
    TaskProperty docs = workflow.getTaskProperties("docs");
    assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(docs.getDelay(), docs.getMaxRetries(), docs.getTimeToRetry()));
    assertEquals(Arrays.asList("test"), workflow.getTask("build").getChildren());
    assertEquals(Arrays.asList("test"), workflow.getTask("lint").getChildren());
    assertEquals(Arrays.asList("build", "docs", "lint"), workflow.getIndependentTasks().stream().sorted().toList());
    assertEquals("ok", repository.getConditionMap().get("buildtest"));
    assertEquals("-", repository.getConditionMap().get("linttest"));
  }

  @Test
  public void aWrittenWorkflowLoadsAgainWithTasksRelationshipsAndConditions() throws IOException {
    XmlWorkflowRepository repository = new XmlWorkflowRepository(write("flow.xml", FLOW).getPath());
    assertFlow(repository);

    // changeRepository points the repository at copy.xml, so write puts the same workflow there,
    // and a fresh load of the copy must pass the same checks.
    File copy = new File(folder.getRoot(), "copy.xml");
    repository.changeRepository(copy.getPath());
    repository.write(repository.getWorkflow());
    assertFlow(new XmlWorkflowRepository(copy.getPath()));
  }

  private String refused(String task) throws IOException {
    // Each call overwrites bad.xml with the given task inside a Workflow element.
    File file = write("bad.xml", "<Workflow>\n" + task + "</Workflow>\n");
    // The message box needs a display; what it would show stays in the repository.
    XmlWorkflowRepository repository = new XmlWorkflowRepository(file.getPath()) {
      @Override
      protected void fromXml() {
        try {
          super.fromXml();
        } catch (HeadlessException e) {
          // shown to a user in the program
        }
      }
    };
    assertTrue(repository.isError());
    return repository.getErrorStream();
  }

  @Test
  public void anInvalidFileIsRefusedWithItsLineNumberOrItsMissingParent() throws IOException {
    // The task with no command is reported at the third line of the file, its closing Task tag;
    // the delay of 5s at the second, the tag that holds it. A missing parent gives a message with
    // no line.
    String error = refused("<Task name=\"a\">\n</Task>\n");
    assertTrue(error, error.startsWith("XML Document has Error:  Line Number:3 "));
    error = refused("<Task name=\"a\" delay=\"5s\">\n<command>true</command>\n</Task>\n");
    assertTrue(error, error.startsWith("XML Document has Error:  Line Number:2 "));
    assertEquals("Parent x does not exist", refused("<Task name=\"a\" parents=\"x\">\n<command>true</command>\n</Task>\n"));
  }

  @Test
  public void loggedStatusesAndTheSavedLayoutComeBackOnOpen() throws Exception {
    File file = write("flow.xml", FLOW);
    XmlWorkflowRepository repository = new XmlWorkflowRepository(file.getPath());
    UiView view = new UiView(repository);
    // build and test get statuses before saveLayout, and every vertex position is kept to compare
    // after reopening.
    repository.getWorkflow().getTask("build").setTaskState(TaskStatus.SUCCESS);
    repository.getWorkflow().getTask("test").setTaskState(TaskStatus.FAILURE);
    Map<String, Point2D> positions = new HashMap<String, Point2D>();
    for (Map.Entry<String, Vertex> entry : view.getMap().entrySet()) {
      positions.put(entry.getKey(), view.getViewer().getGraphLayout().getLocation(entry.getValue()));
    }
    view.saveLayout();
    // The status file takes the workflow file's base name with .stat and holds lines such as
    // test-FAILURE; the file is polled for up to 5 seconds in case the line lands after saveLayout
    // returns.
    File stat = new File(folder.getRoot(), "flow.stat");
    long end = System.currentTimeMillis() + 5000;
    while (!Files.readAllLines(stat.toPath()).contains("test-FAILURE") && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }

    // A second view on a fresh repository takes the build and test statuses from the file, leaves
    // lint NOT_STARTED and puts each vertex within 0.01 of where it was.
    UiView opened = new UiView(new XmlWorkflowRepository(file.getPath()));
    assertEquals(TaskStatus.SUCCESS, opened.getStatus("build"));
    assertEquals(TaskStatus.FAILURE, opened.getStatus("test"));
    assertEquals(TaskStatus.NOT_STARTED, opened.getStatus("lint"));
    for (Map.Entry<String, Vertex> entry : opened.getMap().entrySet()) {
      Point2D location = opened.getViewer().getGraphLayout().getLocation(entry.getValue());
      assertEquals(positions.get(entry.getKey()).distance(location), 0, 0.01);
    }
  }
}
