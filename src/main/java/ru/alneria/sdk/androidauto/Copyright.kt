package ru.alneria.sdk.androidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.Size
import android.view.Gravity
import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.alneria.sdk.map.ProductType

/**
 * Keeps the logo bitmap and its drawing position as state flows and recomputes them when screen
 * size, position or product type change.
 */
internal class Copyright(private val context: Context) {
    private val isLtrLayout: Boolean = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR

    /**
     * The logo is 45x24 px on an 800x400 screen and scales with each screen axis separately.
     */
    private val baseScreenSize = Size(800, 400)
    private val copyrightBaseSize = Size(45, 24)

    private val _copyrightBitmap = MutableStateFlow<Bitmap?>(null)
    /**
     * Нарисованное изображение логотипа.
     *
     * Отображать нужно только если установлен [visible] в `true`
     */
    val copyrightBitmap = _copyrightBitmap.asStateFlow()

    private val _rendererPosition = MutableStateFlow(Point(0, 0))
    /**
     * Позиция логотипа на холсте.
     *
     * Отображать нужно если установлен [visible] в `true`
     */
    val rendererPosition = _rendererPosition.asStateFlow()

    /**
     * Kept while hidden, so making the logo visible republishes it without redrawing.
     */
    private var bitmap: Bitmap? = null

    /**
     * Показывает или скрывает логотип.
     *
     * При установке `true` заполняет [_copyrightBitmap] существующим bitmap-ом, если значение отличается от текущего.
     * При установке `false` очищает [_copyrightBitmap]
     *
     */
    var visible = false
        set(value) {
            // Skips repeated values, so the flow is not re-emitted.
            if (value == field) {
                return
            }

            field = value
            when (value) {
                true -> _copyrightBitmap.value = bitmap
                false -> _copyrightBitmap.value = null
            }
        }

    /**
     * Размер экрана в пикселях.
     *
     * При изменении пересчитывает позицию и изображение логотипа.
     */
    var screenSize = Size(0, 0)
        set(value) {
            if (value == field) {
                return
            }

            // Negative sizes throw IllegalArgumentException, and the stored size stays unchanged.
            require(value.width >= 0 && value.height >= 0) {
                "Invalid screen size $value"
            }

            field = value
            updateCopyrightPositionAndBitmap()
        }

    /**
     * Выравнивание логотипа и его отступы от краев [screenSize].
     *
     * Значения по умолчанию - нижний угол со стороны END, отступы справа и снизу 20.
     */
    var position = CopyrightPosition(Gravity.END or Gravity.BOTTOM, CopyrightMargins(right = 20, bottom = 20))
        set(value) {
            if (value == field) {
                return
            }

            // Negative margins throw IllegalArgumentException before the value is stored.
            require(value.margins.left >= 0 && value.margins.top >= 0 && value.margins.right >= 0 && value.margins.bottom >= 0) {
                "Invalid copyright margins ${value.margins}"
            }

            field = value
            // Gravity and margins only move the logo. Its size depends only on screenSize, so the
            // bitmap is reused.
            updateCopyrightPosition()
        }

    /**
     * Тип карты для логотипа.
     *
     * Перерисовывает логотип используя [createCopyrightBitmap], если значение отличается от текущего.
     */
    var productType = ProductType.DGIS
        set(value) {
            if (value == field) {
                return
            }

            field = value
            updateCopyrightPositionAndBitmap()
        }

    private fun updateCopyrightPosition() {
        val copyrightSize = calculateCopyrightSize(screenSize, baseScreenSize, copyrightBaseSize)
        _rendererPosition.value = calculateCopyrightPosition(
            screenSize,
            copyrightSize,
            position.gravity,
            position.margins,
            isLtrLayout
        )
    }

    private fun updateCopyrightPositionAndBitmap() {
        val copyrightSize = calculateCopyrightSize(screenSize, baseScreenSize, copyrightBaseSize)
        bitmap = if (copyrightSize.width > 0 && copyrightSize.height > 0) {
            createCopyrightBitmap(copyrightSize, productType, context)
        } else {
            null
        }
        _rendererPosition.value = calculateCopyrightPosition(
            screenSize,
            copyrightSize,
            position.gravity,
            position.margins,
            isLtrLayout
        )

        // While hidden, the new bitmap is only stored. The visible setter publishes it later.
        if (visible) {
            _copyrightBitmap.value = bitmap
        }
    }
}
