// Stand-in for the host framework's TaskManager: the members that callers reach through this type.
package net.zweb.core.task;

public interface TaskManager {

	void addTask(Class<? extends Task> task);

	void scheduleAll(Object... args);

	void cancel(String configId, Object... args);

	void cancelAll(Object... args);
}
