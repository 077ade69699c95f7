/*
 * Holds the process-wide PageViewFactory; while none is set, or after setFactory(null), getFactory
 * returns a shared DefaultPageViewFactory.
 */
package com.belrazo.binder.ui.page;

public class PageViewFactoryHolder {
    private static PageViewFactory factory;

    public static PageViewFactory getFactory() {
        if (factory == null) {
            return DefaultFactoryHolder.instance;
        }
        return factory;
    }

    public static void setFactory(PageViewFactory factory) {
        PageViewFactoryHolder.factory = factory;
    }

    /**
     * The JVM initialises this nested class on first access, so the default factory is built once
     * and only when first needed.
     */
    private static class DefaultFactoryHolder {
        public static final PageViewFactory instance;

        static {
            instance = new DefaultPageViewFactory();
        }
    }
}
