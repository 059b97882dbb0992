/*
 * Flags names with adult keywords as whole words, case-insensitively, including "18+" and "+18".
 */
package com.belrozo.tv

private val adultText = Regex(
  "(?i)(?<![\\p{L}\\d])(xxx|adults?|porn\\w*|" +
      "erotic\\w*|erotik\\w*|" +
      "sex|yeti[sş]kin|" +
      "18\\s*\\+|\\+\\s*18)(?![\\p{L}\\d])",
)

fun isAdultText(name: String): Boolean = adultText.containsMatchIn(name)
