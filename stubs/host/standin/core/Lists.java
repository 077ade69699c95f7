package standin.core;

/**
 * Stand-in core, part 2: the generic list and property reads (RETRIEVE_LIST, RETRIEVE_PROPERTY)
 * that models and interactors send for any object.
 */
final class Lists {

    private Lists() {
    }

    static void install(Core c) {
    }
}
