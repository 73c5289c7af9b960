/*
 * One node of a gesture's matching graph, reached by the gesture's current node as events arrive.
 * Each touch type leads either through graph or, depending on the gesture's condition, through
 * conditionalGraph.
 */
package com.amazon.gallery.foundation.touch.gestures.template;

import java.util.EnumMap;
import java.util.Map;

/**
 * A state of a gesture's recognition graph: the next state for each touch type, or for a touch
 * type and the gesture's condition. Reaching a commit node satisfies the gesture.
 */
public class GraphNode {
    /**
     * Reaching a node with this set satisfies the gesture.
     */
    public final boolean commit;
    public final Map<Gesture.TouchType, GraphNode> graph = new EnumMap<Gesture.TouchType, GraphNode>(Gesture.TouchType.class);
    /**
     * Per touch type, a map from the gesture's condition result to the next node.
     */
    public final Map<Gesture.TouchType, Map<Boolean, GraphNode>> conditionalGraph =
            new EnumMap<Gesture.TouchType, Map<Boolean, GraphNode>>(Gesture.TouchType.class);
    /**
     * Where matching goes on from after this commit node, or null to stay here.
     */
    public GraphNode moveToOnCommit;

    public GraphNode(boolean commit) {
        this.commit = commit;
    }
}
