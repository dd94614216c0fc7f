/*
 * Reads the second cell (index 1) of a spreadsheet row as a string.
 */
package rozetka

import org.apache.poi.ss.usermodel.Row

import util.Util.getString

object RowLink : (Row) -> String {
    override fun invoke(p1: Row): String {
        return p1.getString(1)
    }
}
