/*
 * Draws a row of page indicators for a Compose pager, each a shape that morphs between an
 * unselected and a selected polygon as the user swipes. ShapeIndicatorItems keeps a sliding window
 * of page indices in remembered state, moves it from a LaunchedEffect keyed on the current page,
 * and emits one ShapeIndicatorItem per index in the window, marking window edges as overflow
 * hints. Each item builds its Morph, path and Paint once in drawWithCache. On every draw it then
 * reads the pager's page and offset to blend size, colour, border and glow. An animated hint
 * progress further shrinks and fades edge items and removes their border and glow.
 */
package `in`.galtania.shapeindicators

import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.toPath
import `in`.galtania.shapeindicators.utils.lerpColor
import `in`.galtania.shapeindicators.utils.lerpSize
import `in`.galtania.shapeindicators.utils.safeBlurMaskFilter
import `in`.galtania.shapeindicators.utils.scaled
import kotlin.math.abs

@Composable
fun ShapeIndicatorItems(
    pagerState: PagerState,
    sizes: ShapeIndicatorSizes,
    colors: ShapeIndicatorColors,
    borders: ShapeIndicatorBorders,
    glow: ShapeIndicatorGlow,
    overflow: ShapeIndicatorOverflow,
    shapes: IndicatorShapes,
    shuffleShapes: Boolean,
) {
    // Reading pageCount and currentPage during composition makes this recompose when either
    // changes, which restarts the LaunchedEffect and recomputes which window edges are hints.
    val pageCount = pagerState.pageCount
    val currentPage = pagerState.currentPage

    val rawSelectedShapes = shapes.selectedShapes
    // Remembered with the list as key, so the random order stays fixed across recompositions and
    // is redrawn only when a different list is passed in.
    val shuffledSelectedShapes = remember(rawSelectedShapes) { rawSelectedShapes.shuffled() }

    val rawUnselectedShapes = shapes.unselectedShapes
    val shuffledUnselectedShapes = remember(rawUnselectedShapes) { rawUnselectedShapes.shuffled() }

    // Both shuffled lists are kept even while shuffleShapes is false, so turning the flag back on
    // returns the same shuffled order rather than a new one.
    val selectedShapes =
        if (shuffleShapes) shuffledSelectedShapes else rawSelectedShapes
    val unselectedShapes =
        if (shuffleShapes) shuffledUnselectedShapes else rawUnselectedShapes

    // Every item box is laid out at the larger of the two sizes, so items never change layout size
    // while their drawn size animates; smaller shapes are scaled down inside the box.
    val maxItemSize = maxOf(sizes.selectedSize, sizes.unselectedSize)

    // Sliding window state — first page index of the visible indicator viewport.
    val windowStart = remember { mutableIntStateOf(0) }
    // With overflow enabled one of the visible items is held back; otherwise every page gets a slot.
    val usableSlots = if (overflow.enabled) overflow.maxVisibleItems - 1 else pageCount

    // Runs after the composition in which currentPage changed, so that frame still uses the old
    // window; writing windowStart then triggers a recomposition with the new one. Example:
    // pageCount 10 and maxVisibleItems 5 give usableSlots 4, and with windowStart 0 the safe range
    // is pages 1 to 3.
    LaunchedEffect(currentPage) {
        val firstHintIndex = windowStart.intValue
        // Without overflow, lastHintIndex is pageCount, so no page can pass lastSafeIndex and the
        // window stays at 0.
        val lastHintIndex = windowStart.intValue + usableSlots
        val lastSafeIndex = lastHintIndex - 1
        val firstSafeIndex = firstHintIndex + 1
        when {
            // Page moved past right side of working area → slide window right.
            currentPage > lastSafeIndex -> {
                // Puts the current page one slot inside the right edge, capped at pageCount -
                // usableSlots - 1. Example: page 4 with usableSlots 4 gives 1; page 9 of 10 gives
                // 6, capped to 5.
                windowStart.intValue =
                    (currentPage - usableSlots + 1).coerceAtMost(pageCount - usableSlots - 1)
            }
            // Page moved past left side of working area → slide window left.
            currentPage < firstSafeIndex -> {
                // Leaves one slot left of the current page for the hint but never starts before 0;
                // page 0 keeps windowStart at 0.
                windowStart.intValue = (currentPage - 1).coerceAtLeast(0)
            }
        }
    }

    val startIndex = windowStart.intValue
    val hasLeftOverflow = startIndex > 0
    // True when pages exist past the window's right edge. With windowStart 5, usableSlots 4 and 10
    // pages, 9 < 9 is false, so the last page shows as a normal item.
    val hasRightOverflow = startIndex + usableSlots < pageCount - 1
    // With right overflow the window covers usableSlots + 1 indices, the last being the hint;
    // otherwise it is clamped to the last page, so without overflow it spans 0 to pageCount - 1.
    val endIndex =
        if (hasRightOverflow) startIndex + usableSlots
        else (startIndex + usableSlots).coerceAtMost(pageCount - 1)

    for (index in startIndex..endIndex) {
        // A window edge with more pages beyond it shows the overflow hint, unless it is the current page.
        val isHint = (index == endIndex && hasRightOverflow && index != currentPage) ||
                (index == startIndex && hasLeftOverflow && index != currentPage)
        // Keying by page index keeps each item's animation state with its page as the window
        // slides, so an item leaving hint state animates from its own previous progress rather
        // than another slot's.
        key(index) {
            ShapeIndicatorItem(
                index = index,
                pagerState = pagerState,
                isHint = isHint,
                sizes = sizes,
                colors = colors,
                borders = borders,
                glow = glow,
                overflow = overflow,
                selectedShapes = selectedShapes,
                unselectedShapes = unselectedShapes,
                maxItemSize = maxItemSize,
            )
        }
    }
}

/**
 * Draws the indicator for one page. hintProgress and the pager fields are read only inside the
 * draw lambda, so swipes and hint animation frames redraw the item without recomposing it.
 */
@Composable
private fun ShapeIndicatorItem(
    index: Int,
    pagerState: PagerState,
    isHint: Boolean,
    sizes: ShapeIndicatorSizes,
    colors: ShapeIndicatorColors,
    borders: ShapeIndicatorBorders,
    glow: ShapeIndicatorGlow,
    overflow: ShapeIndicatorOverflow,
    selectedShapes: List<RoundedPolygon>,
    unselectedShapes: List<RoundedPolygon>,
    maxItemSize: Dp,
) {
    // Animate hint transitions only when crossing the window boundary.
    val hintProgress by animateFloatAsState(
        targetValue = if (isHint) 1f else 0f,
        label = "hintProgress[$index]"
    )

    // The box is always maxItemSize square; the shape is scaled inside it, so size changes never
    // trigger layout.
    Box(
        modifier = Modifier
            .size(maxItemSize)
            .drawWithCache {
                // The box is square, so this is its side length; the morph is built at this full
                // size and shrunk at draw time.
                val itemSizePx = size.minDimension
                val center = Offset(itemSizePx / 2f, itemSizePx / 2f)

                // Morph from this item's unselected shape (0) to its selected shape (1).
                val startShape = unselectedShapes[index % unselectedShapes.size].scaled(itemSizePx)
                // Shapes are picked by index modulo list length, so a list shorter than the page
                // count repeats: with three shapes, page 4 uses shape 1. Each list must be
                // non-empty, since a zero size makes the modulo throw.
                val endShape = selectedShapes[index % selectedShapes.size].scaled(itemSizePx)
                // The Morph, path and Paint are created when the cache is built, not per frame;
                // the draw lambda only rewrites the path from the morph.
                val morph = Morph(startShape, endShape)

                val composePath = Path()
                // On Android this is the native path that composePath wraps, so writing into
                // androidPath through morph.toPath also changes what drawPath draws with
                // composePath.
                val androidPath = composePath.asAndroidPath()
                // A native Paint carries the blur MaskFilter for the glow; it is reused across
                // frames, and only its filter, stroke width and colour change.
                val nativePaint = Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.STROKE
                }
                // Last blur radius passed to the MaskFilter; re-created only when it changes.
                var lastBlurForFilter = -1f

                // Pager state read here invalidates only drawing on each scroll frame. The code
                // treats a positive offset fraction as movement toward currentPage + 1 and a
                // negative one toward currentPage - 1.
                onDrawBehind {
                    val currentPage = pagerState.currentPage
                    val offset = pagerState.currentPageOffsetFraction

                    // Size interpolation
                    val selectedPageSize = sizes.selectedSize
                    val unselectedPageSize = sizes.unselectedSize
                    // Every property below uses this three-way blend. With offset 0.3, the current
                    // page is 30% of the way from selected to unselected, the next page 30% toward
                    // selected, and the previous page clamps -0.3 to 0 and stays unselected, as do
                    // all other pages.
                    val itemSizeDp = when (index) {
                        currentPage -> lerpSize(
                            selectedPageSize,
                            unselectedPageSize,
                            abs(offset)
                        )

                        currentPage + 1 -> lerpSize(
                            unselectedPageSize,
                            selectedPageSize,
                            offset.coerceIn(0f, 1f)
                        )

                        currentPage - 1 -> lerpSize(
                            unselectedPageSize,
                            selectedPageSize,
                            (-offset).coerceIn(0f, 1f)
                        )

                        else -> unselectedPageSize
                    }

                    // Color interpolation
                    val unselectedColor = colors.unselectedColor
                    val selectedColor = colors.selectedColor
                    // Colour uses the same weights as size, so a page's colour and size reach the
                    // selected values together.
                    val itemColor = when (index) {
                        currentPage -> lerpColor(
                            selectedColor,
                            unselectedColor,
                            abs(offset)
                        )

                        currentPage + 1 -> lerpColor(
                            unselectedColor,
                            selectedColor,
                            offset.coerceIn(0f, 1f)
                        )

                        currentPage - 1 -> lerpColor(
                            unselectedColor,
                            selectedColor,
                            (-offset).coerceIn(0f, 1f)
                        )

                        else -> unselectedColor
                    }

                    // Border width interpolation
                    val selectedBorderWidth = borders.selectedWidth
                    val unselectedBorderWidth = borders.unselectedWidth
                    // Border width, border colour and the three glow values repeat the size blend
                    // with their own selected and unselected values.
                    val itemBorderWidth = when (index) {
                        currentPage -> lerpSize(
                            selectedBorderWidth,
                            unselectedBorderWidth,
                            abs(offset)
                        )

                        currentPage + 1 -> lerpSize(
                            unselectedBorderWidth,
                            selectedBorderWidth,
                            offset.coerceIn(0f, 1f)
                        )

                        currentPage - 1 -> lerpSize(
                            unselectedBorderWidth,
                            selectedBorderWidth,
                            (-offset).coerceIn(0f, 1f)
                        )

                        else -> unselectedBorderWidth
                    }
                    val selectedBorderColor = borders.selectedColor
                    val unselectedBorderColor = borders.unselectedColor
                    val itemBorderColor = when (index) {
                        currentPage -> lerpColor(
                            selectedBorderColor,
                            unselectedBorderColor,
                            abs(offset)
                        )

                        currentPage + 1 -> lerpColor(
                            unselectedBorderColor,
                            selectedBorderColor,
                            offset.coerceIn(0f, 1f)
                        )

                        currentPage - 1 -> lerpColor(
                            unselectedBorderColor,
                            selectedBorderColor,
                            (-offset).coerceIn(0f, 1f)
                        )

                        else -> unselectedBorderColor
                    }

                    // Glow radius interpolation
                    val selectedGlowRadius = glow.selectedRadius
                    val unselectedGlowRadius = glow.unselectedRadius
                    // When radius and blur both come out as 0, the glow pass below is skipped.
                    val itemGlowRadius = when (index) {
                        currentPage -> lerpSize(
                            selectedGlowRadius,
                            unselectedGlowRadius,
                            abs(offset)
                        )

                        currentPage + 1 -> lerpSize(
                            unselectedGlowRadius,
                            selectedGlowRadius,
                            offset.coerceIn(0f, 1f)
                        )

                        currentPage - 1 -> lerpSize(
                            unselectedGlowRadius,
                            selectedGlowRadius,
                            (-offset).coerceIn(0f, 1f)
                        )

                        else -> unselectedGlowRadius
                    }
                    val selectedGlowColor = glow.selectedColor
                    val unselectedGlowColor = glow.unselectedColor
                    val itemGlowColor = when (index) {
                        currentPage -> lerpColor(
                            selectedGlowColor,
                            unselectedGlowColor,
                            abs(offset)
                        )

                        currentPage + 1 -> lerpColor(
                            unselectedGlowColor,
                            selectedGlowColor,
                            offset.coerceIn(0f, 1f)
                        )

                        currentPage - 1 -> lerpColor(
                            unselectedGlowColor,
                            selectedGlowColor,
                            (-offset).coerceIn(0f, 1f)
                        )

                        else -> unselectedGlowColor
                    }
                    // Glow blur interpolation
                    val selectedGlowBlur = glow.selectedBlur
                    val unselectedGlowBlur = glow.unselectedBlur
                    val itemGlowBlur = when (index) {
                        currentPage -> lerpSize(
                            selectedGlowBlur,
                            unselectedGlowBlur,
                            abs(offset)
                        )

                        currentPage + 1 -> lerpSize(
                            unselectedGlowBlur,
                            selectedGlowBlur,
                            offset.coerceIn(0f, 1f)
                        )

                        currentPage - 1 -> lerpSize(
                            unselectedGlowBlur,
                            selectedGlowBlur,
                            (-offset).coerceIn(0f, 1f)
                        )

                        else -> unselectedGlowBlur
                    }

                    // ── Hint interpolation ─────────────────────────────────────────────────
                    // hintProgress is 0f for normal items, 1f for hint items.
                    // When 1, size takes the hint size, the color fades and border and glow vanish.
                    val finalItemSizeDp = lerpSize(itemSizeDp, overflow.hintShapeSize, hintProgress)
                    // The hint target keeps the page's own colour at 0.6 alpha, so hints fade
                    // without changing hue.
                    val finalItemColor = lerpColor(itemColor, itemColor.copy(alpha = 0.6f), hintProgress)
                    // Only the border width is faded for hints; itemBorderColor is used unchanged,
                    // and a 0 width skips the border pass.
                    val finalItemBorderWidth = lerpSize(itemBorderWidth, 0.dp, hintProgress)
                    val finalItemGlowRadius = lerpSize(itemGlowRadius, 0.dp, hintProgress)
                    val finalItemGlowBlur = lerpSize(itemGlowBlur, 0.dp, hintProgress)
                    // ── End hint interpolation ─────────────────────────────────────────────

                    val morphProgress = when (index) {
                        // With offset 0.3 the current page is at 0.7, the next page at 0.3, and
                        // the previous page's -0.3 is clamped to 0.
                        currentPage -> 1f - abs(offset)
                        // Only the neighbour in the swipe direction morphs; the clamp below sets
                        // the other neighbour's progress to 0.
                        currentPage + 1 -> offset
                        currentPage - 1 -> -offset
                        else -> 0f
                    }.coerceIn(0f, 1f)

                    // Clears the previous frame's outline before the morph writes this frame's
                    // outline into the shared path.
                    androidPath.reset()
                    morph.toPath(morphProgress, androidPath)

                    val targetSizePx = finalItemSizeDp.toPx()
                    // Ratio of the wanted drawn size to the box size. Example: box 24dp and target
                    // 16dp give 0.667, so the full-size path is drawn two thirds as large around
                    // the centre.
                    val pathScale = targetSizePx / itemSizePx

                    // Convert once here so the values are ready to use inside the lambda
                    val glowRadiusPx = finalItemGlowRadius.toPx()
                    val glowBlurPx = finalItemGlowBlur.toPx()
                    val borderWidthPx = finalItemBorderWidth.toPx()

                    // Scaling the canvas instead of the path lets glow, fill and border share one
                    // path; widths given in path units are divided by pathScale to come out at
                    // their pixel size.
                    withTransform({
                        scale(scaleX = pathScale, scaleY = pathScale, pivot = center)
                    }) {
                        // ── Glow: blurred stroke under the filled shape ──────────
                        if (glowRadiusPx > 0f || glowBlurPx > 0f) {
                            // 1. Blurred stroke ring (the glow itself)
                            // Compute blur-for-filter inline — no alloc, just arithmetic
                            val blurForFilter = if (pathScale > 0f) glowBlurPx / pathScale else glowBlurPx
                            // A new MaskFilter is made only when the blur value changes;
                            // lastBlurForFilter starts at -1, so the first glow draw always sets
                            // one.
                            if (blurForFilter != lastBlurForFilter) {
                                nativePaint.maskFilter = safeBlurMaskFilter(blurForFilter)
                                lastBlurForFilter = blurForFilter
                            }
                            // A stroke twice the glow radius reaches one radius outside the
                            // outline; dividing by pathScale keeps that radius on screen, e.g. 4px
                            // at scale 0.5 gives a 16-unit stroke drawn 8px wide.
                            nativePaint.strokeWidth = (glowRadiusPx * 2f) / pathScale
                            nativePaint.color = itemGlowColor.toArgb()
                            // Drawn through the native canvas so the Paint's mask filter applies;
                            // that canvas still carries the scale from withTransform.
                            drawContext.canvas.nativeCanvas.drawPath(androidPath, nativePaint)
                        }

                        // 2. Filled shape on top: this solid-colour fill paints over the
                        //    inner half of the blurred stroke, producing a clean outline halo.
                        drawPath(
                            path = composePath,
                            color = finalItemColor,
                        )

                        // 3. Optional border on top — same path / transform as glow & fill
                        if (borderWidthPx > 0f) {
                            // Example: a 2px border at pathScale 0.667 becomes a 3-unit stroke,
                            // which the canvas scale draws 2px wide.
                            val strokeWidthPx = borderWidthPx / pathScale
                            drawPath(
                                path = composePath,
                                color = itemBorderColor,
                                style = Stroke(width = strokeWidthPx),
                            )
                        }
                    }
                }
            },
    )
}
