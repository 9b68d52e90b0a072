package org.telvavan;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.visualization.PickSupport;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;

/**
 * Adds a dependency: dragging with Shift and button 1 from a parent task's vertex and releasing
 * on a child task's vertex asks the view to add the edge.
 */
class EditGraphMousePlugin extends AbstractGraphMousePlugin implements MouseListener {
    private UiView uiView;
    private GraphVertexStringer graphVertexStringer;

    /**
     * The vertex under the press, or null when the press was not on a vertex.
     */
    private Vertex startVertex;

    public EditGraphMousePlugin(UiView uiView, GraphVertexStringer graphVertexStringer) {
        super(InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
        this.uiView = uiView;
        this.graphVertexStringer = graphVertexStringer;
    }

    public void mousePressed(MouseEvent e) {
        startVertex = null;
        if (checkModifiers(e)) {
            startVertex = getVertex(e);
        }
    }

    /**
     * UiView.addEdge refuses a cycle or a repeated edge. A vertex labelled "???" has no task yet.
     */
    public void mouseReleased(MouseEvent e) {
        if (startVertex != null) {
            Vertex endVertex = getVertex(e);
            if (endVertex != null && endVertex != startVertex) {
                String parent = graphVertexStringer.getLabel(startVertex);
                String child = graphVertexStringer.getLabel(endVertex);
                if (!parent.equals(CustomizedPaint.NEW_VERTEX) && !child.equals(CustomizedPaint.NEW_VERTEX)) {
                    uiView.addEdge(parent, child);
                }
            }
            startVertex = null;
        }
    }

    private Vertex getVertex(MouseEvent e) {
        VisualizationViewer visualizationViewer = (VisualizationViewer) e.getSource();
        Point2D ivp = visualizationViewer.inverseViewTransform(e.getPoint());
        PickSupport pickSupport = visualizationViewer.getPickSupport();
        if (pickSupport == null) {
            return null;
        }
        return pickSupport.getVertex(ivp.getX(), ivp.getY());
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
