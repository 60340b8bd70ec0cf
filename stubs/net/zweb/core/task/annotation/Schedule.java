// Stand-in for the host framework's @Schedule: the timing of a task class.
package net.zweb.core.task.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Schedule {
	String period() default "";

	String firstTime() default "";

	String endTime() default "";

	String delay() default "";

	String cron() default "";

	String repeatCount() default "";
}
