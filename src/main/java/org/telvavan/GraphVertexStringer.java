package org.telvavan;

import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.VertexStringer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
class GraphVertexStringer implements VertexStringer {
    /**
     * One label per vertex, keyed with the vertex's own equals and hashCode.
     */
    private Map<ArchetypeVertex, String> map = new HashMap<ArchetypeVertex, String>();

    /**
     * Inverts a name-to-vertex map. If two names share one vertex, the name iterated last wins.
     */
    public GraphVertexStringer(Map<String, Vertex> vertexMap) {
        Set<String> keys = vertexMap.keySet();

        for(String taskName : keys) {
            this.mapNewTaskLabel(vertexMap.get(taskName), taskName);
        }
    }

    public void mapNewTaskLabel(Vertex v, String name) {
        map.put(v, name);
    }

    /*
    Allow someone to update an item in the map
     */
    public void changeTaskLabelMap(Vertex v, String name) {
        map.remove(v);
        map.put(v, name);
   }

    /**
     * Unmapped vertices get CustomizedPaint.NEW_VERTEX, which the view and the popup plugin
     * compare against.
     */
    @Override
    public String getLabel(ArchetypeVertex v)
    {
        // Vertices without a mapped name are labelled "???"
        String label = map.get(v);
        if (label != null) {
            return label;
        } else {
            return CustomizedPaint.NEW_VERTEX;
        }
    }
}
