/*
 * Orders the queue exactly as FeeTask.compareToTask does: lower types first; within a type,
 * downloads and cache tasks oldest first, others newest first.
 */
package app.fee;

import java.util.Comparator;

public class FeeTaskComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        FeeTask one = (FeeTask) o1;
        FeeTask other = (FeeTask) o2;
        return compareTasks(one, other);
    }

    public int compareTasks(FeeTask task, FeeTask other) {
        if (task.type == other.type) {
            if (task.type == FeeTask.TYPE_DOWN || task.type == FeeTask.TYPE_CACHE) {
                //下载  和 缓存 先进先出
                return (int) (task.createdTime - other.createdTime);
            } else {
                return (int) (other.createdTime - task.createdTime);
            }
        } else {
            // Example: a buy task (0) precedes a play task (1).
            return task.type - other.type;
        }
    }
}
