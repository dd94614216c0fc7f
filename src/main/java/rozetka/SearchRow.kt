/*
 * Maps cells 0, 1 and 2 of a spreadsheet row to file name, file price and file old price.
 */
package rozetka

import org.apache.poi.ss.usermodel.Row

import util.Util.getString

object SearchRow : (Row) -> Map<String, String> {
    override fun invoke(p1: Row): Map<String, String> {
        return mapOf("file name" to p1.getString(0), "file price" to p1.getString(1), "file old price" to p1.getString(2))
    }
}
