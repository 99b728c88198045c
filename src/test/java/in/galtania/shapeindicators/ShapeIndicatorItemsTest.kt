package `in`.galtania.shapeindicators

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.rectangle
import androidx.graphics.shapes.star
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/**
 * NATIVE graphics mode makes view.draw paint real pixels, which every pixel check here depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShapeIndicatorItemsTest {
    /**
     * Not a rule by itself: it runs only inside the chain below, after the activity is registered.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // Without a resource APK Robolectric knows no activity, so ComponentActivity is registered
    // before the compose rule launches it.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager)
                    .addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    // The selected shape already fills a unit square; the unselected star is centred on (0, 0).
    private val square = RoundedPolygon.rectangle(1f, 1f, centerX = 0.5f, centerY = 0.5f)
    private val star = RoundedPolygon.star(5)
    /**
     * Set when show composes; calling scroll before show throws, because the property is not yet
     * initialized.
     */
    private lateinit var state: PagerState

    // Items are 40 px boxes (mdpi) laid 16 px apart inside a 16 px padding.
    private fun show(
        pages: Int,
        overflow: ShapeIndicatorOverflow = ShapeIndicatorOverflow(false, 0, 0.dp),
        borders: ShapeIndicatorBorders = ShapeIndicatorBorders(0.dp, 0.dp, Color.Green, Color.Green),
        glow: ShapeIndicatorGlow =
            ShapeIndicatorGlow(0.dp, 0.dp, Color.Magenta, Color.Magenta, 0.dp, 0.dp),
        unselectedShapes: List<RoundedPolygon> = listOf(star),
        shuffleShapes: Boolean = false,
    ) = compose.setContent {
        state = rememberPagerState { pages }
        Column {
            HorizontalPager(state, Modifier.size(100.dp)) {}
            // The white background is what shape() treats as empty. The 16 dp padding puts the
            // first item at x = 16.
            Row(
                Modifier.testTag("row").background(Color.White).padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                ShapeIndicatorItems(
                    pagerState = state,
                    sizes = ShapeIndicatorSizes(40.dp, 20.dp),
                    colors = ShapeIndicatorColors(Color.Red, Color.Blue),
                    borders = borders,
                    glow = glow,
                    overflow = overflow,
                    shapes = IndicatorShapes(listOf(square), unselectedShapes),
                    shuffleShapes = shuffleShapes,
                )
            }
        }
    }

    private fun scroll(page: Int, offset: Float = 0f) {
        // scrollToPage suspends, and waitForIdle lets recomposition and drawing catch up before
        // any pixel is read.
        runBlocking { state.scrollToPage(page, offset) }
        compose.waitForIdle()
    }

    /** The drawn pixels of the row, from the activity's view drawn on a software canvas. */
    private fun row(): Bitmap {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // Crops the screen to the row. At mdpi, px equal dp, so the offsets below are in dp.
        val bounds = compose.onNodeWithTag("row").fetchSemanticsNode().boundsInWindow
        return Bitmap.createBitmap(
            screen, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt()
        )
    }

    /**
     * Each item takes a 56 px stride, a 40 px box plus 16 px spacing. With 4 items the row is 16 +
     * 4 * 56 = 240 px wide, and (240 - 16) / 56 = 4.
     */
    private fun items(): List<Bitmap> = row().let { row ->
        (0 until (row.width - 16) / 56).map { Bitmap.createBitmap(row, 16 + it * 56, 16, 40, 40) }
    }

    /** Bounds of the pixels that are not the white background. */
    private fun Bitmap.shape(): Rect {
        // Starts inverted, so the first union sets it outright. If nothing is drawn it stays
        // inverted and height() is negative.
        val drawn = Rect(width, height, 0, 0)
        for (y in 0 until height) for (x in 0 until width) {
            // Any pixel that is not exactly white counts, including anti-aliased edges.
            if (getPixel(x, y) != Color.White.toArgb()) drawn.union(Rect(x, y, x + 1, y + 1))
        }
        return drawn
    }

    private fun assertColor(expected: Color, actual: Int) {
        val e = expected.toArgb()
        // Checks the four 8-bit channels at shifts 0, 8, 16 and 24 separately, each within 2, to
        // allow for blending round-off.
        val close = (0..24 step 8).all { abs((e shr it and 255) - (actual shr it and 255)) <= 2 }
        assertTrue("expected ${Integer.toHexString(e)}, got ${Integer.toHexString(actual)}", close)
    }

    private fun heights() = items().map { it.shape().height() }

    /**
     * (20, 20) is the centre of a 40 px item.
     */
    private fun center(item: Bitmap) = item.getPixel(20, 20)

    // Job: one item per page, the current one drawn selected and the others unselected, each
    // shape centred in its box.
    @Test
    fun drawsOneItemPerPageWithTheCurrentOneSelected() {
        show(pages = 4)
        scroll(2)
        val items = items()
        assertEquals(4, items.size)
        items.forEachIndexed { index, item ->
            if (index == 2) {
                assertEquals(Rect(0, 0, 40, 40), item.shape())
                assertColor(Color.Red, center(item))
                assertColor(Color.Red, item.getPixel(1, 1))
            } else {
                // A 20 px shape centred in a 40 px box starts at (40 - 20) / 2 = 10.
                assertEquals(Rect(10, 10, 30, 30), item.shape())
                assertColor(Color.Blue, center(item))
                // A star leaves the corners of its bounds empty.
                assertColor(Color.White, item.getPixel(11, 11))
            }
        }
    }

    // Job: during a swipe the current item and the neighbour in the swipe direction take
    // in-between size, colour and shape; the opposite neighbour stays as unselected as item 3.
    @Test
    fun followsThePagerTowardTheSwipeDirectionOnly() {
        show(pages = 4)
        scroll(1, 0.3f)
        var items = items()
        // 34 = 40 - 0.3 * 20 and 26 = 20 + 0.3 * 20. Items 0 and 3 stay at the unselected 20.
        assertEquals(listOf(20, 34, 26, 20), heights())
        assertColor(lerp(Color.Red, Color.Blue, 0.3f), center(items[1]))
        assertColor(lerp(Color.Blue, Color.Red, 0.3f), center(items[2]))
        // sameAs needs identical pixels, so item 0 is fully unselected.
        assertTrue(items[0].sameAs(items[3]))

        scroll(1, -0.3f)
        items = items()
        // A negative offset leans toward page 0, so item 0 grows instead of item 2.
        assertEquals(listOf(26, 34, 20, 20), heights())
        assertColor(lerp(Color.Blue, Color.Red, 0.3f), center(items[0]))
        assertTrue(items[2].sameAs(items[3]))
    }

    // Job: border and glow, each in its own colour around the shape; a glow with no blur draws as
    // a plain ring, and a blurred one spreads beyond its radius.
    @Test
    fun drawsBorderAndGlowAroundTheShape() {
        show(
            pages = 2,
            borders = ShapeIndicatorBorders(4.dp, 0.dp, Color.Green, Color.Green),
            glow = ShapeIndicatorGlow(6.dp, 2.dp, Color.Magenta, Color.Cyan, 0.dp, 4.dp),
        )
        val row = row()
        // The selected item's box runs from 16 to 56; the border straddles its edge and the glow
        // reaches 6 px beyond it.
        assertColor(Color.Red, row.getPixel(36, 36))
        // A 4 px border straddling the edge at 16 covers 14 to 18, so x = 17 falls on the border
        // rather than the fill.
        assertColor(Color.Green, row.getPixel(17, 36))
        // The glow covers 10 to 16, and x = 12 lies outside the border's 14.
        assertColor(Color.Magenta, row.getPixel(12, 36))
        // x = 8 is beyond the glow's reach at 10.
        assertColor(Color.White, row.getPixel(8, 36))
        // The unselected glow's ring ends 2 px beyond the star's bounds at 10; its blur goes further.
        assertTrue(items()[1].shape().top < 6)
    }

    // Job: the overflow window shows maxVisibleItems items and slides with the pager; an edge item
    // with pages beyond it is a faded hint, and the current page is not.
    @Test
    fun slidesTheOverflowWindowWithHintsAtItsEdges() {
        show(pages = 10, overflow = ShapeIndicatorOverflow(true, 5, 10.dp))
        // Item 4 is a hint because pages 5 to 9 lie beyond it. Item 0 has no page before it, so it
        // is full size.
        assertEquals(listOf(40, 20, 20, 20, 10), heights())
        // The hint is drawn at 0.6 alpha over the white background.
        assertColor(Color.Blue.copy(alpha = 0.6f).compositeOver(Color.White), center(items()[4]))
        scroll(4)
        // Page 4 is shown in the window's fourth slot, and both edge items are hints.
        assertEquals(listOf(10, 20, 20, 40, 10), heights())
        scroll(9)
        // The right edge holds the current page, so it is not a hint.
        assertEquals(listOf(10, 20, 20, 20, 40), heights())
        // Sliding left keeps one page to the left of the current one.
        scroll(5)
        // The window now covers pages 4 to 8, with page 4 as a hint to the left of current page 5.
        assertEquals(listOf(10, 40, 20, 20, 10), heights())
    }

    // Job: shuffled shapes keep their places across recompositions.
    @Test
    fun keepsShuffledShapesAcrossRecompositions() {
        // Six different unselected shapes, so a different order would show up in the pixels.
        show(pages = 4, unselectedShapes = (3..8).map { RoundedPolygon(it) }, shuffleShapes = true)
        val before = row()
        scroll(1)
        scroll(0)
        assertTrue(row().sameAs(before))
    }

    // The window's edges: fewer pages than maxVisibleItems, a jump to the last page and back, and
    // a window so small that the current page sits at its edge.
    @Test
    fun showsEveryPageWhenFewerThanMaxVisibleItems() {
        show(pages = 3, overflow = ShapeIndicatorOverflow(true, 5, 10.dp))
        // With 3 pages under the limit of 5, every page shows and none is a hint.
        assertEquals(listOf(40, 20, 20), heights())
        scroll(2)
        assertEquals(listOf(20, 20, 40), heights())
    }

    @Test
    fun slidesToTheEndsOnAJumpToTheLastPageAndBack() {
        show(pages = 10, overflow = ShapeIndicatorOverflow(true, 5, 10.dp))
        scroll(9)
        assertEquals(listOf(10, 20, 20, 20, 40), heights())
        scroll(0)
        assertEquals(listOf(40, 20, 20, 20, 10), heights())
    }

    @Test
    fun neverDrawsTheCurrentPageAsAHint() {
        show(pages = 10, overflow = ShapeIndicatorOverflow(true, 2, 10.dp))
        scroll(3)
        // The current page sits at the window's left edge with pages 0 to 2 before it, yet it
        // stays full size; only item 1 is a hint.
        assertEquals(listOf(40, 10), heights())
    }
}
