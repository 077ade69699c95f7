/*
 * Base for editable property rows built on TextInputLayout: bind stores the property and labels
 * the view, and subclasses write edits back in commit.
 */
package com.belrazo.binder.ui.properties

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout
import app.model.BoardProperty

abstract class PropertyView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : TextInputLayout(context, attrs, defStyleAttr) {

    /**
     * initView runs inside this constructor, before subclass field initializers, so anything it
     * assigns to a field with an initializer is overwritten.
     */
    init {
        initView();
    }

    protected var property:BoardProperty? = null;

    open fun bind(property: BoardProperty) {
        this.property = property;
        contentDescription = property.name
    }

    abstract fun commit();

    abstract fun initView();
}
