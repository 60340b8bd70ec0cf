/*
 * Plugs Quartz-based scheduling into the framework. start installs a QuartzTaskManager when none
 * is set yet, then registers each scanned class that carries @Schedule and implements Task with
 * whichever task manager is in place; stop cancels all schedules through that manager. Registering
 * only adds classes to the manager, and nothing here schedules them.
 */
package zweb.plugins;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import net.zweb.core.ZWeb;
import net.zweb.core.plugin.ExtensionPoint;
import net.zweb.core.plugin.Plugin;
import net.zweb.core.task.Task;
import net.zweb.core.task.TaskManager;
import net.zweb.core.task.annotation.Schedule;

public class QuartzPlugin extends Plugin {

	public static final Logger logger = Logger.getLogger(QuartzPlugin.class.getName());
     
    private ZWeb zweb = null;

    @Override
    public void init(ZWeb zweb) {
        this.zweb = zweb;
    }

    @Override
    public void start() {
        TaskManager taskManager = zweb.getTaskManager();
        if(taskManager == null){
            taskManager= new QuartzTaskManager(zweb);
            zweb.setTaskManager(taskManager);
            // Registration in the IOC container is skipped when the id is already taken, so an
            // existing binding is kept.
            if (!zweb.getIOC().containsID(TaskManager.class.getName())) {
                zweb.getIOC().registerInstance(TaskManager.class.getName(), taskManager);
            }
        }

        // The class names or packages to scan come from the "task" list in the config, and
        // scanClasses must run before getScanClasses returns them.
        List<String> taskCls = zweb.getZWebConfig().getListString("task");
        zweb.getZWebConfig().scanClasses(taskCls);
        Collection<Class<?>> classes = zweb.getZWebConfig().getScanClasses();

        StringBuilder sb = new StringBuilder();
        for(Class<?> taskClass : classes){
             // A failure on one class prints its stack trace, and the loop moves on to the next
             // class.
             try {
                 Schedule taskAnn = taskClass.getAnnotation(Schedule.class);
                    if (taskAnn != null && Task.class.isAssignableFrom(taskClass)) {

                        Class<? extends Task > task = (Class<? extends Task>) taskClass;
                       taskManager.addTask(task);
                       
                       // Details are collected only in dev mode; in any other mode an empty
                       // message is still logged below.
                       if("dev".equals(zweb.getZWebConfig().getAppConfig().getMode())){
                            sb.append("\r\nscan::::").append(taskClass);      
                            sb.append("\r\n\tTASK->").append(taskClass.getName());     
                            sb.append("\r\n\t\t").append(taskAnn);
                       }
                    }
             }catch(Throwable e){
                 e.printStackTrace();
             }
            
        }
        
        logger.info(sb.toString());
    }



	@Override
	public void stop() {
		// Cancels through the manager held by zweb, which may not be the one start created when a
		// manager was already set.
		zweb.getTaskManager().cancelAll();
	}

    @Override
    public <T extends ExtensionPoint> T getExtensionPoint(Class<T> clazz) {
        return null;
    }

    @Override
    public <T extends ExtensionPoint> List<T> getExtensionPoints(Class<T> clazz) {
        return null;
    }



}
