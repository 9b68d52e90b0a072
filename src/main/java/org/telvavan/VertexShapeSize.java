/*
 * Gives each vertex a rectangle sized by its label length: 12 per character, with an aspect ratio
 * of 2.4 divided by that length. It registers itself as both the size and aspect-ratio function of
 * the inherited shape factory.
 */
package org.telvavan;

import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.AbstractVertexShapeFunction;
import edu.uci.ics.jung.graph.decorators.VertexAspectRatioFunction;
import edu.uci.ics.jung.graph.decorators.VertexSizeFunction;

import java.awt.Shape;

class VertexShapeSize extends AbstractVertexShapeFunction implements VertexSizeFunction, VertexAspectRatioFunction
{

    GraphVertexStringer graphVertexStringer;
    private static final int VERTEX_SIZE = 12;

    private static final float ASPECT_RATIO = 2.4f;

    public VertexShapeSize(GraphVertexStringer graphVertexStringer)
        {
            this.graphVertexStringer = graphVertexStringer;
            setSizeFunction(this);
            setAspectRatioFunction(this);
        }

    /**
     * For the 5-character label "build", the size is 60 and the ratio is 0.48.
     */
    public float getAspectRatio(Vertex v)
        {
            return ASPECT_RATIO / graphVertexStringer.getLabel(v).length();
        }

    public int getSize(Vertex v)
        {
            return VERTEX_SIZE * graphVertexStringer.getLabel(v).length();
        }

    public Shape getShape(Vertex v)
        {
            return factory.getRectangle(v);
        }

}
