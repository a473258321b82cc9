/*
 * Defines the column names that several jobs share, as lowercase string constants grouped under
 * STANDARD_COL_NAMES.
 */
package ai.couture.obelisk.commons

object Constants {

  /**
   * Column names shared by the jobs.
   */
  object STANDARD_COL_NAMES {
    val BRICKID = "brickid"
    val PRODUCTID = "productid"
    val SIMILAR_GROUP_LEVEL = "similargrouplevel"
    val DATE = "date"
    val CLUSTER_SIZE = "clustersize"
    val CLUSTER_COST = "clustercost"
  }
}
