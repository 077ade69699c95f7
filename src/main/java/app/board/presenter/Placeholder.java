/*
 * Declares an empty package-private class with no fields or methods.
 */
package app.board.presenter;

class Placeholder {
}
