/*
 * Its single method returns a new AlternatingLeastSquares on every call, and the class holds no
 * state.
 */
package ai.couture.obelisk.commons.ml.algorithms.collaborativefiltering.modelbased.highlevel

import ai.couture.obelisk.commons.ml.algorithms.collaborativefiltering.modelbased.lowlevel.AlternatingLeastSquares

class CollaborativeFiltering {
  def alternatingLeastSquare(): AlternatingLeastSquares = {
    new AlternatingLeastSquares()
  }
}
