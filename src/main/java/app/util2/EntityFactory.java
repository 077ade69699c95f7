package app.util2;

import java.util.Locale;

import app.model.Activity2;
import app.model.Task2;
import app.model.TodoEntity;

/**
 * Builds the entity for a binder to-do from the "todo_type" the core holds for it: a flow (an
 * activity on a page, file or message) becomes an Activity2, any other to-do a Task2. The caller
 * sets the ids.
 */
public final class EntityFactory {

    private EntityFactory() {
    }

    public static TodoEntity create(String todoType) {
        if (todoType != null && todoType.toUpperCase(Locale.ROOT).contains("FLOW")) {
            return new Activity2();
        }
        return new Task2();
    }
}
