/*
 * Schedules Task classes either as Quartz cron jobs or as java.util.Timer tasks, with one
 * scheduler or timer per config id, and cancels them by that id. schedule merges the config with
 * the class's @Schedule annotation, then takes the cron path when a cron expression is present and
 * the timer path otherwise. Both paths run the task between the listener's callbacks and stop
 * themselves by calling cancel once the end time or the repeat limit is passed. addTask only
 * collects classes, which scheduleAll later schedules with shared arguments.
 */
package zweb.plugins;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import net.zweb.core.ZWeb;
import net.zweb.core.task.ScheduleConfig;
import net.zweb.core.task.Task;
import net.zweb.core.task.TaskManager;
import net.zweb.core.task.annotation.Schedule;
import net.zweb.core.util.CommonUtil;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzTaskManager implements TaskManager {

	private ZWeb zweb;
	private List<Class<? extends Task>> tasks;
	/**
	 * configId --> timer
	 */
	private Map<String, Timer> timers;
	/**
	 * configId --> scheduler
	 */
	private Map<String, Scheduler> schedulers;

	/**
	 * Cron jobs keep the listener reference they were scheduled with, but timer tasks read this
	 * field on every run, so setListener also changes callbacks for timers already running.
	 */
	private Task.Listener listener = new Task.ListenerAdaptor();

	public void setListener(Task.Listener listener) {
		this.listener = listener;
	}

	public QuartzTaskManager(ZWeb zweb) {
		this.zweb = zweb;
		tasks = new ArrayList<Class<? extends Task>>();
		timers = new ConcurrentHashMap<String, Timer>();
		schedulers = new ConcurrentHashMap<String, Scheduler>();
	}

	/**
	 * One worker thread means the fires of a cron job run one after another.
	 * Each config id names its own scheduler: a factory hands back the running one of a name.
	 */
	private Scheduler newScheduler(String configId) {
		StdSchedulerFactory sf = new StdSchedulerFactory();
		Properties props = new Properties();
		props.put("org.quartz.scheduler.instanceName", this.getClass().getName() + "_" + configId);
		props.put("org.quartz.threadPool.threadCount", "1");
		try {
			sf.initialize(props);
			return sf.getScheduler();
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Passes the class name to ScheduleConfig, the same name that cancel(Class) uses as the config
	 * id.
	 */
	public void schedule(Class<? extends Task> task, Object... args) {
		ScheduleConfig cfg = new ScheduleConfig(task.getName());
		cfg.setTask(task);
		schedule(cfg, args);
	}

	public void schedule(ScheduleConfig cfg, Object... args) {
		if (cfg == null) {
			throw new RuntimeException("ScheduleConfig required");
		}
		String configId = cfg.getId();
		Class<? extends Task> task = cfg.getTask();
		if (task == null) {
			throw new RuntimeException("ScheduleConfig.task required");
		}
		String periodStr = cfg.getPeriod();
		String firstTimeStr = cfg.getFirstTime();
		String endTimeStr = cfg.getEndTime();
		String delayStr = cfg.getDelay();
		String cron = cfg.getCron();
		int repeatCount = cfg.getRepeatCount();

		// Annotation values only fill fields left blank in the config, except repeatCount, where a
		// non-blank annotation value overrides the config's value.
		final Schedule taskAnn = task.getAnnotation(Schedule.class);
		if (taskAnn != null) {
			if (CommonUtil.isBlank(periodStr)) {
				periodStr = taskAnn.period();
			}
			if (CommonUtil.isBlank(firstTimeStr)) {
				firstTimeStr = taskAnn.firstTime();
			}
			if (CommonUtil.isBlank(endTimeStr)) {
				endTimeStr = taskAnn.endTime();
			}
			if (CommonUtil.isBlank(delayStr)) {
				delayStr = taskAnn.delay();
			}
			if (CommonUtil.isBlank(cron)) {
				cron = taskAnn.cron();
			}
			if (!CommonUtil.isBlank(taskAnn.repeatCount())) {
				repeatCount = CommonUtil.toInt(taskAnn.repeatCount());
			}
		}

		try {
			final Task obj = task.newInstance();
			Map<String, Object> data = CommonUtil.arrayToMap(args);
			final Task.Context ctx = new Task.Context(zweb, data);
			// Job and trigger keys come from the task class name alone; they do not clash across
			// configs because each config id gets its own scheduler.
			if (!CommonUtil.isBlank(cron)) {
				JobDetail job = JobBuilder.newJob(QuartzJob.class)
						.withIdentity(task.getName() + "_job", task.getName() + "_job_group").build();
				// Starts the shared count at zero; QuartzJob reads and updates it on each fire.
				ctx.getData().put("count", 0L);
				job.getJobDataMap().put("ctx", ctx);
				job.getJobDataMap().put("task", obj);
				job.getJobDataMap().put("taskManager", this);
				job.getJobDataMap().put("args", args);
				job.getJobDataMap().put("maxRepeatCount", repeatCount);
				job.getJobDataMap().put("scheduleConfig", cfg);
				job.getJobDataMap().put("listener", listener);

				if (!CommonUtil.isBlank(endTimeStr)) {
					Date endAt = CommonUtil.parse(endTimeStr);
					job.getJobDataMap().put("endAt", endAt);
				}

				TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger();
				tb.withIdentity(task.getName() + "_trigger", task.getName() + "_trigger_group");
				tb.withSchedule(CronScheduleBuilder.cronSchedule(cron));
				if (!CommonUtil.isBlank(firstTimeStr)) {
					Date startAt = CommonUtil.parse(firstTimeStr);
					tb.startAt(startAt);
				}
				Trigger trigger = tb.build();

				Scheduler scheduler = newScheduler(configId);
				scheduler.scheduleJob(job, trigger);
				// The scheduler is stored only after it has started, so a failure in scheduling or
				// starting leaves no entry in schedulers.
				scheduler.start();
				schedulers.put(configId, scheduler);
				return;
			}
			
			final int maxRepeatCount = repeatCount;
			Date endTime = null;
			if (!CommonUtil.isBlank(endTimeStr)) {
				endTime = CommonUtil.parse(endTimeStr);
			}
			final Date endAt = endTime;

			Timer timer = new Timer();
			// The limit check matches QuartzJob: with maxRepeatCount 2, runs happen at counts 0
			// and 1, and the third tick cancels the timer.
			TimerTask tt = new TimerTask() {
				private long count = 0;

				@Override
				public void run() {

					Date now = new Date();
					if (endAt != null && now.after(endAt)) {
						QuartzTaskManager.this.cancel(cfg.getId(), args);
						return;
					}
					if (maxRepeatCount > 0 && count >= maxRepeatCount) {
						QuartzTaskManager.this.cancel(cfg.getId(), args);
						return;
					}
					ctx.getData().put("count", count);
					try {
						listener.beforeExecute(ctx);
						obj.execute(ctx);
						listener.afterExecute(ctx);
					} catch (Throwable e) {
						listener.onExecuteError(e, ctx);
						return;
					} finally {
						count++;
					}
				}
			};

			Long period = null;
			if (!CommonUtil.isBlank(periodStr)) {
				// Converts the period to milliseconds: a period that toSeconds reads as 30 becomes
				// 30000.
				period = CommonUtil.toSeconds(periodStr).longValue() * 1000L;
			}

			// A first time wins over a delay, and either one repeats only when a period is set. A
			// bare period starts at once, and with none of them the task runs a single time right
			// here on the caller's thread.
			if (!CommonUtil.isBlank(firstTimeStr)) {
				timers.put(configId, timer);
				Date firstTime = CommonUtil.parse(firstTimeStr);
				if (period != null) {
					timer.scheduleAtFixedRate(tt, firstTime, period);
				} else {
					timer.schedule(tt, firstTime);
				}
			} else if (!CommonUtil.isBlank(delayStr)) {
				timers.put(configId, timer);
				long delay = CommonUtil.toSeconds(delayStr).longValue() * 1000L;
				if (period != null) {
					timer.scheduleAtFixedRate(tt, delay, period);
				} else {
					timer.schedule(tt, delay);
				}
			} else if (period != null) {
				timers.put(configId, timer);
				timer.scheduleAtFixedRate(tt, 0, period);
			} else {
				// new Timer() has already started its thread, so the timer is cancelled before the
				// inline run; this run is never stored and cannot be cancelled.
				timer.cancel();
				ctx.getData().put("count", 0L);
				try {
					listener.beforeExecute(ctx);
					obj.execute(ctx);
					listener.afterExecute(ctx);
				} catch (Throwable e) {
					listener.onExecuteError(e, ctx);
				}
			}

			return;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public void cancelAll(Object... args) {
		// One context built from args is passed to onCancel for every timer and scheduler that is
		// cancelled.
		Task.Context ctx = new Task.Context(zweb, CommonUtil.arrayToMap(args));
		Iterator<Map.Entry<String, Timer>> it = timers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Timer> e = it.next();
			Timer timer = e.getValue();
			if (timer == null) {
				continue;
			}
			timer.cancel();
			listener.onCancel(ctx);
		}
		timers.clear();
		Iterator<Map.Entry<String, Scheduler>> it1 = schedulers.entrySet().iterator();
		while (it1.hasNext()) {
			Map.Entry<String, Scheduler> e = it1.next();
			Scheduler scheduler = e.getValue();
			try {
				// clear removes jobs and triggers before shutdown; a failure here is rethrown,
				// which ends the loop before schedulers is cleared.
				scheduler.clear();
				scheduler.shutdown();
				scheduler = null;
				listener.onCancel(ctx);
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		}
		schedulers.clear();
	}

	public void cancel(Class<? extends Task> task, Object... args) {
		cancel(task.getName(), args);
	}

	@Override
	public void cancel(String configId, Object... args) {
		// Both maps are checked, and onCancel fires once for each map that holds the id; an
		// unknown id does nothing.
		Task.Context ctx = new Task.Context(zweb, CommonUtil.arrayToMap(args));
		Timer timer = timers.get(configId);
		if (timer != null) {
			timer.cancel();
			listener.onCancel(ctx);
			timers.remove(configId);
		}
		Scheduler scheduler = schedulers.get(configId);
		if (scheduler != null) {
			try {
				scheduler.clear();
				// shutdown() without arguments does not wait for running jobs, so QuartzJob can
				// call cancel from inside its own fire.
				scheduler.shutdown();
				scheduler = null;
				listener.onCancel(ctx);
				schedulers.remove(configId);
			} catch (Throwable ex) {
				// A failure is only printed, and the entry stays in schedulers.
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void addTask(Class<? extends Task> job) {
		tasks.add(job);
	}

	public List<Class<? extends Task>> getTasks() {
		// Returns the live list, so changes made by callers affect scheduleAll.
		return tasks;
	}

	public void scheduleAll(Object... args) {
		// A failure in one schedule call propagates and leaves the remaining tasks unscheduled.
		for (Class<? extends Task> task : tasks) {
			schedule(task, args);
		}
	}

}
