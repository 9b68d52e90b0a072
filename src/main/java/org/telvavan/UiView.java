/*
 * Shows a workflow as an editable JUNG graph and keeps the graph and the workflow in step. Each
 * task is a vertex and each parent link is a directed edge. Vertices are painted by status, and
 * edges are labelled from a condition map keyed by the two task names joined together. The
 * constructor reads the workflow and task statuses from the repository, builds the graph, then
 * wires the renderer, the viewer and the mouse plugins. Editing methods update the graph,
 * vertexMap and the label stringer, and the workflow together. saveWorkflow writes the workflow,
 * the conditions and a ".out" layout file.
 */
package org.telvavan;

import edu.uci.ics.jung.graph.ArchetypeEdge;
import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.EdgeShape;
import edu.uci.ics.jung.graph.decorators.EdgeStringer;
import edu.uci.ics.jung.graph.impl.DirectedSparseEdge;
import edu.uci.ics.jung.graph.impl.DirectedSparseGraph;
import edu.uci.ics.jung.graph.impl.DirectedSparseVertex;
import edu.uci.ics.jung.graph.impl.SparseVertex;
import edu.uci.ics.jung.utils.Pair;
import edu.uci.ics.jung.utils.UserData;
import edu.uci.ics.jung.visualization.AbstractLayout;
import edu.uci.ics.jung.visualization.Coordinates;
import edu.uci.ics.jung.visualization.DefaultSettableVertexLocationFunction;
import edu.uci.ics.jung.visualization.GraphLabelRenderer;
import edu.uci.ics.jung.visualization.GraphMouseListener;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.PersistentLayout;
import edu.uci.ics.jung.visualization.PersistentLayoutImpl;
import edu.uci.ics.jung.visualization.PickSupport;
import edu.uci.ics.jung.visualization.PickedState;
import edu.uci.ics.jung.visualization.PluggableRenderer;
import edu.uci.ics.jung.visualization.ShapePickSupport;
import edu.uci.ics.jung.visualization.StaticLayout;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

import org.telvavan.ui.MainPanel;

public class UiView
    {
        private WorkflowInterface workflow;
        private VisualizationViewer visualizationViewer;
        private CustomizedPaint customizedPaint;
        /**
         * Task name to vertex, filled by createVertices and mapNewVertex and renamed by
         * updateVertexMap. A vertex still labelled CustomizedPaint.NEW_VERTEX has no entry until
         * its task is saved.
         */
        private Map<String, Vertex> vertexMap;
        private DirectedSparseGraph graph;
        private GraphVertexStringer graphVertexStringer;
        /**
         * Positions copied from the layout in setVertexLocations and passed to layout.initialize.
         * addVertex also records new vertices here, and getVertexX/getVertexY read from it.
         */
        private DefaultSettableVertexLocationFunction vertexLocations;
        /**
         * The StaticLayout that persistentLayout wraps; the viewer is built on the wrapper, not on
         * this one.
         */
        private AbstractLayout layout;
        private PersistentLayout persistentLayout;
        private JPanel graphPanel;
        private WorkflowRepository workflowRepository;
        private OptionPane optionPane;
        private GraphLabelRenderer graphLabelRenderer;
        private WorkflowLogger logger;

        /**
         * Key is fromTask + toTask; for an edge from "a" to "b" the key is "ab". The value is the
         * condition text, or "-" for no label. The constructor replaces this empty initial map
         * with the repository's map.
         */
        private Map<String, String> conditionMap = new HashMap<String, String>();

        /**
         * When the repository has no workflow, none of the view is built and getGraphPanel returns
         * null.
         */
        public UiView(WorkflowRepository workflowRepository)
            {
                this.workflowRepository = workflowRepository;
                this.workflow = workflowRepository.getWorkflow();
                this.conditionMap = workflowRepository.getConditionMap();
                if (workflow != null)
                    {
                        this.vertexMap = new HashMap<String, Vertex>();
                        // Statuses are read here but applied only after customizedPaint exists,
                        // because setStatus writes into it.
                        Map<String, TaskStatus> status = workflow.reinitializeTaskStatus(workflowRepository.getFullFilePath());
                        // createGraph must run before GraphVertexStringer is built, since the
                        // stringer is given the vertexMap that createGraph fills.
                        graph = createGraph();
                        graphVertexStringer = new GraphVertexStringer(vertexMap);
                        this.customizedPaint = new CustomizedPaint(graph, graphVertexStringer);
                        for (String taskName : status.keySet())
                            {
                                setStatus(taskName, status.get(taskName));
                            }
                        layout = new StaticLayout(graph);
                        persistentLayout = new CustomPersistentLayout(layout);
                        PluggableRenderer pluggableRenderer = getRenderer();
                        graphLabelRenderer = pluggableRenderer.getGraphLabelRenderer();

                        // Joins the labels of the edge's incident vertices in iteration order and
                        // looks the result up in conditionMap. An empty join or a "-" value gives
                        // no label.
                        EdgeStringer stringer =
                                new EdgeStringer()
                                    {
                                        public String getLabel(ArchetypeEdge e)
                                            {
                                                Iterator<ArchetypeVertex> i = e.getIncidentVertices().iterator();

                                                String concat = "";
                                                while (i.hasNext())
                                                    concat += graphVertexStringer.getLabel(i.next());
                                                if (concat.equals("") || conditionMap.get(concat).equals("-"))
                                                    return "";
                                                return conditionMap.get(concat);

                                            }
                                    };
                        pluggableRenderer.setEdgeStringer(stringer);
                        // The viewer shows persistentLayout, so positions restored from a file
                        // reach the screen.
                        visualizationViewer = new VisualizationViewer(persistentLayout, pluggableRenderer);
                        initViewer();
                        createGraphPanel();
                        // Reads positions from the viewer's layout, so it must follow viewer
                        // creation; the static layout is then initialised at 600 by 600 with them.
                        setVertexLocations();
                        layout.initialize(new Dimension(600, 600), vertexLocations);


                        // The plugins are given this view so that their mouse actions can call
                        // back into the editing methods below.
                        EditGraphMousePlugin editGraphMousePlugin = new EditGraphMousePlugin(this, graphVertexStringer);
                        EditPopupGraphMousePlugin editPopupGraphMousePlugin = new EditPopupGraphMousePlugin(workflow, graphVertexStringer, this);
                        EditModalGraphMouse editModalGraphMouse = new EditModalGraphMouse(editGraphMousePlugin, editPopupGraphMousePlugin);
                        visualizationViewer.setGraphMouse(editModalGraphMouse);
                        // Logging and layout restore are skipped when the filename is
                        // "##noname##"; both work from the repository's full file path.
                        if (!workflowRepository.getFilename().equals("##noname##"))
                            {
                                startLogging();
                                restoreLayout();
                            }
                        optionPane = new OptionPaneImpl();
                        // Tooltips show task output, and they appear after a 1000 ms hover.
                        ToolTipManager.sharedInstance().setInitialDelay(1000);
                    }
            }

        public JPanel getGraphPanel()
            {
                return this.graphPanel;
            }

        /**
         * Colours vertices through customizedPaint, so it must be called after customizedPaint is
         * created. Labels come from the stringer, sizes from label length via VertexShapeSize, and
         * edges are drawn as straight lines.
         */
        private PluggableRenderer getRenderer()
            {
                VertexShapeSize vertexShapeSize = new VertexShapeSize(graphVertexStringer);
                PluggableRenderer pluggableRenderer = new PluggableRenderer();
                pluggableRenderer.setVertexPaintFunction(customizedPaint);
                pluggableRenderer.setVertexStringer(graphVertexStringer);
                pluggableRenderer.setVertexShapeFunction(vertexShapeSize);
                pluggableRenderer.setEdgeShapeFunction(new EdgeShape.Line());
                pluggableRenderer.setVertexLabelCentering(true);

                return pluggableRenderer;
            }


        /**
         * Each call replaces the logger field with a new one for the current full file path and
         * starts it. changeFileNameAndSave calls it so that logging follows a renamed file.
         */
        public void startLogging()
            {
                logger = new WorkflowLogger(workflowRepository.getFullFilePath(), workflow);
                logger.startLogger();
            }

        /**
         * Called when another view takes this one's place, so only the shown workflow writes its
         * statuses.
         */
        public void stopLogging()
            {
                // logger stays null when startLogging never ran, as for a workflow with filename
                // "##noname##".
                if (logger != null)
                    logger.stopLogger();
            }

        public String getFilename()
            {
                return workflowRepository.getFilename();
            }

        public String getFullFilePath()
            {
                return workflowRepository.getFullFilePath();
            }

        /**
         * The repository is renamed first, so saveWorkflow writes the workflow, the conditions and
         * the layout under the new path before logging restarts there.
         */
        public void changeFileNameAndSave(String newFileName)
            {
                workflowRepository.changeRepository(newFileName);
                this.saveWorkflow();
                startLogging();

            }

        /**
         * The layout file is the full path plus ".out"; for "/w/flow" it is "/w/flow.out". An
         * IOException is printed and not rethrown, so callers are not told of a failed save.
         */
        public void saveLayout()
            {
                String filename = this.workflowRepository.getFullFilePath() + ".out";
                try
                    {
                        File file = new File(filename);
                        if (!file.exists())
                            file.createNewFile();
                        persistentLayout.persist(filename);
                    }
                catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }

        /**
         * When no ".out" file exists nothing changes. Otherwise restored positions replace the
         * current ones and the view repaints. Errors are printed only.
         */
        public void restoreLayout()
            {
                try
                    {
                        File file = new File(this.workflowRepository.getFullFilePath() + ".out");

                        if (file.exists())
                            {
                                persistentLayout.restore(this.workflowRepository.getFullFilePath() + ".out");
                                repaint();
                            }
                    }
                catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                catch (ClassNotFoundException e)
                    {
                        e.printStackTrace();
                    }
            }

        private void initViewer()
            {
                visualizationViewer.setSize(50, 900);
                visualizationViewer.setPreferredSize(new Dimension(50, 1200));
                visualizationViewer.setMaximumSize(new Dimension(5000, 15000));   //the max size
                // Shape-based picking is what the tooltip listener uses to find the vertex under
                // the mouse.
                visualizationViewer.setPickSupport(new ShapePickSupport());
                visualizationViewer.setBackground(Color.WHITE);
                visualizationViewer.addGraphMouseListener(new WorkflowGraphMouseListener());
                visualizationViewer.setToolTipListener(createGraphToolTip());
            }

        private void createGraphPanel()
            {
                graphPanel = new JPanel();
                graphPanel.setLayout(new BorderLayout());
                graphPanel.setPreferredSize(new Dimension(50, 900));
                graphPanel.setMaximumSize(new Dimension(50, 12000));
                // In the NORTH slot of a BorderLayout the viewer keeps its preferred height rather
                // than filling the panel.
                graphPanel.add(visualizationViewer, BorderLayout.NORTH);
            }

        /**
         * Copies each vertex's current position from the viewer's layout into a fresh location
         * function.
         */
        private void setVertexLocations()
            {
                vertexLocations = new DefaultSettableVertexLocationFunction();
                Set vertices = graph.getVertices();
                for (Object value : vertices)
                    {
                        Vertex v = (Vertex) value;
                        vertexLocations.setLocation(v, visualizationViewer.getGraphLayout().getLocation(v));
                    }
            }

        /**
         * Returns the last vertex in the picked set's iteration order, or null when nothing is
         * picked. With several vertices picked, which one is returned depends on set order.
         */
        private Vertex getSelectedVertex()
            {
                PickedState pickedState = visualizationViewer.getPickedState();
                Set picked = pickedState.getPickedVertices();
                Iterator i = picked.iterator();
                Vertex toReturn = null;

                while (i.hasNext())
                    {
                        toReturn = (Vertex) i.next();
                    }
                return toReturn;
            }

        /**
         * pick with true adds to the current selection without clearing vertices already picked.
         */
        void selectVertex(String taskName)
            {
                PickedState p = visualizationViewer.getPickedState();
                p.pick(vertexMap.get(taskName), true);
            }

        void selectVertex(Vertex newVertex)
            {
                PickedState p = visualizationViewer.getPickedState();
                p.pick(newVertex, true);
            }

        void removeSelection()
            {
                PickedState p = visualizationViewer.getPickedState();
                p.clearPickedVertices();
            }

        Map<String, Vertex> getMap()
            {
                return vertexMap;
            }

        void setOptionPane(OptionPane pane)
            {
                optionPane = pane;
            }

        /**
         * Reads vertexLocations, not the live layout, so it gives the position recorded at
         * initialisation or by addVertex.
         */
        double getVertexX(Vertex v)
            {
                return vertexLocations.getLocation(v).getX();
            }

        double getVertexY(Vertex v)
            {
                return vertexLocations.getLocation(v).getY();
            }

        /**
         * Only saveLayout and restoreLayout use the new value; the viewer keeps the layout it was
         * built with.
         */
        void setLayout(PersistentLayout layout)
            {
                this.persistentLayout = layout;
            }

        VisualizationViewer getViewer()
            {
                return visualizationViewer;
            }

        /**
         * Replaces the field only; the graph, vertexMap and statuses are not rebuilt from the new
         * workflow.
         */
        void setWorkflow(WorkflowInterface workflow)
            {
                this.workflow = workflow;
            }

        private int numberOfSelectedVertex()
            {
                PickedState pickedState = visualizationViewer.getPickedState();
                Set picked = pickedState.getPickedVertices();
                return picked.size();
            }

        /**
         * Public entry for status changes, which recolours the vertex and repaints.
         */
        public void changeStatus(String taskName, TaskStatus status)
            {
                setStatus(taskName, status);
                repaint();
            }

        /**
         * Adds a vertex with no task behind it; its task is created later by saveNewTask. A null
         * position becomes a random screen point. With getNextDouble returning 0.5 on a 600 by 600
         * layout, that point is (300, 300). The point is then mapped back to graph coordinates.
         */
        public void addVertex(Point2D position)
            {
                SparseVertex vertex = new SparseVertex();
                RandomGenerator random = new RandomGenerator();

                if (position == null)
                    {
                        position = new Coordinates(
                                random.getNextDouble() * layout.getCurrentSize().getHeight(),
                                random.getNextDouble() * layout.getCurrentSize().getWidth());
                    }

                vertexLocations.setLocation(vertex, visualizationViewer.inverseTransform(position));
                // Every existing vertex is locked before the new vertex is added, so only the new
                // one is free while the model restarts; all are unlocked afterwards.
                for (Object v : graph.getVertices())
                    {
                        layout.lockVertex((Vertex)v);
                    }

                graph.addVertex(vertex);
                visualizationViewer.getModel().restart();
                for (Object v : graph.getVertices())
                    {
                        layout.unlockVertex((Vertex)v);
                    }
                repaint();
            }

        /**
         * A vertex still labelled CustomizedPaint.NEW_VERTEX has no task behind it. It is only
         * taken out of the graph, and only if it is still there.
         */
        public void deleteVertex(Vertex deleteVertex)
            {
                // The label is read first because it keys the status, vertexMap and the workflow
                // task, all of which are removed before the vertex itself.
                String label = graphVertexStringer.getLabel(deleteVertex);

                if (label.equals(CustomizedPaint.NEW_VERTEX))
                    {
                        if (graph.getVertices().contains(deleteVertex))
                                graph.removeVertex(deleteVertex);
                    }
                else
                    {
                        removeTaskStatus(label);
                        vertexMap.remove(label);
                        workflow.deleteTask(label);
                        graph.removeVertex(deleteVertex);
                    }
                repaint();

            }

        /**
         * The condition map is handed to the repository before write, so it is saved with the
         * workflow; the layout is saved next.
         */
        public void saveWorkflow()
            {
                workflowRepository.setConditionMap(conditionMap);
                workflowRepository.write(workflow);
                saveLayout();
            }

        /**
         * Returns true only when workflow.checkPathExist(fromTask, toTask) is false, both names
         * map to vertices, and no edge from the first to the second exists yet. On success the
         * edge is added to both the graph and the workflow, and the property panel shows toTask.
         */
        boolean addEdge(String fromTask, String toTask)
            {
                if (!workflow.checkPathExist(fromTask, toTask))
                    {
                        Vertex from = vertexMap.get(fromTask);
                        Vertex to = vertexMap.get(toTask);
                        if (from != null && to != null)
                            {
                                Edge newEdge = new DirectedSparseEdge(from, to);
                                if (from.findEdge(to) == null)
                                    {
                                        // Only a new edge is registered with "-", meaning no
                                        // condition label; an existing edge keeps its own.
                                        conditionMap.put(fromTask + toTask, "-");
                                        graph.addEdge(newEdge);
                                        workflow.addRelationship(fromTask, toTask);
                                        repaint();
                                        MainPanel.populateTaskProperties(workflow.getTaskProperties(toTask));
                                        return true;
                                    }
                            }
                    }
                return false;
            }

        /**
         * Removes the edge from the graph only; the workflow relationship and the conditionMap
         * entry stay. saveNewTask relies on this, since workflow.updateTask sets the new parents
         * afterwards.
         */
        void removeEdge(String fromTask, String toTask)
            {
                Vertex v = vertexMap.get(fromTask);
                Vertex toUpdate = vertexMap.get(toTask);
                Edge edge = v.findEdge(toUpdate);
                graph.removeEdge(edge);
            }

        /**
         * For a directed edge the first endpoint is the parent and the second the child. The
         * workflow relationship goes first, then the graph edge; the condition entry is kept.
         */
        void removeEdge(Edge edge)
            {
                Pair vertexEnds = edge.getEndpoints();
                Vertex parent = (Vertex) vertexEnds.getFirst();
                Vertex child = (Vertex) vertexEnds.getSecond();
                workflow.removeRelationship(graphVertexStringer.getLabel(parent), graphVertexStringer.getLabel(child));
                graph.removeEdge(edge);

                visualizationViewer.repaint();
            }

        /**
         * The task is started on a SwingWorker background thread, so a long start does not block
         * the Swing event thread. Nothing here waits for the result or repaints.
         */
        void startSelectedVertex(final Vertex toStart)
            {
                SwingWorker<Void, Void> worker =
                        new SwingWorker<Void, Void>()
                            {
                                @Override
                                public Void doInBackground() throws IOException
                                    {
                                        workflow.getTask(graphVertexStringer.getLabel(toStart)).start();
                                        return null;
                                    }
                            };
                worker.execute();
            }

        /**
         * Acts only on RUNNING or WAITING tasks. The vertex goes back to NOT_STARTED only when
         * stop() returns true, but the view repaints either way.
         */
        void stopSelectedVertex(Vertex toStop)
            {
                Task task = workflow.getTask(graphVertexStringer.getLabel(toStop));
                if (task.getStatus() == TaskStatus.RUNNING || task.getStatus() == TaskStatus.WAITING)
                    {
                        boolean isStopped = task.stop();
                        if (isStopped)
                            setStatus(graphVertexStringer.getLabel(toStop), TaskStatus.NOT_STARTED);
                        repaint();
                    }
            }

        public void startAllTasks()
            {
                workflow.startAllTasks();
            }

        public void stopAllTasks()
            {
                workflow.stopAllTasks();
            }

        /**
         * Pauses only a task that is not waiting, running or already paused, and logs its previous
         * status first. The status is set on the task directly, so the vertex colour is not
         * updated here.
         */
        void pauseSelectedVertex(Vertex toPause)
            {
                Task task = workflow.getTask(graphVertexStringer.getLabel(toPause));
                if (task.getStatus() != TaskStatus.WAITING && task.getStatus() != TaskStatus.RUNNING
                        && task.getStatus() != TaskStatus.PAUSED)
                    {
                        Rube.addLogEntry(graphVertexStringer.getLabel(toPause), task.getStatus(), "Paused by user");
                        task.setStatus(TaskStatus.PAUSED);
                    }
            }

        void resumeSelectedVertex(Vertex toResume)
            {
                workflow.changeTaskState(TaskStatus.RESUME, graphVertexStringer.getLabel(toResume));
            }

        /**
         * Each task name the workflow reports as reset is recoloured NOT_STARTED. No repaint is
         * done here.
         */
        void resetDependents(Vertex toResetVertex)
            {
                String selectedTask = graphVertexStringer.getLabel(toResetVertex);
                List<String> toReset = workflow.resetSubtree(selectedTask);
                for (String aToReset : toReset)
                    {
                        setStatus(aToReset, TaskStatus.NOT_STARTED);
                    }
            }

        /**
         * createVertices must run first, because createEdges finds both ends of each edge through
         * vertexMap.
         */
        private DirectedSparseGraph createGraph()
            {
                graph = new DirectedSparseGraph();
                createVertices();
                createEdges();
                return graph;
            }

        DirectedSparseGraph getGraph()
            {
                return graph;
            }

        private void createVertices()
            {
                List<String> taskNames = workflow.getTaskNames();
                for (String taskName : taskNames)
                    {
                        // addVertex returns the vertex it added, which is stored under the task
                        // name.
                        vertexMap.put(taskName, graph.addVertex(new DirectedSparseVertex()));
                    }
            }

        /**
         * Adds one edge from each parent to its child for every task. It adds no conditionMap
         * entries; those come from the repository.
         */
        private void createEdges()
            {
                Set<String> keys = vertexMap.keySet();
                for (String toTask : keys)
                    {
                        List<String> parents = workflow.getTask(toTask).getParents();
                        for (String parent : parents)
                            {
                                graph.addEdge(new DirectedSparseEdge(vertexMap.get(parent), vertexMap.get(toTask)));
                            }
                    }
            }

        /**
         * Builds the edge but does not add it; the caller adds it to the graph.
         */
        Edge createEdge(String fromTask, String toTask)
            {
                Vertex from = vertexMap.get(fromTask);
                Vertex to = vertexMap.get(toTask);
                return new DirectedSparseEdge(from, to);
            }


        /**
         * Saves the form for the selected vertex. If its label is CustomizedPaint.NEW_VERTEX, a
         * new task is created; otherwise the existing task is updated and may be renamed to label.
         * The label is accepted when it is unchanged or no vertex uses it yet.
         */
        public void saveNewTask(String label, String command, int delay, int retries, String[] newParents, int timeToRetry)
            {
                // The form belongs to the selected vertex, and with several picked that is the
                // last one in the picked set.
                Vertex selectedVertex = getSelectedVertex();
                String taskName = graphVertexStringer.getLabel(selectedVertex);


                // For example, renaming "a" to "b" while a vertex named "b" exists shows "Label
                // Name already exist".
                if (taskName.equals(label) || vertexMap.get(label) == null)
                    {
                        boolean save = true;
                        // The first failing parent ends the check with a single message. An empty
                        // name passes the existence test. The cycle test is skipped for a new
                        // vertex, because it has no task yet.
                        for (String parent : newParents)
                            {
                                if (workflow.getTask(parent) == null && !parent.equals(""))
                                    {
                                        optionPane.showMessage("Parent Task " + parent + " does not exist");
                                        save = false;
                                        break;
                                    }
                                else if (!taskName.equals(CustomizedPaint.NEW_VERTEX) && workflow.checkPathExist(parent, taskName))
                                    {
                                        optionPane.showMessage("Cycle exist between " + parent + " and " + taskName);
                                        save = false;
                                        break;
                                    }
                            }
                        if (save)
                            {
                                List<String> parents = new ArrayList<String>();
                                // The parent list stays empty when the first entry is "", so {""}
                                // gives no parents.
                                if (!newParents[0].equals(""))
                                    parents = new ArrayList<String>(Arrays.asList(newParents));
                                if (taskName.equals(CustomizedPaint.NEW_VERTEX))
                                    {
                                        // The workflow task comes first, then mapNewVertex binds
                                        // the selected vertex to label. The edges after that use
                                        // label to look up both ends.
                                        workflow.addTask(label, command, delay, retries, parents, timeToRetry);
                                        mapNewVertex(label);
                                        for (String dependency : parents)
                                            {
                                                conditionMap.put(dependency + label, "-");
                                                graph.addEdge(createEdge(dependency, label));
                                            }
                                        setStatus(label, TaskStatus.NOT_STARTED);
                                        repaint();
                                    }
                                else
                                    {
                                        // The edges change first, while vertexMap still has
                                        // the old name; the graph-side mapping is renamed after
                                        // them. workflow.updateTask runs last, so until then the
                                        // workflow still knows the task by its old name.
                                        List<String> oldParents = workflow.getTask(taskName).getParents();
                                        // Old parents missing from the new list lose their graph
                                        // edge; the workflow drops them in updateTask.
                                        for (String oldParent : oldParents)
                                            {
                                                if (!parents.contains(oldParent))
                                                    {
                                                        this.removeEdge(oldParent, taskName);
                                                    }
                                            }
                                        // addEdge does nothing for parents already linked, so only
                                        // new parents gain an edge and a "-" condition.
                                        for (String dependency : parents)
                                            {

                                                addEdge(dependency, taskName);
                                            }
                                        updateVertexMap(taskName, label);
                                        // The edges keep their conditions under the new name.
                                        for (String oldParent : workflow.getTask(taskName).getParents())
                                            conditionMap.put(oldParent + label, conditionMap.remove(oldParent + taskName));
                                        // Child edges move too: renaming "b" to "c" with child "d"
                                        // moves the value under "bd" to "cd". When label equals
                                        // taskName, each value is removed and put back under the
                                        // same key.
                                        for (String child : workflow.getTask(taskName).getChildren())
                                            conditionMap.put(label + child, conditionMap.remove(taskName + child));



                                        // updateTask gets both names, so the workflow renames the
                                        // task and sets its new parents in one call.
                                        workflow.updateTask(taskName, label, command, delay, retries, parents, timeToRetry);
                                        repaint();
                                    }
                                // This runs after addTask or updateTask, so the task can be found
                                // by its new label.
                                MainPanel.populateTaskProperties(workflow.getTaskProperties(label));
                            }

                    }
                else
                    optionPane.showMessage("Label Name already exist");
            }

        private void repaint()
            {
                visualizationViewer.repaint();
            }

        /**
         * Stores the status that drives the vertex colour. It does not repaint, so callers repaint
         * when needed.
         */
        private void setStatus(String taskName, TaskStatus status)
            {
                System.out.println("here!!!");
                System.out.println(status.name());
                customizedPaint.setStatus(taskName, status);
            }

        public TaskStatus getStatus(String name)
            {
                return customizedPaint.getStatus(name);
            }

        private void removeTaskStatus(String taskName)
            {
                customizedPaint.remove(taskName);
            }

        /**
         * Uses the last picked vertex, as getSelectedVertex does. After this, both vertexMap and
         * the stringer know that vertex by vertexName.
         */
        private void mapNewVertex(String vertexName)
            {
                PickedState pickedState = visualizationViewer.getPickedState();
                Set picked = pickedState.getPickedVertices();
                Iterator i = picked.iterator();
                Vertex toAdd = null;
                while (i.hasNext())
                    {
                        toAdd = (Vertex) i.next();
                    }
                vertexMap.put(vertexName, toAdd);
                graphVertexStringer.mapNewTaskLabel(toAdd, vertexName);
            }

        /**
         * Moves the same vertex object to the new name in vertexMap, the stringer and the status
         * map, so its edges stay attached.
         */
        private void updateVertexMap(String oldName, String newName)
            {
                Vertex v = vertexMap.remove(oldName);
                graphVertexStringer.changeTaskLabelMap(v, newName);
                vertexMap.put(newName, v);
                customizedPaint.remapStatus(oldName, newName);
            }


        /**
         * The mouse point is mapped back to graph coordinates before picking. The tooltip is the
         * task's output, and it is null over empty space or over a vertex still labelled
         * NEW_VERTEX.
         */
        private VisualizationViewer.ToolTipListener createGraphToolTip()
            {
                return new VisualizationViewer.ToolTipListener()
                {
                    public String getToolTipText(MouseEvent e)
                        {
                            String tip = null;
                            VisualizationViewer vv = (VisualizationViewer) e.getSource();
                            Point2D p = vv.inverseViewTransform(e.getPoint());
                            PickSupport pickSupport = vv.getPickSupport();
                            if (pickSupport != null)
                                {
                                    final Vertex tooltipVertex = pickSupport.getVertex(p.getX(), p.getY());
                                    if (tooltipVertex != null)
                                        {
                                            if (!graphVertexStringer.getLabel(tooltipVertex).equals(CustomizedPaint.NEW_VERTEX))
                                                {
                                                    tip = workflow.getTask(graphVertexStringer.getLabel(tooltipVertex)).getOutput();
                                                }
                                        }
                                }
                            return tip;
                        }
                };
            }


        /**
         * Only button-1 events are handled by default, and only a release does anything.
         */
        private class WorkflowGraphMouseListener extends AbstractGraphMousePlugin implements GraphMouseListener
            {
                public WorkflowGraphMouseListener()
                    {
                        this(MouseEvent.BUTTON1_MASK);
                    }

                public WorkflowGraphMouseListener(int modifier)
                    {
                        super(modifier);

                    }

                public void graphClicked(Vertex v, MouseEvent me)
                    {

                    }

                public void graphPressed(Vertex v, MouseEvent me)
                    {

                    }

                /**
                 * With more than one vertex picked the property list is cleared; otherwise it
                 * shows the released vertex's task.
                 */
                public void graphReleased(Vertex v, MouseEvent me)
                    {
                        if (numberOfSelectedVertex()>1)
                            {
                                MainPanel.removePropertyList();
                            }

                        else
                            {
                                MainPanel.populateTaskProperties(workflow.getTaskProperties(graphVertexStringer.getLabel(v)));
                            }

                    }

            }


        /**
         * Positions are saved by task label rather than by vertex, because each load builds new
         * vertex objects. The map field is kept between persist and restore calls.
         */
        class CustomPersistentLayout extends PersistentLayoutImpl
            {
                Map<String, Point> map = new HashMap<String, Point>();

                public CustomPersistentLayout(Layout layout)
                    {
                        super(layout);
                    }

                /**
                 * Entries from earlier persist or restore calls stay in the map, so labels no
                 * longer in the graph are written again. The whole map is written as one
                 * serialized object.
                 */
                @Override
                public void persist(String fileName) throws IOException
                    {
                        Set vertices = getGraph().getVertices();
                        for (Object element : vertices)
                            {
                                Vertex v = (Vertex) element;
                                Point p = new Point(getX(v), getY(v));
                                map.put(graphVertexStringer.getLabel(v), p);
                            }

                        // write out the map
                        ObjectOutputStream oos =
                                new ObjectOutputStream(new FileOutputStream(fileName));
                        oos.writeObject(map);
                        oos.close();

                    }

                /**
                 * The stream accepts only the classes allowed by isLayoutClass and throws
                 * InvalidClassException for any other. After reading, every vertex is placed from
                 * the map and the inherited locked flag is set.
                 */
                @Override
                public void restore(String fileName) throws IOException, ClassNotFoundException
                    {
                        ObjectInputStream ois =
                                new ObjectInputStream(new FileInputStream(fileName))
                                    {
                                        @Override
                                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                                            {
                                                if (!isLayoutClass(desc.getName()))
                                                    throw new InvalidClassException(desc.getName(), "Unexpected class in layout file");
                                                return super.resolveClass(desc);
                                            }
                                    };
                        try
                            {
                                map = (Map<String, Point>) ois.readObject();
                            }
                        finally
                            {
                                ois.close();
                            }
                        initializeLocations();
                        locked = true;
                    }

                /**
                 * Accepts HashMap, String, Point and every class in Point's superclass chain,
                 * which ends at java.lang.Object.
                 */
                private boolean isLayoutClass(String name)
                    {
                        if (name.equals(HashMap.class.getName()) || name.equals(String.class.getName()))
                            return true;
                        for (Class<?> c = Point.class; c != null; c = c.getSuperclass())
                            {
                                if (c.getName().equals(name))
                                    return true;
                            }
                        return false;
                    }

                /**
                 * Each vertex gets a Coordinates user datum under the base key, created when
                 * missing. Vertices in dontmove keep their current position.
                 */
                protected void initializeLocations()
                    {

                        for (Object element : getGraph().getVertices())
                            {
                                Vertex v = (Vertex) element;
                                Coordinates coord = (Coordinates) v.getUserDatum(getBaseKey());

                                if (coord == null)
                                    {
                                        coord = new Coordinates();
                                        v.addUserDatum(getBaseKey(), coord, UserData.REMOVE);
                                    }

                                if (dontmove.contains(v))
                                    continue;

                                initializeLocation(v, coord, getCurrentSize());
                            }
                    }

                /**
                 * Uses the saved point for the vertex's label. Without one it picks a random point
                 * inside size, so with 600 by 600 both x and y fall in [0, 600).
                 */
                protected void initializeLocation(Vertex v, Coordinates coord, Dimension size)
                    {
                        Point point = map.get(graphVertexStringer.getLabel(v));
                        double x;
                        double y;
                        if (point == null)
                            {
                                x = Math.random() * size.getWidth();
                                y = Math.random() * size.getHeight();
                            }
                        else
                            {
                                x = point.x;
                                y = point.y;
                            }
                        coord.setX(x);
                        coord.setY(y);
                    }
            }

    }
