// Stand-in of the controller SDK type Edge, written from the program's calls.
package com.hp.ds.graph;

public interface Edge {
    Vertex src();
    Vertex dst();
}
