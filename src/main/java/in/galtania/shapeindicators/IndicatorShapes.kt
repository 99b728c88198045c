/*
 * Pairs two lists of rounded-polygon shapes, one for the selected state and one for the unselected
 * state.
 */
package `in`.galtania.shapeindicators

import androidx.graphics.shapes.RoundedPolygon

data class IndicatorShapes(
    val selectedShapes: List<RoundedPolygon>,
    val unselectedShapes: List<RoundedPolygon>
)
