/*
 * Groups the border widths (in Dp) and border colors, with separate values for the selected and
 * unselected states.
 */
package `in`.galtania.shapeindicators

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class ShapeIndicatorBorders(
    val selectedWidth: Dp,
    val unselectedWidth: Dp,
    val selectedColor: Color,
    val unselectedColor: Color
)
