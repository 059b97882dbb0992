/*
 * Orders EPG entries by start, earliest first, using compareValues.
 */
package com.belrozo.tv

class EpgStartComparator : Comparator<EpgEntry> {
  override fun compare(a: EpgEntry, b: EpgEntry) = compareValues(a.start, b.start)
}
