package `in`.galtania.shapeindicators

import androidx.compose.ui.unit.Dp

/**
 * When enabled, at most maxVisibleItems indicators show in a sliding window, and an edge item with
 * more pages beyond it is drawn as a smaller hint of hintShapeSize.
 */
data class ShapeIndicatorOverflow(
    val enabled: Boolean,
    val maxVisibleItems: Int,
    val hintShapeSize: Dp
)
