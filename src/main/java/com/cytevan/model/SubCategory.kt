/*
 * Mutable item holding an integer image (default -1), a title and a checked flag.
 */
package com.cytevan.model

class SubCategory {
    var image:Int=-1
    var isChecked:Boolean=false
    var title:String=""
}
