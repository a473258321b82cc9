package ai.couture.obelisk.commons.graphutils

import scala.collection.mutable.{ HashSet => mutableHashSet, Map => mutableMap }

//Holds utility to compute a topological ordering of the graph.
object TopologicalOrdering extends Serializable{

  //Global Variables, which track the ordering built so far,
  //the visited nodes and the graph being sorted.

  private var ordering : Seq[String] = Seq.empty[String]
  private val visited = mutableHashSet.empty[String]
  private var graph = mutableMap.empty[String,Graph]
  def topologicalOrderedSeq (prods : Array[String],graphInp : mutableMap[String,Graph]) : Seq[String] = {
    this.graph = graphInp
    // Each call starts afresh, so nodes of an earlier call are neither returned nor skipped.
    this.ordering = Seq.empty[String]
    this.visited.clear()
    // Only nodes reachable from prods are ordered. Nodes already in visited are skipped.
    for (i <- prods) {
      if(!this.visited.contains(i)){
        this.topologicalSort(i)
      }
    }
    return this.ordering
  }
  def topologicalSort (node : String) : Unit = {
    this.visited += node
    // graph(node) throws if a successor has no entry in the map.
    for( i <- this.graph(node).nodeNext){
      if(!this.visited.contains(i)){
        this.topologicalSort(i)
      }
    }
    // A node is prepended only after all its successors, so it comes before them. For a->b->c the
    // result is Seq(a, b, c).
    this.ordering = node +: this.ordering
  }
}
