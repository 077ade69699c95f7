/*
 * Base for field drawers that report themselves as always enabled.
 */
package annotation.tools2;

import app.annotation.SvgElement;

public abstract class AbstractFieldDrawer<T extends SvgElement> extends BaseDrawTool<T> {
	@Override
	public boolean isEnabled() {
		return true;
	}
}
