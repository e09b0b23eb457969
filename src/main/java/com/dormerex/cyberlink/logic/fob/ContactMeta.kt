/*
 * Mutable contact record whose five string fields all start empty.
 */
package com.dormerex.cyberlink.logic.fob

class ContactMeta {
    var id = ""
    var name = ""
    var phone = ""
    var account = ""
    var color = ""
}
