package org.telvavan;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.VertexPaintFunction;

import java.awt.Color;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Colours each vertex by the TaskStatus stored under its label. The border is always black.
 */
@SuppressWarnings("unchecked")
class CustomizedPaint implements VertexPaintFunction {
    Map<String, TaskStatus> vertexStatus = new HashMap<String, TaskStatus>();
    GraphVertexStringer graphVertexStringer;

    /**
     * Label that GraphVertexStringer gives a vertex with no mapped name. Such vertices are painted
     * white and need no status entry.
     */
    static final String NEW_VERTEX = "???";


    /**
     *
     * @param graph The workflow graph for which we are mapping descriptions of vertices.
     * @param graphVertexStringer The GraphVertexStringer
     */
    public CustomizedPaint(Graph graph, GraphVertexStringer graphVertexStringer) {
        this.graphVertexStringer = graphVertexStringer;
        
        // Every vertex present at construction starts NOT_STARTED. A vertex added later must get
        // an entry through setStatus or remapStatus before it is painted.
        Set vertices = graph.getVertices();
        for (Object vertex : vertices) {
            String name = graphVertexStringer.getLabel((Vertex) vertex);
            vertexStatus.put(name, TaskStatus.NOT_STARTED);
        }
    }

    public Paint getDrawPaint(Vertex v) {
        return Color.BLACK;
    }

    public Paint getFillPaint(Vertex v) {
        Paint fillPaint;
        String vertexName =  graphVertexStringer.getLabel(v);


        if (!vertexName.equals(NEW_VERTEX))
        {
            // Every label other than NEW_VERTEX must have an entry here; otherwise get returns
            // null and getColor throws NullPointerException.
            fillPaint = vertexStatus.get(vertexName).getColor();
        } else {
            fillPaint = Color.white;
        }

        return fillPaint;
    }


    /**
     * Sets the status of the Vertex with the passed name to the passed status.
     *
     * @param taskName The Vertex name to be associated with the status
     * @param state    The status of this Vertex
     */
    public void setStatus(String taskName, TaskStatus state) {
        vertexStatus.remove(taskName);
        vertexStatus.put(taskName, state);
    }


    /**
     * Remove the mapping for the vertex name from this status map.
     *
     * @param taskName Vertex name whose status mapping should be removed.
     */
    public void remove(String taskName) {
        vertexStatus.remove(taskName);
    }

    /**
     * Renames the status mapping under the new name as opposed to the old name.
     *
     * @param oldName Previous mapping name
     * @param newName New mapping name
     */
    public void remapStatus(String oldName, String newName) {
        // If oldName has no entry, newName is mapped to null, and getFillPaint cannot paint that
        // vertex.
        TaskStatus status = vertexStatus.get(oldName);
        vertexStatus.remove(oldName);
        vertexStatus.put(newName, status);
    }

    /**
     * Retrieves the status of the task associated with the passed string task name.
     *
     * @param name The task name of the status to retrieve.
     * @return TaskStatus status object related to the passed Task name.
     */
    public TaskStatus getStatus(String name) {
        return vertexStatus.get(name);
    }
}
