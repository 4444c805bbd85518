/*
 * Sorts addresses by NoveNoveProcessor.getAddressScore, highest first, since b's score is compared
 * before a's.
 */
package com.garterex.app.processor

class ExtractAddressesDescendingComparator2<T>() : Comparator<String> {
    override fun compare(a: String?, b: String?): Int = compareValues(NoveNoveProcessor.getAddressScore(b!!), NoveNoveProcessor.getAddressScore(a!!))
}
