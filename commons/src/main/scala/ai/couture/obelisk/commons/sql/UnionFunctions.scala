package ai.couture.obelisk.commons.sql

import org.apache.spark.sql.DataFrame

object UnionFunctions {

  /**
   * Unions the rows of both by column name; a column that one side lacks is null in its rows.
   */
  def union(df1: DataFrame, df2: DataFrame): DataFrame = df1.unionByName(df2, allowMissingColumns = true)
}
