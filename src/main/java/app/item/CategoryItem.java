package app.item;

/**
 * A chat category (the user's grouping of chats) as the host app sees it.
 */
public interface CategoryItem {
}
