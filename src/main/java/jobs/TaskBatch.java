/*
 * The constructor copies the given task list, so later changes to the caller's list do not reach
 * the batch.
 */
package jobs;

import java.util.ArrayList;
import java.util.List;

/** A list of tasks together with a version number and a flag. */
final class TaskBatch {
  private final List<Task2> tasks;
  private final int version;
  private final boolean flag;

  TaskBatch(List<Task2> tasks, int version, boolean flag) {
    this.tasks = new ArrayList<>(tasks);
    this.version = version;
    this.flag = flag;
  }

  List<Task2> getTasks() {
    return tasks;
  }

  int getVersion() {
    return version;
  }

  /**
   * Compares the lists element by element with List.equals, ignoring version and flag.
   */
  boolean sameTasks(List<Task2> otherList) {
    return tasks.equals(otherList);
  }

  /**
   * Equality uses only the tasks and the flag, so batches that differ just in version are equal.
   * hashCode uses the same two fields.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof TaskBatch)) {
      return false;
    }

    TaskBatch otherBatch = (TaskBatch) other;
    return tasks.equals(otherBatch.getTasks()) && flag == otherBatch.flag;
  }

  @Override
  public int hashCode() {
    return tasks.hashCode() ^ ((Boolean) flag).hashCode();
  }

  @Override
  public String toString() {
    return "{ " + tasks + " }";
  }
}
