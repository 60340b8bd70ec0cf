// Stand-in for the host framework's ZWeb (net.zweb.core is not to be had here): only what the plug-in calls.
package net.zweb.core;

import net.zweb.core.task.TaskManager;

public class ZWeb {

	private ZWebConfig config;
	private IOC ioc = new IOC();
	private TaskManager taskManager;

	public ZWeb(ZWebConfig config) {
		this.config = config;
	}

	public TaskManager getTaskManager() {
		return taskManager;
	}

	public void setTaskManager(TaskManager taskManager) {
		this.taskManager = taskManager;
	}

	public IOC getIOC() {
		return ioc;
	}

	public ZWebConfig getZWebConfig() {
		return config;
	}
}
