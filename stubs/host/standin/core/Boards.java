package standin.core;

/**
 * Stand-in core, part 3: workspaces (boards), their members and feeds.
 */
final class Boards {

    private Boards() {
    }

    static void install(Core c) {
    }
}
