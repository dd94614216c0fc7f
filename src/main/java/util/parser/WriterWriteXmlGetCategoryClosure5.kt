package util.parser

object WriterWriteXmlGetCategoryClosure5 : (XmlCategory) -> String by XmlCategory::name
