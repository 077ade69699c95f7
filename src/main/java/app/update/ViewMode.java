/*
 * Plain two-value enum with no fields or methods.
 */
package app.update;

/**
 * 视图模式，列表模式、矩阵模式
 */
public enum ViewMode {
    TILE,
    LIST
}
