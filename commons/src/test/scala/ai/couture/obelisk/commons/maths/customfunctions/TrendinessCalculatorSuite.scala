/*
 * Checks TrendinessCalculator's scores for a two-point series against fixed values. It also checks
 * that a parameter outside [0, 1] raises OutOfRangeException at construction.
 */
package ai.couture.obelisk.commons.maths.customfunctions

import org.apache.commons.math3.exception.OutOfRangeException
import org.scalactic.Tolerance._
import org.scalatest.funsuite.AnyFunSuite

class TrendinessCalculatorSuite extends AnyFunSuite {

  test("trendiness decays the running gap between observations and their smoothed values") {
    val scores = new TrendinessCalculator().calculate(Array(10.0, 20.0))
    // These values come from the constructor's default parameters.
    assert(scores(0) === 9.0 +- 1e-9)
    assert(scores(1) === 19.8 +- 1e-9)
  }

  test("a parameter outside [0, 1] is refused") {
    intercept[OutOfRangeException](new TrendinessCalculator(alpha = 1.5))
    intercept[OutOfRangeException](new TrendinessCalculator(decayCoefficient = -0.1))
  }
}
