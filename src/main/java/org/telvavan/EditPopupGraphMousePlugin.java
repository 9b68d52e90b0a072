/*
 * Builds the right-click menus of the workflow graph view and sends each chosen item to UiView.
 * handlePopup checks what lies under the cursor: a vertex brings up the single- or multi-task
 * menu, with items enabled by task statuses read through WorkflowInterface; an edge brings up a
 * delete-dependency menu; empty space brings up a create-task menu. The two task menus are built
 * once and reused, so their item order must match the START to RESET constants. The actions read
 * the picked-vertex set that handlePopup captures.
 */
package org.telvavan;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.PickSupport;
import edu.uci.ics.jung.visualization.PickedState;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractPopupGraphMousePlugin;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import org.telvavan.ui.MainPanel;

@SuppressWarnings("unchecked")
class EditPopupGraphMousePlugin extends AbstractPopupGraphMousePlugin {
    /**
     * Used only to look up a Task by vertex label when deciding which menu items to enable.
     */
    WorkflowInterface workflow;
    GraphVertexStringer graphVertexStringer;
    /**
     * Taken from the source of each popup event in handlePopup; showPopup shows every menu on this
     * component.
     */
    VisualizationViewer visualizationViewer;
    UiView uiView;
    /**
     * Null until the first handlePopup; after that it is the viewer's picked-vertex set, which the
     * task actions loop over.
     */
    private Set clickedVertices;

    /**
     * Each menu is built once in the constructor and reused on every right-click; enablePopup
     * resets its items before statuses disable some of them.
     */
    JPopupMenu singleVertexPopup;
    JPopupMenu multipleVertexPopup;

    /**
     * Indexes into the task menus' components, matching the order in which both create methods add
     * items. Delete sits at index 5, has no constant, and is never disabled.
     */
    private static final int START = 0;
    private static final int STOP = 1;
    private static final int PAUSE = 2;
    private static final int RESUME = 3;
    private static final int RESET = 4;


    public EditPopupGraphMousePlugin(WorkflowInterface workflow, GraphVertexStringer graphVertexStringer, UiView uiView) {
        this.workflow = workflow;
        this.graphVertexStringer = graphVertexStringer;
        this.uiView = uiView;

        clickedVertices = null;

        createSingleVertexPopup();
        createMultipleTaskSelectionPopup();
    }

    /**
     * Each task action applies to every vertex in clickedVertices, not only the vertex under the
     * cursor. A vertex with no task yet ("???") is skipped by all of them but Delete.
     */
    private class StartAction extends AbstractAction
    {
        public StartAction(String name) {
            super(name);
        }

        /**
         * Calls uiView.startSelectedVertex once per picked vertex, in the set's iteration order;
         * the other task actions use the same loop with their own UiView call.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            for (Object aPicked : clickedVertices) {
                Vertex vertex = (Vertex) aPicked;
                if (graphVertexStringer.getLabel(vertex).equals(CustomizedPaint.NEW_VERTEX)) {
                    continue;
                }

                uiView.startSelectedVertex(vertex);
            }
        }
    }

    private class StopAction extends AbstractAction
    {
        public StopAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            for (Object aPicked : clickedVertices) {
                Vertex vertex = (Vertex) aPicked;
                if (graphVertexStringer.getLabel(vertex).equals(CustomizedPaint.NEW_VERTEX)) {
                    continue;
                }

                uiView.stopSelectedVertex(vertex);
            }
        }
    }

    private class PauseAction extends AbstractAction
    {
        public PauseAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            for (Object aPicked : clickedVertices) {
                Vertex vertex = (Vertex) aPicked;
                if (graphVertexStringer.getLabel(vertex).equals(CustomizedPaint.NEW_VERTEX)) {
                    continue;
                }

                uiView.pauseSelectedVertex(vertex);
            }
        }
    }

    private class ResumeAction extends AbstractAction
    {
        public ResumeAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            for (Object aPicked : clickedVertices) {
                Vertex vertex = (Vertex) aPicked;
                if (graphVertexStringer.getLabel(vertex).equals(CustomizedPaint.NEW_VERTEX)) {
                    continue;
                }

                uiView.resumeSelectedVertex(vertex);
            }
        }
    }

    private class DeleteAction extends AbstractAction
    {
        public DeleteAction(String name) {
            super(name);
        }

        /**
         * Deletes each vertex through uiView and clears the property list once per vertex, so a
         * selection of three clears it three times.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            for (Object aPicked : clickedVertices) {
                Vertex vertex = (Vertex) aPicked;

                uiView.deleteVertex(vertex);
                MainPanel.removePropertyList();
            }
        }
    }


    private class ResetAction extends AbstractAction
    {
        public ResetAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            for (Object aPicked : clickedVertices) {
                Vertex vertex = (Vertex) aPicked;
                if (graphVertexStringer.getLabel(vertex).equals(CustomizedPaint.NEW_VERTEX)) {
                    continue;
                }

                uiView.resetDependents(vertex);
            }
        }
    }

    private class DeleteDependencyAction extends AbstractAction
    {
        private Edge edge;
        private PickedState selectedState;

        public DeleteDependencyAction(String name, Edge edge, PickedState selectedState) {
            super(name);
            this.edge = edge;
            this.selectedState = selectedState;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Unpicks the edge before uiView removes it, so the picked state does not keep an edge
            // that has left the graph.
            selectedState.pick(edge, false);
            uiView.removeEdge(edge);

        }
    }

    private class TaskCreationAction extends AbstractAction {
        /**
         * The raw event point from handlePopup, not the inverse-transformed one; it is passed
         * unchanged to uiView.addVertex.
         */
        private Point2D p;

        public TaskCreationAction(String name, Point2D p) {
            super(name);
            this.p = p;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            uiView.addVertex(p);
        }
    }



    @Override
    protected void handlePopup(MouseEvent e) {
        // Refreshed on every popup so that showPopup and the actions use the viewer that raised
        // this event.
        visualizationViewer = (VisualizationViewer) e.getSource();
        // Converts the screen point through the inverse view transform into layout coordinates,
        // which pick support needs for its vertex and edge lookups.
        Point2D ivp = visualizationViewer.inverseViewTransform(e.getPoint());
        PickSupport pickSupport = visualizationViewer.getPickSupport();

        Point2D p = e.getPoint();

        // Without pick support, no menu is shown at all.
        if(pickSupport != null) {
            // Both lookups run, but a vertex under the cursor wins; the edge is used only when no
            // vertex is hit.
            Vertex selectedVertex = pickSupport.getVertex(ivp.getX(), ivp.getY());
            Edge edge = pickSupport.getEdge(ivp.getX(), ivp.getY());
            PickedState selectedState = visualizationViewer.getPickedState();

            clickedVertices = selectedState.getPickedVertices();

            if(selectedVertex != null) {
                // Right-clicking a vertex outside the selection replaces the selection with just
                // that vertex, while right-clicking a picked one keeps the whole selection for the
                // actions. For example, with A and B picked, right-clicking C leaves only C
                // picked.
                if(!clickedVertices.contains(selectedVertex))
                {
                    selectedState.clearPickedVertices();
                    selectedState.pick(selectedVertex, true);
                }

                // More than one picked vertex gives the multi-task menu, exactly one gives the
                // single-vertex menu, and zero shows nothing.
                if(clickedVertices.size()>1) {
                    showMultipleTaskSelectionPopup(e);
                } else if(clickedVertices.size() == 1){
                    showSingleVertexPopup(e, graphVertexStringer.getLabel(selectedVertex));
                }
            } else {
                // A click off any vertex clears the selection and the property list before an edge
                // or empty-space menu is offered.
                selectedState.clearPickedVertices();
                MainPanel.removePropertyList();

                if (edge != null) {
                    deleteDependencyPopup(edge, selectedState, e);
                } else {
                    createTaskPopup(p, e);
                }
            }
        }
    }

    private void createMultipleTaskSelectionPopup() {
        multipleVertexPopup = new JPopupMenu();

        multipleVertexPopup.add(new StartAction("Start Selected Tasks"));
        multipleVertexPopup.add(new StopAction("Stop Selected Tasks"));
        multipleVertexPopup.add(new PauseAction("Pause Selected Tasks"));
        multipleVertexPopup.add(new ResumeAction("Resume Selected Tasks"));
        multipleVertexPopup.add(new ResetAction("Reset dependents"));
        multipleVertexPopup.add(new DeleteAction("Delete Selected Tasks"));
    }

    private void showMultipleTaskSelectionPopup(MouseEvent e) {
        // Re-enables every item first, because the reused menu still carries the items it disabled
        // on its previous showing.
        enablePopup(multipleVertexPopup);

        // Each flag turns true if at least one real task in the selection has that status;
        // completed covers both SUCCESS and FAILURE.
        boolean notStarted = false;
        boolean running = false;
        boolean waiting = false;
        boolean paused = false;
        boolean completed = false;

        for (Object aPicked : clickedVertices) {
            Vertex v = (Vertex) aPicked;
            // A vertex with no task yet ("???") has no status to record.
            if (graphVertexStringer.getLabel(v).equals(CustomizedPaint.NEW_VERTEX)) {
                continue;
            }
            // The vertex label is the task name used for lookup.
            Task task = workflow.getTask(graphVertexStringer.getLabel(v));

            if (task.getStatus() == TaskStatus.PAUSED) {
                paused = true;
            }

            if (task.getStatus() == TaskStatus.RUNNING) {
                running = true;
            }

            if (task.getStatus() == TaskStatus.WAITING) {
                waiting = true;
            }

            if (task.getStatus() == TaskStatus.NOT_STARTED) {
                notStarted = true;
            }

            if (task.getStatus() == TaskStatus.SUCCESS  ||
                    task.getStatus() == TaskStatus.FAILURE) {
                completed = true;
            }
        }

        // Worked example for one RUNNING and one PAUSED task: Start is off because nothing is not
        // started, Stop is on, Pause is off because nothing is not started or completed, Resume is
        // on, Reset is off because one task is running, and Delete is on. If every picked vertex
        // is "???", all flags stay false and only Reset and Delete remain enabled.
        if (!notStarted) {
            multipleVertexPopup.getComponent(START).setEnabled(false);
        }
        // Only RUNNING enables Stop here, so a selection with only WAITING tasks leaves it
        // disabled, unlike the single-vertex menu.
        if (!running) {
            multipleVertexPopup.getComponent(STOP).setEnabled(false);
        }
        if (!notStarted && !completed) {
            multipleVertexPopup.getComponent(PAUSE).setEnabled(false);
        }
        if (!paused) {
            multipleVertexPopup.getComponent(RESUME).setEnabled(false);
        }
        // Reset is disabled as soon as any selected task is waiting or running, even if the others
        // are idle.
        if (waiting || running) {
            multipleVertexPopup.getComponent(RESET).setEnabled(false);
        }

        showPopup(multipleVertexPopup, e);

        // Marks the Start item as the menu's selected component once the menu is showing.
        multipleVertexPopup.setSelected(multipleVertexPopup.getComponent(START));
    }

    private void createSingleVertexPopup() {
        singleVertexPopup = new JPopupMenu();

        singleVertexPopup.add(new StartAction("Start"));
        singleVertexPopup.add(new StopAction("Stop"));
        singleVertexPopup.add(new PauseAction("Pause"));
        singleVertexPopup.add(new ResumeAction("Resume"));
        singleVertexPopup.add(new ResetAction("Reset Dependents"));
        singleVertexPopup.add(new DeleteAction("Delete Task"));
    }


    private void showSingleVertexPopup(MouseEvent e, String name) {
        enablePopup(singleVertexPopup);

        // A vertex labelled "???" has no task to look up, so it gets the Delete-only menu below
        // instead of the status-driven one.
        if (!name.equals(CustomizedPaint.NEW_VERTEX)) {
            Task task = workflow.getTask(name);
            TaskStatus taskStatus = task.getStatus();

            // For one task, Start is on only when NOT_STARTED, Stop only when RUNNING or WAITING,
            // Pause is off when WAITING, RUNNING or PAUSED, Resume is on only when PAUSED, and
            // Reset is off when WAITING or RUNNING. For example, a SUCCESS task gets Pause, Reset
            // and Delete enabled and the rest disabled.
            if (taskStatus != TaskStatus.NOT_STARTED) {
                singleVertexPopup.getComponent(START).setEnabled(false);
            }
            if (taskStatus != TaskStatus.RUNNING &&
                    taskStatus != TaskStatus.WAITING) {
                singleVertexPopup.getComponent(STOP).setEnabled(false);
            }
            if (taskStatus == TaskStatus.WAITING ||
                    taskStatus == TaskStatus.RUNNING ||
                    taskStatus == TaskStatus.PAUSED) {
                singleVertexPopup.getComponent(PAUSE).setEnabled(false);
            }
            if (taskStatus != TaskStatus.PAUSED) {
                singleVertexPopup.getComponent(RESUME).setEnabled(false);
            }
            if (taskStatus == TaskStatus.WAITING ||
                    taskStatus == TaskStatus.RUNNING) {
                singleVertexPopup.getComponent(RESET).setEnabled(false);
            }

            this.showPopup(singleVertexPopup, e);
        } else {
            // A fresh one-item menu is built on each such click rather than reused.
            JPopupMenu popup = new JPopupMenu();

            popup.add(new DeleteAction("Delete Task"));
            this.showPopup(popup, e);
        }
    }

    public void showPopup(JPopupMenu menu, MouseEvent e) {
        // Shows the menu at the event's coordinates, which are relative to the viewer.
        menu.show(visualizationViewer, e.getX(),e.getY());
    }

    public void deleteDependencyPopup(Edge edge, PickedState selectedState, MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new DeleteDependencyAction("Delete Dependency", edge, selectedState));
        this.showPopup(popup, e);
    }

    private void createTaskPopup(Point2D p, MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new TaskCreationAction("Create Task", p));
        this.showPopup(popup, e);
    }

    /**
     * Enables every component, Delete included, so each showing starts from a fully enabled menu.
     */
    private void enablePopup(JPopupMenu popupMenu) {
        for(int i = 0; i<popupMenu.getComponentCount(); i++) {
            popupMenu.getComponent(i).setEnabled(true);
        }
    }

    /**
     * Package-private access to the reused menus, whose enabled states reflect their most recent
     * showing.
     */
    JPopupMenu getMultipleVertexPopup() {
        return multipleVertexPopup;
    }

    JPopupMenu getSingleVertexPopup() {
        return singleVertexPopup;
    }
}
