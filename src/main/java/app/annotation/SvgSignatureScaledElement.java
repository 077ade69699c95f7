/*
 * A variant of the signature image element with its own value kind. It also shows the child in
 * view mode 4 while no text is present, and its handle resize keeps the aspect ratio while
 * limiting each side to a scaled range of 35 to 152 units.
 */
package app.annotation;

import android.graphics.RectF;

import app.util.StringUtils;
import app.config.AppConfig;

public class SvgSignatureScaledElement extends SvgSignatureElement {

    @Override
    public int getValueKind() {
        return 120;
    }
    

    @Override
    protected boolean isUsingChildElement() {
        if (AppConfig.getInstance().isReadOnly()) {
            return false;
        }

        if (AppConfig.getInstance().getViewMode() == 1) {
            return true;
        }

        if (AppConfig.getInstance().getViewMode() == 4) {
            return isTextMissing();
        }

        if (AppConfig.getInstance().getViewMode() == 3) {
            if (AppConfig.getInstance().isLayoutPreview()) return true;
            return isTextMissing();
        }

        if (AppConfig.getInstance().getViewMode() == 2) {
            return isTextMissing() && (StringUtils.isNullOrEmpty(getDraftValue()));
        }

        return false;
    }

    @Override
    public void resizeByHandle(float offsetX, float offsetY) {
		/* posY <-- y
		 * width <-- width + dx
		 * heigh <-- height + dy
		 * */

        float originPosY = posY;
        float originWidth = this.cachedWidth;
        float originHeight = this.cachedHeight;
        float ratio = originWidth / originHeight;
        float originBottomY = originPosY + originHeight;

        float newWidth = this.cachedWidth - this.dragPoint.x + offsetX;
        float newHeight = this.cachedHeight + this.dragPoint.y - offsetY;
        // The element's own scale is used unless it is exactly 1.0, in which case the global scale
        // applies; a global scale of 2 gives a range of 70 to 304.
        float scaleFactor =  scale == 1.0f? AppConfig.getInstance().getScale() : scale;
        float maxWidth = 152 * scaleFactor;
        float maxHeight = 152 * scaleFactor;
        float minWidth = 35 * scaleFactor;
        float minHeight = 35 * scaleFactor;
        // This branch only places the handle. The width itself is recomputed from the height
        // further down.
        if (newWidth < minWidth) {
            this.dragPoint.x = posX + minWidth;
        } else if (newWidth > maxWidth) {
            this.dragPoint.x = posX + maxWidth;
        } else {
            this.dragPoint.x = offsetX;
        }

        // Both height clamps keep the bottom edge fixed by moving the top.
        if (newHeight < minHeight) {
            posY = originBottomY - minHeight;
            this.dragPoint.y = posY;
            newHeight = minHeight;
        } else if (newHeight > maxHeight) {
            posY = originBottomY - maxHeight;
            this.dragPoint.y = posY;
            newHeight = maxHeight;
        } else {
            posY = offsetY;
            this.dragPoint.y = offsetY;
        }

        // Width always follows height times the prior ratio. A 100x50 element resized to a height
        // of 60 becomes 120 wide; a width above the maximum is capped and height follows from it.
        newWidth = newHeight * ratio;
        if (newWidth > maxWidth) {
            newWidth = maxWidth;
            newHeight = newWidth / ratio;
            posY = originBottomY - newHeight;
            this.dragPoint.y = posY;
        }


        RectF rect = new RectF(posX, posY, posX + newWidth, posY + newHeight);
        // A rectangle outside the page restores the handle and top and leaves the size unchanged.
        if (AppConfig.getInstance().getPageBounds() != null && !AppConfig.getInstance().getPageBounds().contains(rect)) {
            dragPoint.x = posX + cachedWidth;
            posY = originPosY;
            dragPoint.y =  posY;
            return;
        }

        // The running width ratio is updated before the cached width is replaced.
        scale2 *= (newWidth/this.cachedWidth);
        this.cachedWidth = newWidth;
        this.cachedHeight = newHeight;

        this.boxWidth = newWidth;
        this.boxHeight = newHeight;

        this.dragPoint.x = posX + cachedWidth;

        updatePath();

        // The child gets the new box geometry so it stays aligned with the resized image.
        if (isUsingChildElement() && filter != null) {
            filter.setX(posX);
            filter.setY(posY);
            filter.setWidthValue(boxWidth);
            filter.setHeight(boxHeight);
            filter.updatePath();
        }
    }

}
