package ru.alneria.sdk.androidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.Gravity
import androidx.core.content.ContextCompat
import ru.alneria.sdk.R
import ru.alneria.sdk.map.ProductType

/**
 * Рассчитать позицию отрисовки копирайт на экране.
 *
 * Позиция скорректирована отступами и выравниванием с учетом размера экрана и копирайта.
 *
 * Направление выравнивания указывается в [gravity] с учетом направления раскладки [isLtr].
 *
 * [gravity] используется для выравнивания и поддерживает следующие флаги:
 * - [Gravity.START], [Gravity.LEFT], [Gravity.END] и [Gravity.RIGHT] для горизонтального выравнивания;
 * - [Gravity.TOP] для выравнивания по вертикали вверху;
 * - [Gravity.BOTTOM] выравнивания по вертикали внизу;
 * - [Gravity.CENTER_HORIZONTAL] по центру горизонтали;
 * - [Gravity.CENTER_VERTICAL] по центру вертикали;
 * - [Gravity.CENTER] по центру экрана, одновременно для горизонтали и вертикали.
 *
 * @param screenSize Размер экрана, для которого рассчитывается позиция
 * @param copyrightSize Размер копирайта
 * @param gravity [Gravity] с направлением выравнивания и флагом [Gravity.END] или [Gravity.START] для выравнивания справа или слева соответственно.
 * @param copyrightMargins Отступы копирайта от края экрана
 * @param isLtr Текущее направление раскладки слева направо
 * @return Позиция отрисовки копирайта
 */
internal fun calculateCopyrightPosition(
    screenSize: Size,
    copyrightSize: Size,
    gravity: Int,
    copyrightMargins: CopyrightMargins,
    isLtr: Boolean
): Point {
    // Margins are clamped first so the result keeps the logo on screen.
    val margins = correctCopyrightMargins(copyrightMargins, copyrightSize, screenSize)

    // The default x is right-aligned, for example 800 - 45 - 20 = 735.
    var x = screenSize.width - copyrightSize.width - margins.right
    // START and END contain the LEFT and RIGHT bits plus a relative flag, so they must be tested
    // before LEFT and RIGHT. START in RTL keeps the right-aligned default.
    if (gravity and Gravity.START == Gravity.START) {
        x = if (isLtr) margins.left else x
    } else if (gravity and Gravity.END == Gravity.END) {
        x = if (!isLtr) margins.left else x
    } else if (gravity and Gravity.LEFT == Gravity.LEFT) {
        x = margins.left
    } else if (gravity and Gravity.RIGHT != Gravity.RIGHT) {
        x = if (gravity and Gravity.CENTER_HORIZONTAL == Gravity.CENTER_HORIZONTAL) {
            (screenSize.width - copyrightSize.width) / 2
        } else {
            margins.left
        }
    }

    // y counts up from the bottom edge: BOTTOM gives margins.bottom, and TOP gives height - logo
    // height - top. For 800x400, a 45x24 logo and END|BOTTOM with margins 20 in LTR, the result is
    // (735, 20).
    var y = screenSize.height - copyrightSize.height - margins.top
    // TOP and BOTTOM both include the CENTER_VERTICAL bit, so the centering test comes after them.
    if (gravity and Gravity.BOTTOM == Gravity.BOTTOM) {
        y = margins.bottom
    } else if (gravity and Gravity.TOP != Gravity.TOP) {
        y = if (gravity and Gravity.CENTER_VERTICAL == Gravity.CENTER_VERTICAL) {
            (screenSize.height - copyrightSize.height) / 2
        } else {
            margins.bottom
        }
    }

    return Point(x, y)
}

/**
 * Рассчитать размер копирайта с учетом [baseScreenSize].
 *
 * @param screenSize Текущий размер экрана
 * @param baseScreenSize Базовый размер
 * @param copyrightBaseSize Базовый размер копирайта в пикселях для [baseScreenSize].
 * @return Размер копирайта в пикселях.
 */
internal fun calculateCopyrightSize(
    screenSize: Size,
    baseScreenSize: Size,
    copyrightBaseSize: Size
): Size {
    // Each axis scales independently and is truncated. An 800x480 screen gives factors 1.0 and
    // 1.2, so the logo is 45x28 (28.8 truncated). A zero screen dimension gives zero.
    val screenWidthFactor = screenSize.width.toFloat() / baseScreenSize.width.toFloat()
    val screenHeightFactor = screenSize.height.toFloat() / baseScreenSize.height.toFloat()
    val width = (copyrightBaseSize.width * screenWidthFactor).toInt()
    val height = (copyrightBaseSize.height * screenHeightFactor).toInt()

    return Size(width, height)
}

/**
 * Конвертировать [Drawable] векторное изображение в [Bitmap]
 *
 * @param drawable Drawable-изображение
 * @param size Целевой размер изображения
 * @return Изображение в формате [Bitmap]
 */
internal fun convertVectorDrawableToBitmap(drawable: Drawable, size: Size): Bitmap {
    // ARGB_8888 keeps the logo's transparency. Bitmap.createBitmap throws IllegalArgumentException
    // for a zero width or height.
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The bounds cover the whole canvas, so the drawable is stretched to the requested size
    // whatever its intrinsic size.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Ограничить отступы копирайта: не меньше нуля и так, чтобы копирайт помещался на экране.
 *
 * @param margins Текущее значение отступов для копирайта
 * @param copyrightSize Размер копирайта в пикселях
 * @param screenSize Размер экрана в пикселях
 * @return Скорректированные значения отступов
 */
internal fun correctCopyrightMargins(
    margins: CopyrightMargins,
    copyrightSize: Size,
    screenSize: Size
): CopyrightMargins {
    // For an 800 px screen and a 45 px logo, the horizontal limit is 755. If the logo exceeds the
    // screen, the limit is negative and coerceAtMost returns it.
    val maxRightMargin = screenSize.width - copyrightSize.width
    val maxBottomMargin = screenSize.height - copyrightSize.height
    return CopyrightMargins(
        left = margins.left.coerceAtLeast(0).coerceAtMost(maxRightMargin),
        top = margins.top.coerceAtLeast(0).coerceAtMost(maxBottomMargin),
        right = margins.right.coerceAtLeast(0).coerceAtMost(maxRightMargin),
        bottom = margins.bottom.coerceAtLeast(0).coerceAtMost(maxBottomMargin)
    )
}

/**
 * Создание bitmap логотипа.
 *
 * [productType] - тип отображаемого логотипа.
 *
 * Допустимые форматы:
 * - [ProductType.DGIS]: 2GIS
 * - [ProductType.URBI]: Urbi
 *
 * @param copyrightSize Размер логотипа
 * @param productType Тип логотипа
 * @return Bitmap логотипа
 * @throws NullPointerException Если логотип не найден
 */
internal fun createCopyrightBitmap(
    copyrightSize: Size,
    productType: ProductType,
    context: Context
): Bitmap {
    // getDrawable returns null for a missing resource, and the !! then throws
    // NullPointerException.
    val copyrightDrawable = ContextCompat.getDrawable(context, productType.getCopyrightDrawableRes())
    return convertVectorDrawableToBitmap(drawable = copyrightDrawable!!, size = copyrightSize)
}

/**
 * Получить идентификатор drawable-ресурса для копирайта
 */
internal fun ProductType.getCopyrightDrawableRes(): Int {
    // The when has no else branch, so a new ProductType value fails to compile until it gets a
    // drawable here.
    return when (this) {
        ProductType.DGIS -> R.drawable.dgis_ic_2gis
        ProductType.URBI -> R.drawable.dgis_ic_urbi
    }
}
