package util.parser

object WriterWriteXmlGetCategoryClosure3 : (XmlCategory) -> String by XmlCategory::name
