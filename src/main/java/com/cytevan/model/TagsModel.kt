/*
 * Mutable tag text with a clicked flag, defaulting to empty and false.
 */
package com.cytevan.model

class TagsModel {

    var tags: String = ""
    var isClicked: Boolean = false
}
