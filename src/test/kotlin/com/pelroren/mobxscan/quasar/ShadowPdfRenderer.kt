/*
 * STAND-IN for the device's PDF renderer in the host. Android's PdfRenderer hands its work to a
 * native PDF library that Robolectric doesn't have; these shadows hand the same calls to Apache
 * PDFBox, which renders the real document into the bitmap.
 */
package com.pelroren.mobxscan.quasar

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = PDDocument.load(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    protected fun close() {
        document.close()
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: PDDocument
        private var index = 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<ShadowPdfRenderer>(renderer).document
            this.index = index
        }

        /** The page's size in points, as PdfRenderer gives it. */
        @Implementation
        protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

        @Implementation
        protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

        /** Draws the whole page scaled to the bitmap (destination and transform are not used here). */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val image = PDFRenderer(document).renderImage(index, destination.width.toFloat() / getWidth(), ImageType.RGB)
            val width = minOf(image.width, destination.width)
            val height = minOf(image.height, destination.height)
            val pixels = image.getRGB(0, 0, width, height, null, 0, width)
            destination.setPixels(pixels, 0, width, 0, 0, width, height)
        }

        @Implementation
        protected fun close() {
        }
    }
}
