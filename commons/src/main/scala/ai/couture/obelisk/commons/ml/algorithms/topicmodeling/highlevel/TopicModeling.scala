/*
 * Provides a serializable factory that returns a new LatentDirichletAllocation on each call, plus
 * a parameter holder whose coherence evaluation metric defaults to "extrinsic".
 */
package ai.couture.obelisk.commons.ml.algorithms.topicmodeling.highlevel

import ai.couture.obelisk.commons.ml.algorithms.topicmodeling.lowlevel.LatentDirichletAllocation

class TopicModeling extends Serializable {

  /**
   * Each call builds a fresh LatentDirichletAllocation instance.
   */
  def LDA(): LatentDirichletAllocation = new LatentDirichletAllocation
}

case class evaluationParams(
                             coherenceEvaluationMetric: String = "extrinsic"
                           )
