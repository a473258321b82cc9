/*
 * Classifies a column of string values as "Boolean", "String", "Date", "Int", "Float", "Undefined"
 * or "null" from its leading values. valArray marks each sampled value for holding a digit and for
 * holding a letter or listed symbol, then picks a branch from which totals are nonzero. Only the
 * digit-only branch uses the date, integer and float checks. Every check returns 0 or 1 so that
 * results can be summed into counts.
 */
package ai.couture.obelisk.commons.maths.statistics.descriptive.exploratorydataanalysis

import scala.math._
import scala.util.matching.Regex

class columnTypeIdentification {

  def isNumberType( x: String,numberPattern: Regex): Int={
    if( numberPattern.findAllMatchIn(x).toList.nonEmpty )
      1
    else
      0
  }

  def isCharType( x: String,charPattern: Regex): Int={

    if( charPattern.findAllMatchIn(x.toLowerCase).toList.nonEmpty )
      1
    else
      0
  }

  /**
   * Any "-", "/" or ":" rejects the value, so "-5" is not an integer; with a dot, the text after
   * the last dot must parse to zero, so "3.00" gives 1 and "3.5" gives 0.
   */
  def isIntType( x: String): Int={
    if(x.contains("-") || x.contains("/") || x.contains(":")){
      0
    }else{
      if(x.contains(".")){
        val r = x.split("\\.").last.toFloat
        if(r==0.0)
          1
        else
          0
      }else{
        1
      }
    }

  }

  /**
   * Mirrors isIntType for dotted values: "2.50" gives 1 because "50" is nonzero, and undotted
   * values give 0.
   */
  def isFloatType( x: String): Int={
    if(x.contains("-") || x.contains("/") || x.contains(":")){
      0
    }else{
      if(x.contains(".")){
        val r = x.split("\\.").last.toFloat
        if(r != 0.0)
          1
        else
          0
      }else{
        0
      }
    }
  }

  /**
   * The patterns are unanchored, so "2021-03-04T10" also matches.
   */
  def dateFormats(): Array[Regex]={

    val dateFormat1 =  """(\d{4})-(\d{2})-(\d{2})""".r
    val dateFormat2 =  """(\d{2})-(\d{2})-(\d{4})""".r
    val dateFormat3 =  """(\d{2})-(\d{2})-(\d{2})""".r
    val dateFormat10 =  """(\d{1})-(\d{1})-(\d{2})""".r
    val dateFormat4 =  """(\d{4})/(\d{2})/(\d{2})""".r
    val dateFormat5 =  """(\d{2})/(\d{2})/(\d{4})""".r
    val dateFormat6 =  """(\d{2})/(\d{2})/(\d{2})""".r
    val dateFormat11 =  """(\d{1})/(\d{1})/(\d{2})""".r
    val dateFormat7 = """(\d{4}):(\d{2}):(\d{2})""".r
    val dateFormat8 = """(\d{2}):(\d{2}):(\d{4})""".r
    val dateFormat9 = """(\d{2}):(\d{2}):(\d{2})""".r
    val dateFormat12 = """(\d{1}):(\d{1}):(\d{2})""".r

    return Array(dateFormat1,dateFormat2,dateFormat3,dateFormat4,dateFormat5,dateFormat6,
      dateFormat7,dateFormat8,dateFormat9,dateFormat10,dateFormat11,dateFormat12)
  }

  /**
   * Stops at the first matching pattern; a time such as "12:30:45" matches a colon form and counts
   * as a date.
   */
  def isDateType(x: String): Int={

    val dateFormat = dateFormats()
    var isDate = false

    var i=0
    while(!isDate && i<dateFormat.length){
      val date = dateFormat(i)
      if( date.findAllMatchIn(x).toList.nonEmpty ){
        isDate = true
      }
      i+=1
    }

    if(isDate)
      1
    else
      0

  }

  def isBooleanType(x: String): Int={
    if (x.toUpperCase == "TRUE" || x.toUpperCase == "FALSE"){
      1
    }else{
      0
    }
  }

  // Guesses the column type from its first numRandomValue values
  def valArray(x: Array[String],numRandomValue: Int = 150): String = {

    if(x.length>0){

      val numRandomVal = x.length
      val optSampleSize = min(numRandomVal,numRandomValue)
      val randomX = x.slice(0,optSampleSize)
      var valType = "Undefined"
      val numberPattern: Regex = "[0-9]".r
      // isCharType lowercases each value first, so uppercase letters also match this.
      val charPattern: Regex = "[a-z@#$%&*()]".r

      var z = new Array[Tuple2[Int,Int]](randomX.length)

      // Each parallel iteration writes only its own slot of z.
      for (i <- randomX.indices.par) {
        val v = randomX(i)
        z(i) = (isNumberType(v,numberPattern),isCharType(v,charPattern))
      }

      val numScore = z.map(x=>x._1).sum
      val charScore = z.map(x=>x._2).sum

      // A single "true" or "false" in the sample is enough for Boolean.
      if(numScore == 0 && charScore > 0){
        var boolCounter = 0
        for (i <- (0 until optSampleSize).indices){
          val v= randomX(i)
          boolCounter+=isBooleanType(v)
        }
        if(boolCounter > 0){
          valType = "Boolean"
        }else{
          valType = "String"
        }

      }
      if(numScore >0 && charScore == 0){
        var isDate = false
        var isInt = false
        var isFloat = false

        var dateCounter = 0
        var intCounter = 0
        var floatCounter = 0

        for (i <- (0 until optSampleSize).indices){
          val v= randomX(i)
          dateCounter+=isDateType(v)
          intCounter+=isIntType(v)
          floatCounter+=isFloatType(v)
        }

        // Date needs every sampled value to match and Int needs every value to pass, but Float
        // needs just one, so ["3","4.5"] becomes Float; ["-5","7"] sets no flag and stays
        // Undefined.
        if(dateCounter == optSampleSize){
          isDate=true
        }
        if(intCounter == optSampleSize && !isDate){
          isInt=true
        }
        if(floatCounter >0 && !isDate) {
          isFloat = true
        }

        if(isDate){
          valType = "Date"
        }

        if(isInt){
          valType = "Int"
        }

        if(isFloat){
          valType = "Float"
        }
      }

      // Digits and letters may come from different values here, e.g. ["1","a"].
      if(numScore >0 && charScore >0){
        valType = "String"
      }

      return(valType)
    }else{
      // An empty column yields the string "null".
      return("null")
    }

  }

}
