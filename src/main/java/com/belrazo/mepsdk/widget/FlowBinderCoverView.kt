/*
 * Draws the image clipped to a pointy-top hexagon, with a border and, in progress mode, an outer
 * hexagonal track plus an indicator running clockwise from the top vertex. All drawing state is
 * cached: updatePaints sets stroke widths, colors and corner rounding, updateShapes builds the
 * paths and clipRect from size and padding, and updateImageShader fits the drawable into clipRect
 * as a bitmap shader. Size and style changes run all three in that order, padding changes run the
 * last two, and image changes run only the shader step, which reads clipRect from updateShapes.
 * onDraw only paints the cached paths, and the stateless geometry lives in the companion object.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * 将图片裁剪为六边形显示，可选显示外圈进度条
 */
class FlowBinderCoverView : AppCompatImageView {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    /**
     * Built by updateShapes from the current size; onDraw reads imagePath and borderPath with no
     * flag check, so they must exist from a non-zero size change before drawing.
     */
    private lateinit var imagePath: Path
    private lateinit var borderPath: Path
    /**
     * Assigned only in progress mode (isShowShadow), and the indicator path only when isDashed is
     * also on; onDraw reads each under those same flags.
     */
    private lateinit var progressTrackPath: Path
    private lateinit var progressIndicatorPath: Path
    /**
     * Last size from onSizeChanged; while either is 0 the update methods return early.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    private val imagePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val progressTrackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val progressIndicatorPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Round caps also shape the indicator's ends, including the zero-length start segment
        // roundedProgressPath builds for zero progress.
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Style state written by setBorderWidth, setProgress and onSizeChanged, and read by every
     * update method and onDraw.
     */
    private val shapeStyle: ShapeStyle = ShapeStyle()
    /**
     * Bounding box of the image hexagon, replaced on each updateShapes; the shader scales and
     * offsets the bitmap to it.
     */
    private var clipRect: RectF = RectF(0f, 0f, 0f, 0f)

    /**
     * 依 View 的尺寸更新图片着色器
     */
    private fun updateImageShader() {
        // The size check comes first, so a call before the first layout returns without touching
        // the bitmap, the paint or clipRect.
        if (viewHeight <= 0 || viewWidth <= 0) return

        // If no bitmap can be made, the previous shader stays in place.
        val bitmap = HexagonPaths.drawableToBitmap(drawable) ?: return
        val shaderMatrix = Matrix()
        // A shader is anchored at the canvas origin, so this moves the bitmap's corner to
        // clipRect's top-left.
        shaderMatrix.setTranslate(clipRect.left, clipRect.top)
        // extractThumbnail scales and center-crops to exactly the clip size, so the bitmap covers
        // the hexagon's bounding box; CLAMP only fills the fraction of a pixel lost by toInt.
        val scaledBitmap =
            ThumbnailUtils.extractThumbnail(bitmap, clipRect.width().toInt(), clipRect.height().toInt())
        val shader = BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(shaderMatrix)
        imagePaint.shader = shader
    }

    /**
     * 更新进度条 + 背景 + 外描边 Shape
     */
    private fun updateShapes() {
        if (viewHeight <= 0 || viewWidth <= 0) return

        // Vertical inset per unit of horizontal inset, about 1.1547, so every inset keeps the rect
        // at the hexagon's width:height of √3:2.
        val viewRate = 2f / sqrt(3f)

        var targetRect = RectF()
        targetRect.set(paddingLeft.toFloat(), paddingTop.toFloat(), (viewWidth - paddingRight).toFloat(), (viewHeight - paddingBottom).toFloat())
        // Largest side s that fits: the hexagon needs √3·s of width and 2·s of height. For a
        // 300×400 content area, s = min(173.2, 200) = 173.2, and the inset leaves 300×346.4, with
        // 26.8 taken off top and bottom.
        val minEdge = (targetRect.width() / sqrt(3.0)).toFloat().coerceAtMost(targetRect.height() / 2)
        targetRect.inset((targetRect.width() - minEdge * sqrt(3.0f)) / 2, (targetRect.height() - minEdge * 2) / 2)

        // Progress mode, from outside in: track, a gap of padding, then the image. Insetting by
        // half the track stroke puts the track's center line here, so its outer edge touches the
        // fitted rect.
        if (shapeStyle.isShowShadow) {
            val spacing = shapeStyle.padding / 2
            targetRect.inset(spacing, spacing * viewRate)
            progressTrackPath = HexagonPaths.hexagonPath(targetRect)
            if (shapeStyle.isDashed) {
                // A progress of exactly 1 uses the closed hexagon; any other value builds the
                // partial path, whose arcs use 1.5 times the radius the paint rounds with.
                progressIndicatorPath = if (shapeStyle.dimAlpha == 1f) {
                    HexagonPaths.hexagonPath(targetRect)
                } else {
                    // 圆角半径转边界
                    HexagonPaths.roundedProgressPath(
                        targetRect,
                        shapeStyle.dimAlpha,
                        shapeStyle.radius * 1.5f,
                    )
                }
            }
            // 减去图片内缩
            targetRect.inset(shapeStyle.padding, shapeStyle.padding * viewRate)
            // 减去轨道内缩
            targetRect.inset(spacing, spacing * viewRate)
        }
        // 边框路径 = targetRect 的内缩
        targetRect.inset(shapeStyle.strokeWidth / 2, shapeStyle.strokeWidth / 2 * viewRate)
        // The border stroke is centered on a path half a stroke inside the rect, so its outer edge
        // lands on the rect edge; the rect is then grown back so the image reaches that edge and
        // the border covers its rim.
        borderPath = HexagonPaths.hexagonPath(targetRect)
        // 图片区域向外扩展
        targetRect.inset(-shapeStyle.strokeWidth / 2, -shapeStyle.strokeWidth / 2 * viewRate)
        clipRect = targetRect
        imagePath = HexagonPaths.hexagonPath(targetRect)
    }

    /**
     * Image and border corners shrink to 4/6 of radius in progress mode: with radius 15 that is
     * 10. Track and indicator both stroke at padding, so the indicator lies exactly over the
     * track.
     */
    private fun updatePaints() {
        // 图片路径效果
        imagePaint.pathEffect = if (shapeStyle.isShowShadow) {
            CornerPathEffect(shapeStyle.radius * 4 / 6)
        } else {
            CornerPathEffect(shapeStyle.radius)
        }

        // 边框画笔设置
        borderPaint.pathEffect = if (shapeStyle.isShowShadow) {
            CornerPathEffect(shapeStyle.radius * 4 / 6)
        } else {
            CornerPathEffect(shapeStyle.radius)
        }
        borderPaint.strokeWidth = shapeStyle.strokeWidth
        borderPaint.color = shapeStyle.shadowColor

        // 进度轨道画笔设置
        progressTrackPaint.pathEffect = CornerPathEffect(shapeStyle.radius)
        progressTrackPaint.strokeWidth = shapeStyle.padding
        progressTrackPaint.color = shapeStyle.borderColor

        // 进度指示器画笔设置
        progressIndicatorPaint.pathEffect = CornerPathEffect(shapeStyle.radius)
        progressIndicatorPaint.strokeWidth = shapeStyle.padding
        progressIndicatorPaint.color = shapeStyle.highlightColor
    }

    /**
     * Stateless geometry; every path uses the same vertex order, clockwise from the top vertex.
     */
    companion object HexagonPaths {
        /**
         * 计算六边形 Path
         */
        private fun hexagonPath(targetRect: RectF): Path {
            val hexagonPath = Path()
            hexagonPath.reset()
            // Joins vertices 0 to 5 and closes back to 0. Because the rect is √3:2, all six sides
            // have length height/2: the vertical sides span the middle half of the height, and
            // each slanted side has dx = √3·s/2, dy = s/2.
            for (i in 0 until 6) {
                val hexVertex = getHexVertex(targetRect, i)
                if (i == 0) hexagonPath.moveTo(hexVertex.x, hexVertex.y) else {
                    hexagonPath.lineTo(hexVertex.x, hexVertex.y)
                    if (i == 5) hexagonPath.close()
                }
            }
            return hexagonPath
        }

        /**
         * 计算圆角六边形进度条 Path
         */
        private fun roundedProgressPath(
            targetRect: RectF,
            progressValue: Float,
            radius: Float,
        ): Path {
            // 初始化 pathProgress
            val pathProgress = Path()
            // progressValue is a fraction of the perimeter, starting at the middle of the top
            // corner arc and running clockwise. Each side's share of 1/6 splits into the second
            // half of its start corner (cornerRate), the straight part (edgeRate) and the first
            // half of its end corner. A 120° corner of radius r is tangent r/√3 from its vertex
            // and height/2 is the side length, so halfArcEdgeRatio is the part of each side an arc
            // replaces at each end.
            pathProgress.reset()

            // 计算圆弧占边比例
            val radiusEdgeRatio = radius / sqrt(3f)
            // 计算两个顶点圆弧中点连线缩进比例
            val halfArcEdgeRatio = radiusEdgeRatio.let { it / (targetRect.height() / 2) }
            // 计算一个边角的进度占比
            val cornerRate = halfArcEdgeRatio / 6
            // 计算一条边的进度占比
            val edgeRate = (1f / 6f) - (2 * cornerRate)
            // 获取左上顶点坐标
            var vertex = getHexVertex(targetRect, 0)
            // 获取左上顶点圆弧旋转角
            var cornerRect = getCornerRect(vertex, radius, 0)
            // 初始化当前位置
            var progressed = progressValue

            // Example: height 200 (side 100) and radius 17.32 give halfArcEdgeRatio 0.1,
            // cornerRate 0.0167 and edgeRate 0.1333. Progress 0.25 spends 1/6 on side 0, then
            // 0.0167 on the corner half of side 1, leaving 0.0667, half of edgeRate, so the path
            // stops midway down the right side's straight part.
            if (progressed != 0f) {
                for (i in 0 until 6) {
                    if (progressed < cornerRate) {
                        // The sweep scales from 0 to 30° by the part of the half-corner left; -90
                        // + 60·i is the midpoint of vertex i's arc, so this draws its second half.
                        pathProgress.addArc(cornerRect, -90f + (60f * i), (30f * progressed) / cornerRate)
                        break
                    } else {
                        pathProgress.addArc(cornerRect, -90f + (60f * i), 30f)
                        progressed -= cornerRate
                    }
                    // 获取顶点坐标
                    val vertexBeg = vertex
                    // For i = 5 this asks for position 6, which getHexVertex maps back to the top
                    // vertex, closing the loop.
                    val vertexEnd = getHexVertex(targetRect, i + 1)
                    vertex = vertexEnd
                    // 获取两个顶点圆弧中点连线
                    val edgeRect = getEdgeRect(vertexBeg, vertexEnd, halfArcEdgeRatio)
                    // 起始点移动到连线起点
                    pathProgress.lineTo(edgeRect.left, edgeRect.top)
                    // 尚未越过第一个顶点圆弧
                    if (progressed < edgeRate) {
                        // 计算当前直线区间总进度占比
                        val localRate = progressed / edgeRate
                        // 计算直线区间当前进度坐标
                        val progressPoint =
                                PointF(edgeRect.left + localRate * edgeRect.width(), edgeRect.top + localRate * edgeRect.height())
                        // 当前位置移动到连线起点，并添加连线剩余部分
                        pathProgress.lineTo(progressPoint.x, progressPoint.y)
                        break
                    } else {
                        // Whole straight part covered; the next arc is the first half of vertex
                        // i+1's corner, starting 30° before its midpoint at -60 + 60·i.
                        pathProgress.lineTo(edgeRect.right, edgeRect.bottom)
                        progressed -= edgeRate
                        // 获取下一个边角矩形
                        cornerRect = getCornerRect(vertex, radius, i + 1)
                        // 越过第二个顶点圆弧时
                        if (progressed < cornerRate) {
                            // 修改圆弧的起始角和终点角
                            pathProgress.addArc(cornerRect, -60f + (60f * i), (30f * progressed) / cornerRate)
                            break
                        } else {
                            pathProgress.addArc(cornerRect, -60f + (60f * i), 30f)
                            progressed -= cornerRate
                        }
                    }
                }
            } else {
                // Zero progress still yields a path: a zero-length segment at the top arc's
                // midpoint, the point every other value starts from.
                pathProgress.moveTo(cornerRect.centerX(), cornerRect.top)
                pathProgress.rLineTo(0f, 0f)
            }
            return pathProgress
        }

        /**
         * Drawable 转 Bitmap
         */
        private fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            // Returns null for no drawable or a failed allocation; the caller then keeps the old
            // shader.
            if (drawable == null) {
                return null
            }
            // A BitmapDrawable's own bitmap is returned at its own size; the shader step rescales
            // it.
            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }
            // Drawables reporting no intrinsic size (0 or less) are rasterized at 1×1 px.
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 1
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
            val bitmap = try {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            } catch (e: OutOfMemoryError) {
                return null
            }
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        /**
         * 获取指定位置的顶点坐标
         */
        private fun getHexVertex(targetRect: RectF, pos: Int): PointF {
            // Positions 0 to 5 run clockwise from the top middle, with the side vertices at 1/4
            // and 3/4 of the height; any other position, including 6, gives the top vertex.
            return when (pos) {
                0 -> PointF((targetRect.left + targetRect.right) / 2, targetRect.top)
                1 -> PointF(targetRect.right, targetRect.top + (targetRect.bottom - targetRect.top) * 1 / 4)
                2 -> PointF(targetRect.right, targetRect.top + (targetRect.bottom - targetRect.top) * 3 / 4)
                3 -> PointF((targetRect.left + targetRect.right) / 2, targetRect.bottom)
                4 -> PointF(targetRect.left, targetRect.top + (targetRect.bottom - targetRect.top) * 3 / 4)
                5 -> PointF(targetRect.left, targetRect.top + (targetRect.bottom - targetRect.top) * 1 / 4)
                else -> PointF((targetRect.left + targetRect.right) / 2, targetRect.top)
            }
        }

        /**
         * 获取顶点圆弧矩形
         *
         * @param beginPoint 顶点坐标
         * @param arcRadius 圆弧半径
         * @param pos 顶点所在位置
         * @return 圆弧矩形
         */
        private fun getCornerRect(beginPoint: PointF, arcRadius: Float, pos: Int): RectF {
            // Moves from the vertex inward to the center of the radius-r circle tangent to both
            // sides. For a 120° corner that center is 2r/√3 away: straight down or up at top and
            // bottom, and (±r, ±r/√3) at the side vertices, whose length is also 2r/√3.
            val cpPoint = PointF(beginPoint.x, beginPoint.y)
            when (pos) {
                0 -> cpPoint.offset(0f, 2 * arcRadius / sqrt(3f))
                1 -> cpPoint.offset(-arcRadius, arcRadius / sqrt(3f))
                2 -> cpPoint.offset(-arcRadius, -arcRadius / sqrt(3f))
                3 -> cpPoint.offset(0f, -2 * arcRadius / sqrt(3f))
                4 -> cpPoint.offset(arcRadius, -arcRadius / sqrt(3f))
                5 -> cpPoint.offset(arcRadius, arcRadius / sqrt(3f))
                else -> cpPoint.offset(0f, 2 * arcRadius / sqrt(3f))
            }
            val x = cpPoint.x
            val y = cpPoint.y
            return RectF(
                    x - arcRadius,
                    y - arcRadius,
                    x + arcRadius,
                    y + arcRadius,
            )
        }

        /**
         * 获取两个顶点圆弧中点连线
         *
         * @param beginPoint 起始顶点坐标
         * @param endPoint 终点顶点坐标
         * @param halfArcEdgeRatio 圆弧边线中点缩进比例
         * @return 连线长度
         */
        private fun getEdgeRect(beginPoint: PointF, endPoint: PointF, halfArcEdgeRatio: Float): RectF {
            // 计算两个顶点圆弧中点缩进偏移量
            val beginDx = ((endPoint.x - beginPoint.x) * halfArcEdgeRatio)
            val beginDy = ((endPoint.y - beginPoint.y) * halfArcEdgeRatio)
            val endDx = ((endPoint.x - beginPoint.x) * halfArcEdgeRatio)
            val endDy = ((endPoint.y - beginPoint.y) * halfArcEdgeRatio)
            // The RectF only holds a segment: (left, top) is the begin vertex moved toward the end
            // by halfArcEdgeRatio of the side, and (right, bottom) the end vertex moved back by
            // the same amount. The values are not sorted, so width() and height() act as signed dx
            // and dy for the interpolation in roundedProgressPath.
            return RectF(
                    beginPoint.x + beginDx,
                    beginPoint.y + beginDy,
                    endPoint.x - endDx,
                    endPoint.y - endDy,
            )
        }
    }

    /**
     * 设置六边形边框大小
     * @param borderWidth 边框大小 单位： px
     */
    fun setBorderWidth(borderWidth: Float) {
        // Turns progress mode off, so only the image and border are drawn; the shader runs last
        // because it reads clipRect from updateShapes.
        shapeStyle.strokeWidth = borderWidth
        shapeStyle.isShowShadow = false
        updatePaints()
        updateShapes()
        updateImageShader()
        invalidate()
    }

    /**
     * 更新进度条
     */
    fun setProgress(
        borderWidth: Float,
        strokeWidth: Float,
        trackColor: Int,
        hasIndicator: Boolean,
        indicatorColor: Int,
        progress: Float,
    ) {
        // The parameters map onto style fields: borderWidth is the border stroke, strokeWidth
        // becomes padding (both track stroke width and gap to the image), hasIndicator is
        // isDashed, and progress is dimAlpha, the perimeter fraction the indicator covers.
        shapeStyle.strokeWidth = borderWidth
        shapeStyle.padding = strokeWidth
        shapeStyle.isShowShadow = true
        shapeStyle.isDashed = hasIndicator
        shapeStyle.borderColor = trackColor
        shapeStyle.highlightColor = indicatorColor
        shapeStyle.dimAlpha = progress
        updatePaints()
        updateShapes()
        updateImageShader()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val drawable = drawable
        // With no drawable, or one reporting a zero size, nothing is drawn at all, border and
        // progress included.
        if (drawable == null || drawable.intrinsicWidth == 0 || drawable.intrinsicHeight == 0) return

        // Image first so the border overlaps its rim, then track and indicator in the outer band.
        canvas.drawPath(imagePath, imagePaint)
        canvas.drawPath(borderPath, borderPaint)
        if (shapeStyle.isShowShadow) {
            canvas.drawPath(progressTrackPath, progressTrackPaint)
            if (shapeStyle.isDashed) {
                canvas.drawPath(progressIndicatorPath, progressIndicatorPaint)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)

        when {
            // Width fixed and height open: height = ceil(width·2/√3), so 300 gives 347, the
            // hexagon's height for that width.
            widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.AT_MOST -> {
                // 限定宽度，高度根据宽度比例调整
                val specWidth = MeasureSpec.getSize(widthMeasureSpec)
                setMeasuredDimension(specWidth, ceil(specWidth.toDouble() * 2f / sqrt(3.0)).toInt())
            }
            // Height fixed and width open: width = ceil(height·√3/2), so 400 gives 347.
            widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.EXACTLY -> {
                // 限定高度，宽度根据高度比例调整
                val specHeight = MeasureSpec.getSize(heightMeasureSpec)
                setMeasuredDimension(ceil(specHeight.toDouble() * sqrt(3.0) / 2f).toInt(), specHeight)
            }
            else -> {
                // Every other pair of modes uses the normal image measuring.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        // Corner radius is 5% of the shorter side, 15 px for 300×347; it is set before
        // updatePaints, which reads it.
        shapeStyle.radius = (w.coerceAtMost(h) * 0.05f)

        updatePaints()
        updateShapes()
        updateImageShader()
    }

    /**
     * Image changes leave the paths alone and only rebuild the shader for the new drawable.
     */
    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        updateImageShader()
        invalidate()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateImageShader()
        invalidate()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        updateImageShader()
        invalidate()
    }

    /**
     * Padding shrinks the content area, so the paths and clipRect are rebuilt before the shader.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        updateShapes()
        updateImageShader()
        invalidate()
    }

    override fun setPaddingRelative(start: Int, top: Int, end: Int, bottom: Int) {
        super.setPaddingRelative(start, top, end, bottom)
        updateShapes()
        updateImageShader()
        invalidate()
    }
}
