/*
 * Left and right halves of split letter rows, row by row.
 */
package one.aml.securekeyboard.layout

data class SplitLetterRows(
    val left: List<List<String>>,
    val right: List<List<String>>,
)
