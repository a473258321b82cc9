/*
 * Tests the graph utilities on a three-node chain. CyclicityCheck must flag an edge that would
 * close a cycle. TopologicalOrdering must list each reachable node before its successors.
 */
package ai.couture.obelisk.commons.graphutils

import org.scalatest.funsuite.AnyFunSuite

import scala.collection.mutable

class GraphUtilsSuite extends AnyFunSuite {

  // a -> b -> c
  private def chain(): mutable.Map[String, Graph] = {
    val graph = mutable.Map("a" -> new Graph("a"), "b" -> new Graph("b"), "c" -> new Graph("c"))
    // Each node's nodeNext names its successor. The tests rely only on this link.
    graph("a").nodeNext = "b"
    graph("b").nodeNext = "c"
    graph
  }

  test("CyclicityCheck flags a new edge that closes a cycle and passes one that does not") {
    val graph = chain()
    assert(CyclicityCheck.execute(graph, "c", "a"))
    assert(!CyclicityCheck.execute(graph, "a", "c"))
  }

  test("TopologicalOrdering puts every node before its successors, afresh on every call") {
    assert(TopologicalOrdering.topologicalOrderedSeq(Array("a"), chain()) == Seq("a", "b", "c"))
    // Each call gets a newly built chain, so state left by the first ordering cannot leak into the
    // second. Starting from b leaves a out of the result.
    assert(TopologicalOrdering.topologicalOrderedSeq(Array("b"), chain()) == Seq("b", "c"))
  }
}
