// Stand-in for the host framework's ScheduleConfig: the timing of one schedule, by id.
package net.zweb.core.task;

/**
 * Holds the settings of one schedule: an id fixed when it is built, plus a task class and timing
 * values that are each set and read on their own.
 */
public class ScheduleConfig {

	private String id;
	private Class<? extends Task> task;
	private String period;
	private String firstTime;
	private String endTime;
	private String delay;
	private String cron;
	/**
	 * 0 is no limit.
	 */
	private int repeatCount;

	public ScheduleConfig(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Class<? extends Task> getTask() {
		return task;
	}

	public void setTask(Class<? extends Task> task) {
		this.task = task;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(String firstTime) {
		this.firstTime = firstTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDelay() {
		return delay;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
}
