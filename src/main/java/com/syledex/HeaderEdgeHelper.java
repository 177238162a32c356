package com.syledex;

/**
 * The corner index (0-3) where the live AR overlay starts the header edge of a TIGHT outline, so
 * the annotated image puts its header on the same edge. Any other value draws no header there.
 */
public class HeaderEdgeHelper {
    public static int headerEdgeStartIndex = -1;

    public static void setHeaderEdge(int startIndex) {
        headerEdgeStartIndex = startIndex;
    }
}
