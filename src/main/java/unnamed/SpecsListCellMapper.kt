/*
 * Pairs a cell's string value with its index plus nine, so index 0 gives 9.
 */
package unnamed

import org.apache.poi.ss.usermodel.Cell

object SpecsListCellMapper : (Int, Cell) -> Pair<Int, String> {
    override fun invoke(index: Int, cell: Cell): Pair<Int, String> {
        return Pair(index + 9, cell.stringCellValue)
    }
}
