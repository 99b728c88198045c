package `in`.galtania.shapeindicators.utils

import android.graphics.BlurMaskFilter
import android.graphics.Matrix
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.lerp
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.transformed

/**
 * A fraction of 0 gives start and 1 gives stop; 0.3 lies 30% of the way from start.
 */
fun lerpColor(start: Color, stop: Color, fraction: Float): Color = lerp(start, stop, fraction)

/**
 * For example, lerp(40.dp, 20.dp, 0.3f) is 34 dp and lerp(20.dp, 40.dp, 0.3f) is 26 dp.
 */
fun lerpSize(start: Dp, stop: Dp, fraction: Float): Dp = lerp(start, stop, fraction)

/** BlurMaskFilter refuses a radius of 0 or less, so no filter is used then. */
fun safeBlurMaskFilter(radius: Float): BlurMaskFilter? =
    if (radius > 0f) BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) else null

/** Lays the polygon into the size x size box whose corner is (0, 0), centred in it. */
fun RoundedPolygon.scaled(size: Float): RoundedPolygon =
    normalized().transformed(Matrix().apply { setScale(size, size) })
