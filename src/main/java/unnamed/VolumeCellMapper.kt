/*
 * Turns a spreadsheet cell's volume text into a one-based position and a cleaned value string.
 */
package unnamed

import org.apache.poi.ss.usermodel.Cell
import util.Util.remove

object VolumeCellMapper : (Int, Cell) -> Pair<Int, String> {
    override fun invoke(index: Int, cell: Cell): Pair<Int, String> {
        // Zero-based index 2 gives position 3.
        val number = index + 1
        // Any cleaned text containing до becomes 0-23 whatever its digits, and that check runs
        // before больше.
        val value = cell.stringCellValue
            .remove("куб.м", " ", ".")
            .let {
                // Open-ended volumes are turned into numeric ranges
                when {
                    "до" in it -> "0-23"
                    "больше" in it -> "65,1-9007199254740991"
                    else -> it
                }
            }
        return number to value
    }
}
