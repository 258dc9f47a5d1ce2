/*
 * Marks a method for TraceLogAspect, which logs its entry, its exit and the time it took.
 */
package nothing.tech.aspectj;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceLog {
	String value() default "";
	String tag() default "";
}
