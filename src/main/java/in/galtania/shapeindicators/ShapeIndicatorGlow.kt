package `in`.galtania.shapeindicators

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Glow radius, color and blur are set separately for selected and unselected indicators; the glow
 * is a blurred stroke drawn around the shape.
 */
data class ShapeIndicatorGlow(
    val selectedRadius: Dp,
    val unselectedRadius: Dp,
    val selectedColor: Color,
    val unselectedColor: Color,
    val selectedBlur: Dp,
    val unselectedBlur: Dp
)
