/*
 * Tests QuartzPlugin and QuartzTaskManager by driving them through the host object. Each test
 * calls start(), which inits and starts the plug-in, takes the manager from the host and sets a
 * RecordingListener. Tasks and listeners append strings to the shared EVENTS queue. The expect,
 * expectAnyOrder and quiet helpers poll that queue with timeouts, so the tests check both the
 * order of runs and cancels and that nothing more fires. tearDown cancels every schedule so that a
 * run from one test cannot land in the next.
 */
package zweb.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.zweb.core.ZWeb;
import net.zweb.core.ZWebConfig;
import net.zweb.core.task.ScheduleConfig;
import net.zweb.core.task.Task;
import net.zweb.core.task.TaskManager;
import net.zweb.core.task.annotation.Schedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zweb.plugins.scanned.Scanned;

/**
 * Each test does the host's part (settings, ZWeb, QuartzPlugin.init and start) and then works
 * through the task manager that the plug-in set on the host.
 */
public class QuartzPluginTest {

	/**
	 * Schedules take task classes, not instances, so a run can reach test state only through a
	 * static field. setUp clears it because it outlives each test.
	 */
	static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<String>();

	/**
	 * Records each run as "run count id".
	 */
	public static class Recorder implements Task {
		public void execute(Task.Context ctx) {
			// count is the manager's run number, starting at 0. id is the "id" argument passed to
			// schedule.
			EVENTS.add("run " + ctx.getData().get("count") + " " + ctx.getData().get("id"));
		}
	}

	public static class Failing implements Task {
		public void execute(Task.Context ctx) {
			// Used to check that a failed run reaches onExecuteError and still uses up one repeat.
			throw new IllegalStateException("fails");
		}
	}

	/**
	 * annotationFillsBlankValuesAndItsRepeatCountWins sets delay "0" and repeatCount 5 on its
	 * config. The config's delay beats this 100, or no run would come within 5 s. This repeatCount
	 * 1 beats the 5, so the test sees one run and then a cancel.
	 */
	@Schedule(delay = "100", period = "1", repeatCount = "1")
	public static class Annotated extends Recorder {
	}

	static class RecordingListener extends Task.ListenerAdaptor {
		@Override
		public void onExecuteError(Throwable e, Task.Context ctx) {
			EVENTS.add("error " + ctx.getData().get("count"));
		}

		@Override
		public void onCancel(Task.Context ctx) {
			EVENTS.add("cancel");
		}
	}

	private Properties settings = new Properties();
	/**
	 * settings is filled in setUp after this ZWeb is built. The tests rely on the config seeing
	 * values put in later.
	 */
	private ZWeb zweb = new ZWeb(new ZWebConfig(settings));
	private QuartzPlugin plugin = new QuartzPlugin();
	private QuartzTaskManager tm;
	private final List<String> log = new ArrayList<String>();
	private Handler handler = new Handler() {
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@Before
	public void setUp() {
		EVENTS.clear();
		// In that package only Scanned.Annotated is both a Task and annotated with @Schedule.
		settings.setProperty("task", "zweb.plugins.scanned");
		settings.setProperty("mode", "dev");
		// The plug-in's logger is static, so the handler is removed in tearDown or it would keep
		// collecting across tests.
		QuartzPlugin.logger.addHandler(handler);
	}

	@After
	public void tearDown() {
		QuartzPlugin.logger.removeHandler(handler);
		if (tm != null) {
			// tm is null when a test never called start.
			tm.cancelAll();
		}
	}

	private void start() {
		plugin.init(zweb);
		plugin.start();
		tm = (QuartzTaskManager) zweb.getTaskManager();
		tm.setListener(new RecordingListener());
	}

	private static ScheduleConfig config(String id, Class<? extends Task> task) {
		ScheduleConfig cfg = new ScheduleConfig(id);
		cfg.setTask(task);
		return cfg;
	}

	private static String at(int seconds) {
		// Truncates to whole seconds. For example, at 12:00:00.700, at(3) gives 12:00:03, which is
		// only 2.3 s away. A negative value gives a past time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	/**
	 * The next events, in this order, each within 5 seconds.
	 */
	private static void expect(String... events) throws InterruptedException {
		for (String event : events) {
			// poll returns null on timeout, so a missing event fails as a mismatch with null.
			assertEquals(event, EVENTS.poll(5, TimeUnit.SECONDS));
		}
	}

	private static void expectAnyOrder(String... events) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < events.length; i++) {
			// Two schedules firing in the same second may record in either order, so both lists
			// are sorted before comparing.
			seen.add(EVENTS.poll(5, TimeUnit.SECONDS));
		}
		Collections.sort(seen);
		List<String> expected = new ArrayList<String>(Arrays.asList(events));
		Collections.sort(expected);
		assertEquals(expected, seen);
	}

	private static void quiet() throws InterruptedException {
		// 1.5 s is longer than the 1 s period, so one more run would show up here.
		assertNull(EVENTS.poll(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void startAddsScannedScheduleTasksToANewManager() {
		start();
		// start registers the new manager in the IOC under TaskManager's class name when that id
		// is still free.
		assertSame(tm, zweb.getIOC().getInstance(TaskManager.class.getName()));
		assertEquals(Arrays.<Class<? extends Task>>asList(Scanned.Annotated.class), tm.getTasks());
		// There is exactly one log message, and it names the one task that was added.
		assertEquals(1, log.size());
		assertEquals(true, log.get(0).contains("TASK->" + Scanned.Annotated.class.getName()));
	}

	@Test
	public void startKeepsTakenIdAndHostManagerAndSkipsFailingClasses() {
		settings.setProperty("mode", "prod");
		zweb.getIOC().registerInstance(TaskManager.class.getName(), "taken");
		start();
		// An id that is already taken keeps its instance.
		assertEquals("taken", zweb.getIOC().getInstance(TaskManager.class.getName()));
		assertEquals(Arrays.asList(""), log);

		// A manager already on the host must survive a second start, even though its addTask
		// throws for every class.
		QuartzTaskManager kept = new QuartzTaskManager(zweb) {
			@Override
			public void addTask(Class<? extends Task> job) {
				throw new IllegalStateException("refused");
			}
		};
		zweb.setTaskManager(kept);
		plugin.start();
		assertSame(kept, zweb.getTaskManager());
	}

	@Test
	public void stopEndsTheSchedules() throws Exception {
		start();
		ScheduleConfig cfg = config("t", Recorder.class);
		cfg.setPeriod("1");
		tm.schedule(cfg, "id", "t");
		expect("run 0 t");
		plugin.stop();
		expect("cancel");
		// After stop there are no further runs.
		quiet();
	}

	@Test
	public void cronRunsFromFirstTimeUntilRepeatCount() throws Exception {
		start();
		ScheduleConfig cfg = config("c", Recorder.class);
		cfg.setCron("* * * * * ?");
		// The start is about 2 to 3 s away, so the first quiet() checks that nothing fires early.
		// repeatCount 2 then gives runs 0 and 1 and a cancel.
		cfg.setFirstTime(at(3));
		cfg.setRepeatCount(2);
		tm.schedule(cfg, "id", "c");
		quiet();
		expect("run 0 c", "run 1 c", "cancel");
		quiet();
	}

	@Test
	public void timerRunsOnPeriodUntilRepeatCount() throws Exception {
		start();
		ScheduleConfig cfg = config("t", Recorder.class);
		cfg.setPeriod("1");
		cfg.setRepeatCount(2);
		tm.schedule(cfg, "id", "t");
		// The cancel comes right after the second run, with no third run before it.
		expect("run 0 t", "run 1 t", "cancel");
		quiet();
	}

	@Test
	public void endTimePassedCancelsAtFirstFire() throws Exception {
		start();
		ScheduleConfig timer = config("t", Recorder.class);
		timer.setPeriod("1");
		// An end time already passed cancels at the first fire, without running, for both a timer
		// and a cron schedule.
		timer.setEndTime(at(-60));
		tm.schedule(timer);
		expect("cancel");
		ScheduleConfig cron = config("c", Recorder.class);
		cron.setCron("* * * * * ?");
		cron.setEndTime(at(-60));
		tm.schedule(cron);
		expect("cancel");
		quiet();
	}

	@Test
	public void cronWinsOverPeriodAndFirstTimeOverDelay() throws Exception {
		start();
		ScheduleConfig cron = config("c", Recorder.class);
		// If the period were used, this would fire during quiet(). The same holds for the 2099
		// firstTime against delay "0".
		cron.setCron("0 0 0 1 1 ? 2099");
		cron.setPeriod("1");
		tm.schedule(cron);
		ScheduleConfig first = config("f", Recorder.class);
		first.setFirstTime("2099-01-01 00:00:00");
		first.setDelay("0");
		tm.schedule(first);
		quiet();
		tm.cancelAll();
		expect("cancel", "cancel");
	}

	@Test
	public void noTimingRunsOnceAtOnce() {
		start();
		tm.schedule(config("once", Recorder.class), "id", "once");
		// Polling without a timeout requires the run to be recorded before schedule returns.
		assertEquals("run 0 once", EVENTS.poll());
		assertNull(EVENTS.poll());
	}

	@Test
	public void annotationFillsBlankValuesAndItsRepeatCountWins() throws Exception {
		start();
		ScheduleConfig cfg = config("a", Annotated.class);
		cfg.setDelay("0");
		cfg.setRepeatCount(5);
		tm.schedule(cfg, "id", "a");
		expect("run 0 a", "cancel");
		quiet();
	}

	@Test
	public void scheduleAllUsesClassNamesAsIdsAndPassesArgs() throws Exception {
		start();
		// Scanned.Annotated runs with id=all taken from the args. Its schedule id is its class
		// name, which is what cancelling by class relies on.
		tm.scheduleAll("id", "all");
		expect("run 0 all");
		tm.cancel(Scanned.Annotated.class);
		expect("cancel");
		quiet();
	}

	@Test
	public void cancelStopsOneCronScheduleAndCancelAllStopsEach() throws Exception {
		start();
		ScheduleConfig a = config("a", Recorder.class);
		a.setCron("* * * * * ?");
		ScheduleConfig b = config("b", Recorder.class);
		b.setCron("* * * * * ?");
		// A shared start makes both fire in the same second.
		a.setFirstTime(at(2));
		b.setFirstTime(a.getFirstTime());
		tm.schedule(a, "id", "a");
		tm.schedule(b, "id", "b");
		expectAnyOrder("run 0 a", "run 0 b");
		// One cancel per live schedule. The same two configs are then reused.
		tm.cancelAll();
		expect("cancel", "cancel");
		quiet();

		a.setFirstTime(at(2));
		b.setFirstTime(a.getFirstTime());
		tm.schedule(a, "id", "a");
		tm.schedule(b, "id", "b");
		expectAnyOrder("run 0 a", "run 0 b");
		// Cancelling "a" leaves "b" running, so b's next fire comes after a's cancel.
		tm.cancel("a");
		expect("cancel", "run 1 b");
		tm.cancel("b");
		expect("cancel");
		quiet();
	}

	@Test
	public void listenerWrapsRunsAndFailedRunsUseUpRepeats() throws Exception {
		start();
		tm.setListener(new RecordingListener() {
			@Override
			public void beforeExecute(Task.Context ctx) {
				// before and after wrap each successful run. A failed run gives before and error,
				// with no after.
				EVENTS.add("before " + ctx.getData().get("count"));
			}

			@Override
			public void afterExecute(Task.Context ctx) {
				EVENTS.add("after " + ctx.getData().get("count"));
			}
		});
		ScheduleConfig ok = config("ok", Recorder.class);
		ok.setCron("* * * * * ?");
		ok.setRepeatCount(1);
		tm.schedule(ok, "id", "ok");
		expect("before 0", "run 0 ok", "after 0", "cancel");
		ScheduleConfig timer = config("t", Failing.class);
		timer.setPeriod("1");
		timer.setRepeatCount(2);
		tm.schedule(timer);
		// Both failed runs count toward repeatCount 2, so the schedule is cancelled after two
		// errors.
		expect("before 0", "error 0", "before 1", "error 1", "cancel");
		ScheduleConfig cron = config("c", Failing.class);
		cron.setCron("* * * * * ?");
		cron.setRepeatCount(2);
		tm.schedule(cron);
		expect("before 0", "error 0", "before 1", "error 1", "cancel");
		quiet();
	}

	@Test
	public void checkedMistakesThrowAndUnknownIdDoesNothing() {
		start();
		try {
			// A null config and a config with no task both throw with their own message. An
			// unknown id passed to cancel neither throws nor fires onCancel.
			tm.schedule((ScheduleConfig) null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("ScheduleConfig required", e.getMessage());
		}
		try {
			tm.schedule(new ScheduleConfig("x"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("ScheduleConfig.task required", e.getMessage());
		}
		tm.cancel("unknown");
		assertNull(EVENTS.poll());
	}
}
