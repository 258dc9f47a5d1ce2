/*
 * Marks a method for SingleClickAspect to debounce by an interval in milliseconds, with an
 * optional shared tag.
 */
package nothing.tech.aspectj;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SingleClick {
	/**
	 * Zero or a negative value turns off both debounce checks.
	 */
	int value() default 300;
	String tag() default "";
}
