package ai.couture.obelisk.commons.graphutils

import scala.collection.mutable.{ HashSet => mutableHashSet }

// Graph is the base class, which provides abstractions for
// a graph based dependency tracking approach.
// nodeVal holds Node-Name, this can be modified to hold more
// metadeta info, for the sake of simplicity, we are
// restricting it to the name of the node itself.
class Graph (val nodeVal : String) extends Serializable {

  // Holds the adjacency list
  private val next: mutableHashSet[String] = mutableHashSet.empty[String]
  def nodeNext : mutableHashSet[String] = this.next
  /**
   * Assignment appends: g.nodeNext = "x" adds x to the set rather than replacing it. Repeating an
   * edge has no effect.
   */
  def nodeNext_= (input : String) : Unit = {next += input}
  def nodeNextDel (input : String) : Unit = {next -= input}

  // Copy helper function, which returns a copy of the
  // calling object. Note: It's a deep copy.
  def copy() : Graph = {
    val returnVal = new Graph(nodeVal)
    next.foreach {i => returnVal.nodeNext_=(i)}
    return returnVal
  }
}
