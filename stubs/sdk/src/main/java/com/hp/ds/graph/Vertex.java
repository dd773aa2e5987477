// Stand-in of the controller SDK type Vertex, written from the program's calls.
package com.hp.ds.graph;

public interface Vertex {
}
