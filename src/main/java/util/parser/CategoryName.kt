/*
 * Function that returns an XmlCategory's name through the name property reference.
 */
package util.parser

object CategoryName : (XmlCategory) -> String by XmlCategory::name
