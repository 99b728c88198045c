/*
 * Shows a 10-page horizontal pager with a row of shape indicators under it, passing every
 * ShapeIndicatorItems option. A single remembered pager state is handed to both the pager and the
 * indicators, so swiping the pager decides which item is drawn selected and how far neighbours
 * blend toward it.
 */
package `in`.galtania.shapeindicators.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.CornerRounding
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.star
import `in`.galtania.shapeindicators.IndicatorShapes
import `in`.galtania.shapeindicators.ShapeIndicatorBorders
import `in`.galtania.shapeindicators.ShapeIndicatorColors
import `in`.galtania.shapeindicators.ShapeIndicatorGlow
import `in`.galtania.shapeindicators.ShapeIndicatorItems
import `in`.galtania.shapeindicators.ShapeIndicatorOverflow
import `in`.galtania.shapeindicators.ShapeIndicatorSizes

/** A pager of 10 pages with a shape indicator row under it, every parameter set. */
@Composable
fun ShapeIndicatorExample() {
    // The lambda supplies the page count. The state is remembered so it survives recomposition,
    // and this same instance must reach both HorizontalPager and ShapeIndicatorItems.
    val pagerState = rememberPagerState { 10 }
    Column {
        // The page content lambda is empty, so the pager only provides a 200 dp swipe area that
        // moves the indicators.
        HorizontalPager(pagerState, Modifier.fillMaxWidth().height(200.dp)) { }
        // ShapeIndicatorItems emits its items into this Row, so the Row's 8 dp spacing and
        // centring lay them out.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Ten pages exceed maxVisibleItems of 5, so only a five-item window shows and an edge
            // item with pages beyond it shrinks to the 8 dp hint size. Unselected items have zero
            // border width, zero glow radius and zero blur, so they draw without a ring or a blur
            // filter.
            ShapeIndicatorItems(
                pagerState = pagerState,
                sizes = ShapeIndicatorSizes(selectedSize = 24.dp, unselectedSize = 12.dp),
                colors = ShapeIndicatorColors(selectedColor = Color(0xFF6750A4), unselectedColor = Color(0xFFCAC4D0)),
                borders = ShapeIndicatorBorders(
                    selectedWidth = 2.dp,
                    unselectedWidth = 0.dp,
                    selectedColor = Color(0xFF21005D),
                    unselectedColor = Color.Transparent,
                ),
                glow = ShapeIndicatorGlow(
                    selectedRadius = 4.dp,
                    unselectedRadius = 0.dp,
                    selectedColor = Color(0x886750A4),
                    unselectedColor = Color.Transparent,
                    selectedBlur = 6.dp,
                    unselectedBlur = 0.dp,
                ),
                overflow = ShapeIndicatorOverflow(enabled = true, maxVisibleItems = 5, hintShapeSize = 8.dp),
                shapes = IndicatorShapes(
                    selectedShapes = listOf(
                        RoundedPolygon.star(5, innerRadius = 0.5f, rounding = CornerRounding(0.1f)),
                        RoundedPolygon(6, rounding = CornerRounding(0.2f)),
                    ),
                    unselectedShapes = listOf(RoundedPolygon(4, rounding = CornerRounding(0.3f))),
                ),
                shuffleShapes = true,
            )
        }
    }
}
