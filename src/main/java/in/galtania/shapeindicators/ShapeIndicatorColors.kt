/*
 * Holds one Compose color for the selected state and one for the unselected state.
 */
package `in`.galtania.shapeindicators

import androidx.compose.ui.graphics.Color

data class ShapeIndicatorColors(
    val selectedColor: Color,
    val unselectedColor: Color
)
