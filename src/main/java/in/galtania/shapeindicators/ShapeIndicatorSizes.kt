package `in`.galtania.shapeindicators

import androidx.compose.ui.unit.Dp

/**
 * Selected and unselected indicators each get their own shape size; the item box takes the larger
 * of the two.
 */
data class ShapeIndicatorSizes(
    val selectedSize: Dp,
    val unselectedSize: Dp
)
