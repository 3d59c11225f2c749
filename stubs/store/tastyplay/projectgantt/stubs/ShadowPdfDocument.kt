// Stand-in for the device's PDF renderer, which Robolectric (the host here) lacks: a shadow of
// android.graphics.pdf.PdfDocument that records the text and rectangles the app draws on each
// page and writes them as a real PDF with Apache PDFBox and Debian's DejaVu Sans font.
package store.tastyplay.projectgantt.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private class PdfPen(val stream: PDPageContentStream, val regular: PDFont, val bold: PDFont, val height: Float) {
    fun color(color: Int, fill: Boolean) = Color.valueOf(color).run { if (fill) stream.setNonStrokingColor(red(), green(), blue()) else stream.setStrokingColor(red(), green(), blue()) }
}

/** A page's canvas that records each drawText and drawRect with the Paint's values at draw time. */
private class RecordingCanvas(val pageWidth: Int, val pageHeight: Int) : Canvas(Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888)) {
    val drawings = mutableListOf<PdfPen.() -> Unit>()

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        val argb = paint.color; val size = paint.textSize; val isBold = (paint.typeface?.style ?: 0) and Typeface.BOLD != 0
        drawings += { color(argb, true); stream.beginText(); stream.setFont(if (isBold) bold else regular, size); stream.newLineAtOffset(x, height - y); stream.showText(text); stream.endText() }
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val argb = paint.color; val stroke = paint.style == Paint.Style.STROKE; val strokeWidth = paint.strokeWidth
        drawings += {
            color(argb, !stroke); stream.addRect(left, height - bottom, right - left, bottom - top)
            if (stroke) { stream.setLineWidth(strokeWidth); stream.stroke() } else stream.fill()
        }
    }
}

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val pages = mutableListOf<RecordingCanvas>()

    /**
     * There is no check that the previous page was finished, unlike Android's PdfDocument, which
     * throws IllegalStateException when a page is still open.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = RecordingCanvas(info.pageWidth, info.pageHeight).also(pages::add)
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java, ClassParameter(Canvas::class.java, canvas), ClassParameter(PdfDocument.PageInfo::class.java, info))
    }

    /**
     * The body is empty, so a page that is not the current one, or is finished twice, raises no
     * error here, unlike Android's PdfDocument, which throws.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    fun writeTo(out: OutputStream) = PDDocument().use { document ->
        val fonts = "/usr/share/fonts/truetype/dejavu"
        val regular = PDType0Font.load(document, File("$fonts/DejaVuSans.ttf")); val bold = PDType0Font.load(document, File("$fonts/DejaVuSans-Bold.ttf"))
        pages.forEach { canvas ->
            val page = PDPage(PDRectangle(canvas.pageWidth.toFloat(), canvas.pageHeight.toFloat())).also(document::addPage)
            PDPageContentStream(document, page).use { stream -> PdfPen(stream, regular, bold, canvas.pageHeight.toFloat()).apply { canvas.drawings.forEach { it() } } }
        }
        document.save(out)
    }

    /** The real close() skips its CloseGuard when there is no native document, as here. */
    @Implementation
    fun close() { ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(real, "mCloseGuard"), "close") }
}
