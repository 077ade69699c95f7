package com.belrazo.cards;

/**
 * Definitions shared by the card entities and views.
 */
public final class Util {

    private Util() {
    }

    /**
     * The enumerated values of the card JSON; Gson maps each JSON string to the constant of the
     * same name (an unknown value gives null).
     */
    public static final class CardsDef {

        private CardsDef() {
        }

        /** Color of an amount, a variation or a graph group. */
        public enum Color {
            green, red, blue, brand
        }

        /** Kind of media a media component shows. */
        public enum MediaType {
            img_url, video_url, file, map, graph
        }

        /** What a card button does: open its payload as a link, or post the payload back. */
        public enum ButtonType {
            url, postback
        }

        /** Direction of a variation's arrow. */
        public enum ArrowDirection {
            up, down
        }

        /** Shape of a component's image. */
        public enum ImageShape {
            square, circle
        }
    }
}
