package ai.couture.obelisk.commons.testing

import org.scalatest.PrivateMethodTester
import org.scalatest.funsuite.AnyFunSuite

/**
 * Base test trait
 */
trait BaseTest extends AnyFunSuite with PrivateMethodTester {
}
