package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtils
import com.brivitra.patientengagement.core.utilities.color.HexColorFormat

/**
 * MyChartEditTextView is a custom view that includes a MyChartTextView hint and an EditText.
 */
class MyChartEditTextView : LinearLayout {
    lateinit var hint: MyChartTextView
    lateinit var editText: EditText

    /**
     * These are lazy because they need the view's context and are first read during drawing, after
     * construction has finished.
     */
    private val borderPaint: Paint by lazy { createBorderPaint(this) }
    private val backgroundPaint: Paint by lazy { createBackgroundPaint() }
    private val radius: Float by lazy { computeRadius(this) }
    private val borderStrokeWidth: Float by lazy { computeBorderStrokeWidth(this) }

    /**
     * Sets the hint text for the EditText.
     *
     * @param strResId The resource ID of the string to set as the hint.
     */
    @Suppress("Unused")
    fun setHint(strResId: Int) {
        hint.setText(strResId)
        // The hint is shown by a separate view, so the EditText gets the same text as its content
        // description for accessibility.
        editText.contentDescription = context.getString(strResId)
        updateHintVisibility()
    }

    /**
     * Sets the hint text for the EditText.
     *
     * @param value The string to set as the hint.
     */
    @Suppress("Unused")
    fun setHint(value: String) {
        hint.text = value
        editText.contentDescription = value
        updateHintVisibility()
    }

    /**
     * Updates the visibility of the hint view based on whether the hint text is blank.
     */
    private fun updateHintVisibility() {
        // A blank hint is removed from layout (GONE), so it takes no space above the EditText.
        hint.visibility = if (hint.text.isBlank()) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Applies the text style to the EditText.
         *
         * @param editText The EditText to apply the style to.
         * @param textStyle The ITextStyle to apply.
         */
        private fun applyTextStyleTo(editText: EditText, textStyle: ITextStyle) {
            editText.setTextColor(textStyle.getTextColor(false))
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.getTextSize())
            editText.typeface = textStyle.getFont().typeface
        }

        /**
         * Creates a Paint object for the background.
         *
         * @return The Paint object for the background.
         */
        private fun createBackgroundPaint(): Paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.WHITE
        }

        /**
         * Creates a Paint object for the border.
         *
         * @param view The MyChartEditTextView to create the border paint for.
         * @return The Paint object for the border.
         */
        private fun createBorderPaint(view: MyChartEditTextView): Paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            // Reading borderStrokeWidth here forces that lazy value first, so the stroke width is
            // always in pixels for this view's density.
            strokeWidth = view.borderStrokeWidth
            // Parsed as RRGGBBAA; six hex digits carry no alpha, so the border is opaque, and
            // black is the fallback if parsing fails.
            color = ColorUtils.parseHexColor("#dbdbdb", HexColorFormat.RRGGBBAA) ?: Color.BLACK
        }

        /**
         * Computes the radius for the border.
         *
         * @param view The MyChartEditTextView to compute the radius for.
         * @return The radius for the border.
         */
        private fun computeRadius(view: MyChartEditTextView): Float = UiUtil.convertDpToPixels(view.context, 4f)

        /**
         * Computes the border stroke width.
         *
         * @param view The MyChartEditTextView to compute the border stroke width for.
         * @return The border stroke width for the specified MyChartEditTextView.
         */
        private fun computeBorderStrokeWidth(view: MyChartEditTextView): Float = UiUtil.convertDpToPixels(view.context, 1f)
    }

    /**
     * Constructor for the MyChartEditTextView.
     *
     * @param context The context of the view.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
     */
    @Suppress("Unused")
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context, attrs)
        applyBodyTextStyle()
    }

    /**
     * Constructor for the MyChartEditTextView.
     *
     * @param context The context of the view.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    @Suppress("Unused")
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
        applyBodyTextStyle()
    }

    /**
     * Constructor for the MyChartEditTextView.
     *
     * @param context The context of the view.
     */
    @Suppress("Unused")
    constructor(context: Context?) : super(context) {
        initViews(context, null)
        applyBodyTextStyle()
    }

    /**
     * Applies the body text style to the EditText.
     */
    private fun applyBodyTextStyle() {
        applyTextStyleTo(editText, MyChartTextView.getTextStyle(
            FontRamp.Body))
    }

    /**
     * Initializes the views of the MyChartEditTextView.
     */
    private fun initViews(context: Context?, attrs: AttributeSet?) {
        // With a null context nothing is built, and hint and editText stay uninitialized;
        // applyBodyTextStyle right after would then throw on the lateinit access.
        if (context == null) return

        // LinearLayout skips onDraw by default; this is needed for the rounded background and
        // border to be painted.
        setWillNotDraw(false)
        orientation = VERTICAL

        // The 12dp sides and 6dp top and bottom keep the content inside the rounded border.
        setPadding(
            UiUtil.convertDpToPixels(context, 12f).toInt(),
            UiUtil.convertDpToPixels(context, 6f).toInt(),
            UiUtil.convertDpToPixels(context, 12f).toInt(),
            UiUtil.convertDpToPixels(context, 6f).toInt()
        )

        hint = MyChartTextView(context).apply {
            this.setFontRamp(FontRamp.Subtle)
        }
        // The XML attributes are passed on so that android:hint and other EditText attributes set
        // on this view reach the inner EditText.
        editText = if (attrs != null) EditText(context, attrs) else EditText(context)
        editText.apply {
            // A generated id gives the inner EditText its own id, apart from any id in the shared
            // XML attributes.
            id = View.generateViewId()
            // The default underline background is removed because this view draws its own box.
            background = null
            val padding = UiUtil.convertDpToPixels(context, 4f).toInt()
            setPadding(0, padding, 0, padding)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

        // The XML hint moves to the label above, and the EditText's own hint is cleared so it is
        // not shown twice.
        hint.text = editText.hint
        editText.hint = ""
        addView(hint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        updateHintVisibility()
    }

    /**
     * Draws the rounded background and its border.
     */
    override fun onDraw(canvas: Canvas) {
        // Both rects are inset by the stroke width, so a 1dp stroke centered on the edge is not
        // clipped by the view bounds. The fill is drawn first and the border over it.
        super.onDraw(canvas)
        canvas.drawRoundRect(
            borderStrokeWidth,
            borderStrokeWidth,
            width - borderStrokeWidth,
            height - borderStrokeWidth,
            radius, radius, backgroundPaint
        )
        canvas.drawRoundRect(
            borderStrokeWidth,
            borderStrokeWidth,
            width - borderStrokeWidth,
            height - borderStrokeWidth,
            radius, radius, borderPaint
        )
    }
}
