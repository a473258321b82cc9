package ai.couture.obelisk.commons.graphutils

import scala.collection.mutable.{ HashSet => mutableHashSet, Map => mutableMap }

//Holds utility to test for cycles in the graph.
object CyclicityCheck extends Serializable{

  //Global Variables, which track if the graph is cyclic and
  //also track visited nodes.
  private var iscyclic: Boolean = false
  def hascycle: Boolean = iscyclic

  private val visited = mutableHashSet.empty[String]
  /**
   * Returns the internal set itself, so it also reflects later calls.
   */
  def isvisited: mutableHashSet[String] = visited

  // clear function provides a functionality to clear
  // global variables spawn across object initialization.
  def clear() : Unit = {
    iscyclic = false
    this.visited.clear
  }

  //This is a customized version of the depth first search algorithm, our approach
  //here is to apply recursive depth first search to detect any cyclicity in the 
  //graph in the presence of a new edge in the graph.
  def isCyclic (graph : mutableMap[String,Graph],nodeA : String,nodeB : String) : Boolean = {
    this.visited += nodeB
    print(nodeB,"\n")
    // Once a cycle is found, every later recursive call returns here, so later sibling calls in
    // the loop below cannot reset the flag to false.
    if (this.iscyclic == true){
      return this.iscyclic
    }
    // If an Edge A-B exists, then a new Edge B-A will render
    // the graph as cyclic. So, we check the adjList of B, if it
    // contains A, as it will return true.
    if (graph(nodeB).nodeNext.contains(nodeA)){
      this.iscyclic = true
      return this.iscyclic
    }
    // if A-B doesn't exist, then we traverse forward and onto adjacent
    // nodes of B, making sure that we don't visit the same node again.
    else {
      graph(nodeB).nodeNext.foreach {
        i => if(!this.visited.contains(i)){
          this.iscyclic = CyclicityCheck.isCyclic(graph,nodeA,i)
        }
      }
      return this.iscyclic
    }
  }
  def execute(graph : mutableMap[String,Graph],nodeA : String,nodeB : String) : Boolean = {
    // State lives on the shared object, so without this a true result from an earlier call would
    // be returned at once.
    this.clear()
    return this.isCyclic(graph,nodeA,nodeB)
  }
}
