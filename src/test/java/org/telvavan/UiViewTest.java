/*
 * Edits a three-task workflow through UiView and checks both the workflow model and the drawn
 * graph after each change. Before each test, open writes build, test (a child of build with
 * condition ok) and lint, and reopen loads them. The option pane it installs records messages
 * instead of showing them. Several tests save and reopen to check that a change survives the file,
 * not only the view. Vertices are reached by task name through the view's map, and mouse events
 * are placed at a vertex's layout position.
 */
package org.telvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.PluggableRenderer;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.IllegalComponentStateException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telvavan.ui.MainPanel;

/**
 * Editing a workflow in its graph view: tasks, dependencies, the popup menu and zoom.
 */
public class UiViewTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder(new File("target"));

  private File file;

  private WorkflowInterface workflow;

  private UiView view;

  /**
   * What the option pane would show, in order, so refusals can be asserted without a dialog.
   */
  private List<String> messages = new ArrayList<String>();

  @BeforeClass
  public static void setUpClass() {
    Environment.setTesting(true);
    Rube.setPanel(new MainPanel());
  }

  @Before
  public void open() throws IOException {
    file = new File(folder.getRoot(), "flow.xml");
    Files.write(file.toPath(), ("<Workflow>\n<Task name=\"build\">\n<command>true</command>\n</Task>\n"
        + "<Task name=\"test\" parents=\"build\" conditions=\"ok\">\n<command>true</command>\n</Task>\n"
        + "<Task name=\"lint\">\n<command>true</command>\n</Task>\n</Workflow>\n").getBytes("UTF-8"));
    reopen();
  }

  /**
   * Builds a fresh repository and view from the file on disk, so after saveWorkflow it shows what
   * was written.
   */
  private void reopen() {
    XmlWorkflowRepository repository = new XmlWorkflowRepository(file.getPath());
    workflow = repository.getWorkflow();
    view = new UiView(repository);
    view.setOptionPane(new OptionPane() {
      public void showMessage(String message) {
        messages.add(message);
      }

      public String getMessage() {
        return null;
      }
    });
  }

  private Vertex vertex(String name) {
    return view.getMap().get(name);
  }

  /**
   * The label drawn on the edge from parent to child.
   */
  private String label(String parent, String child) {
    // Reads the label through the renderer's edge stringer, the text the graph draws on that edge.
    Edge edge = vertex(parent).findEdge(vertex(child));
    return ((PluggableRenderer) view.getViewer().getRenderer()).getEdgeStringer().getLabel(edge);
  }

  /**
   * A button 1 event with the given modifiers and one click, placed at the vertex's layout
   * position.
   */
  private MouseEvent mouse(int id, int modifiers, Vertex at) {
    Point2D point = view.getViewer().getGraphLayout().getLocation(at);
    return new MouseEvent(view.getViewer(), id, 0, modifiers, (int) point.getX(), (int) point.getY(), 1,
        false, MouseEvent.BUTTON1);
  }

  /**
   * addVertex takes a point, not a task, so the new vertex is found by comparing the vertex sets
   * before and after; the first one left is taken, since one is expected.
   */
  private Vertex createVertex() {
    List<Object> before = new ArrayList<Object>(view.getGraph().getVertices());
    view.addVertex(new Point2D.Double(300, 300));
    List<Object> vertices = new ArrayList<Object>(view.getGraph().getVertices());
    vertices.removeAll(before);
    return (Vertex) vertices.get(0);
  }

  @Test
  public void aCreatedTaskJoinsTheWorkflowAndItsNewEdgeHasNoLabel() {
    // The created vertex is selected so saveNewTask applies to it; 1, 2 and 3 are delay, max
    // retries and time to retry, and the delay reads back as "1" after a save and reopen.
    view.selectVertex(createVertex());
    view.saveNewTask("deploy", "echo deploy", 1, 2, new String[] {"build"}, 3);

    assertEquals(Arrays.asList("build"), workflow.getTask("deploy").getParents());
    assertTrue(workflow.getTask("build").getChildren().contains("deploy"));
    assertEquals("", label("build", "deploy"));
    view.saveWorkflow();
    reopen();
    assertEquals("", label("build", "deploy"));
    assertEquals("1", workflow.getTaskProperties("deploy").getDelay());
  }

  @Test
  public void aRenamedTaskKeepsItsEdgesAndTheirConditions() {
    // Saving test under its own name must keep the ok label on its edge from build.
    view.selectVertex("test");
    view.saveNewTask("test", "echo test", 0, 0, new String[] {"build"}, 0);
    assertEquals("ok", label("build", "test"));
    view.removeSelection();
    view.selectVertex("build");
    // {""} is what the form sends for an empty Parents field, since splitting "" on commas gives
    // one empty string; build becomes compile with no parents.
    view.saveNewTask("compile", "make", 0, 0, new String[] {""}, 0);
    view.removeSelection();
    view.selectVertex("test");
    // test becomes check with compile as parent; the ok condition follows both renames and
    // survives the save.
    view.saveNewTask("check", "echo check", 0, 0, new String[] {"compile"}, 0);

    assertNull(workflow.getTask("test"));
    assertEquals(Arrays.asList("check"), workflow.getTask("compile").getChildren());
    assertEquals("ok", label("compile", "check"));
    view.saveWorkflow();
    reopen();
    assertEquals("ok", label("compile", "check"));
    assertEquals("make", workflow.getTaskProperties("compile").getCommand());

    view.selectVertex("check");
    // Changing check's parent to lint removes the edge from compile and adds one from lint with no
    // label.
    view.saveNewTask("verify", "true", 0, 0, new String[] {"lint"}, 0);
    assertNull(vertex("compile").findEdge(vertex("verify")));
    view.saveWorkflow();
    reopen();
    assertEquals(Arrays.asList("lint"), workflow.getTask("verify").getParents());
    assertEquals("", label("lint", "verify"));
  }

  @Test
  public void saveNewTaskRefusesATakenNameAMissingParentAndACycle() {
    // The three saves are refused in this order: test is taken, nope is not a task, and test as
    // parent of build would close a cycle since test is already build's child. build keeps no
    // parents.
    view.selectVertex("build");
    view.saveNewTask("test", "true", 0, 0, new String[] {""}, 0);
    view.saveNewTask("build", "true", 0, 0, new String[] {"nope"}, 0);
    view.saveNewTask("build", "true", 0, 0, new String[] {"test"}, 0);

    assertEquals(Arrays.asList("Label Name already exist", "Parent Task nope does not exist",
        "Cycle exist between test and build"), messages);
    assertTrue(workflow.getTask("build").getParents().isEmpty());
  }

  @Test
  public void shiftDraggingFromOneTaskToAnotherAddsTheDependencyUnlessItMakesACycle() {
    // The same modifiers EditGraphMousePlugin asks for. Of the three drags only build to lint is
    // added; lint to build and test to build would each close a cycle.
    int drag = InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK;
    String[][] drags = {{"build", "lint"}, {"lint", "build"}, {"test", "build"}};
    for (String[] pair : drags) {
      view.getViewer().getGraphMouse().mousePressed(mouse(MouseEvent.MOUSE_PRESSED, drag, vertex(pair[0])));
      view.getViewer().getGraphMouse().mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, drag, vertex(pair[1])));
    }
    // The new vertex has no task yet, so a drag from it adds nothing; two edges remain, build to
    // test and build to lint.
    Vertex unnamed = createVertex();
    view.getViewer().getGraphMouse().mousePressed(mouse(MouseEvent.MOUSE_PRESSED, drag, unnamed));
    view.getViewer().getGraphMouse().mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, drag, vertex("lint")));

    assertEquals(Arrays.asList("build"), workflow.getTask("lint").getParents());
    assertNotNull(vertex("build").findEdge(vertex("lint")));
    assertTrue(workflow.getTask("build").getParents().isEmpty());
    assertEquals(2, view.getGraph().getEdges().size());
  }

  @Test
  public void deletingADependencyUnlinksBothTasks() {
    // Deleting the one edge clears both sides: test's parents and build's children.
    view.removeEdge(vertex("build").findEdge(vertex("test")));

    assertTrue(workflow.getTask("test").getParents().isEmpty());
    assertTrue(workflow.getTask("build").getChildren().isEmpty());
    assertTrue(view.getGraph().getEdges().isEmpty());
  }

  @Test
  public void deletingATaskRemovesItAndItsEdges() {
    // The vertex goes with its task; test and lint remain and, as build was test's only parent, no
    // edge is left.
    view.deleteVertex(vertex("build"));

    assertNull(workflow.getTask("build"));
    assertTrue(workflow.getTask("test").getParents().isEmpty());
    assertEquals(2, view.getGraph().getVertices().size());
    assertTrue(view.getGraph().getEdges().isEmpty());
  }

  @Test
  public void theMultiTaskPopupEnablesWhatThePickedStatusesAllow() {
    // Picked are a SUCCESS task, a RUNNING one and a vertex with no task yet; the expected menu is
    // the one allowed for this mix.
    workflow.getTask("build").setTaskState(TaskStatus.SUCCESS);
    workflow.getTask("test").setTaskState(TaskStatus.RUNNING);
    view.selectVertex("build");
    view.selectVertex("test");
    view.selectVertex(createVertex());
    EditPopupGraphMousePlugin popup =
        new EditPopupGraphMousePlugin(workflow, new GraphVertexStringer(view.getMap()), view);
    try {
      popup.handlePopup(mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_MASK, vertex("build")));
    } catch (IllegalComponentStateException e) {
      // Only the showing of the menu needs a screen.
    }

    JPopupMenu menu = popup.getMultipleVertexPopup();
    boolean[] enabled = new boolean[6];
    for (int i = 0; i < enabled.length; i++) {
      enabled[i] = menu.getComponent(i).isEnabled();
    }
    // Start, Stop, Pause, Resume, Reset, Delete
    assertTrue(Arrays.equals(new boolean[] {false, true, true, false, false, true}, enabled));
    ((JMenuItem) menu.getComponent(2)).doClick();
    // Pause acts on the picked tasks, so build, though it had succeeded, ends PAUSED.
    assertEquals(TaskStatus.PAUSED, workflow.getTask("build").getStatus());
  }

  @Test
  public void theMouseWheelZooms() {
    VisualizationViewer viewer = view.getViewer();
    double before = viewer.getViewTransformer().getScale() * viewer.getLayoutTransformer().getScale();
    // One wheel step of -1 at (100, 100); the scale may move in the view or the layout
    // transformer, so the product of both is compared, and only a change is asserted, not its
    // direction.
    viewer.getGraphMouse().mouseWheelMoved(new MouseWheelEvent(viewer, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100,
        0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
    assertFalse(before == viewer.getViewTransformer().getScale() * viewer.getLayoutTransformer().getScale());
  }
}
