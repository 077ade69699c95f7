/*
 * Writes a text value into an SVG text area, widens the area when the text would not fit, and
 * records the result in the caller's list of PageElement entries. It then sends the new svgTag for
 * the element through the given interactor.
 */
package app.image

import android.graphics.Paint
import app.binder.SignatureInteractorImpl
import app.model.PageElement
import app.model.SignElement
import app.annotation.SvgTextArea

internal object TextElementHelper {

    fun addTextElement(element: SignElement, pageElements: MutableList<PageElement>, signatureInteractor: SignatureInteractorImpl, text: String, svgElement: SvgTextArea) {
        val pageElement = PageElement().apply {
            pageId = element.pageId
            elementId = element.id
        }

        try {
            svgElement.setText(text)

            Paint().apply {
                textSize = svgElement.baseFontSize
            }.also { paint ->
                val textWidth = paint.measureText("${text}AA")
                if (svgElement.width < textWidth) {
                    svgElement.setWidthValue(textWidth)
                }
            }

            pageElement.svgTag = svgElement.toSvgElement()
        } catch (e: Exception) {
            pageElement.svgTag = element.svgTag
        }

        pageElement.type = element.type
        pageElements.add(pageElement)
        signatureInteractor.updateSignatureElement2(element, pageElement.svgTag, true, null)
    }
}
