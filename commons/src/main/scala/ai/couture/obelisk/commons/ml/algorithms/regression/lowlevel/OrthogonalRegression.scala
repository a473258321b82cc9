package ai.couture.obelisk.commons.ml.algorithms.regression.lowlevel

class OrthogonalRegression extends Serializable {

  /**
   * Least-squares coefficients of y on the polynomials of degree 0 to n - 1 (n = y.length) that
   * are orthonormal on the points x, constant term first. The polynomials are built by the
   * three-term recurrence and normalised at each step, so no power of x is ever formed.
   *
   * @param y the values, one per point
   * @param x the points, as many as y and all distinct
   * @return n coefficients; the one at index k belongs to the polynomial of degree k
   */
  def orthogonalRegression(y: Array[Double], x: Array[Double]): Array[Double] = {
    val n = y.length
    def dot(a: Array[Double], b: Array[Double]): Double = a.indices.map(i => a(i) * b(i)).sum
    val coefficients = new Array[Double](n)
    var previous = Array.fill(n)(0.0)
    var current = Array.fill(n)(1.0 / math.sqrt(n))
    var beta = 0.0
    for (k <- 0 until n) {
      coefficients(k) = dot(y, current)
      if (k < n - 1) {
        val xCurrent = x.indices.map(i => x(i) * current(i)).toArray
        val alpha = dot(xCurrent, current)
        val next = x.indices.map(i => xCurrent(i) - alpha * current(i) - beta * previous(i)).toArray
        beta = math.sqrt(dot(next, next))
        previous = current
        current = next.map(_ / beta)
      }
    }
    coefficients
  }
}
