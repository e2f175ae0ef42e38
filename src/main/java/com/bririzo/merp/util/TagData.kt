/*
 * Pairs a raw tag string with an optional Sgtin; one factory leaves the Sgtin null, the other sets
 * it.
 */
package com.bririzo.merp.util

import java.io.Serializable

data class TagData(val tag: String, val sgtin: Sgtin?): Serializable {

    companion object {
        fun defaultTag(tag: String): TagData {
            return TagData(tag, null)
        }

        fun sgtin(originalTag: String, sgtin: Sgtin): TagData {
            return TagData(originalTag, sgtin)
        }
    }
}
