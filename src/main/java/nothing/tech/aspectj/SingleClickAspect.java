/*
 * Debounces methods annotated with SingleClick by wrapping their execution. A call is dropped if
 * its non-empty tag, or its first View argument that has an id, passed within the interval. Tag
 * times live in a map on the aspect instance, and View times live in a View tag keyed by a
 * resource id. Calls with interval 0 or less, and calls that pass both checks, proceed.
 */
package nothing.tech.aspectj;

import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class SingleClickAspect {
    private static final String TAG = "SingleClickAspect";
	private static final String SINGLE_CLICK_POINTCUT = "execution(@nothing.tech.aspectj.SingleClick * *(..))";

    /**
     * Holds the time of the last call per tag that got past the tag check; it is a plain HashMap.
     */
    private final Map<String, Long> tagTimestampMap = new HashMap<>();

    @Pointcut(SINGLE_CLICK_POINTCUT)
    public void singleClickPointcut() {
	}

	@Around("singleClickPointcut()")
	public void singleClickJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Method targetMethod = signature.getMethod();

		// Reflection can return a null method, so this guards the annotation lookup.
		boolean isAnnotated = targetMethod != null && targetMethod.isAnnotationPresent(SingleClick.class);
		if (isAnnotated) {
			// Get the interval value from annotations
			String methodName = targetMethod.getName();
			int interval = 0;
			String tag = "";
			SingleClick annotation = targetMethod.getAnnotation(SingleClick.class);
			if (annotation != null) {
				interval = annotation.value();
				tag = annotation.tag();
			}

			// skip single click by tag
			if (interval > 0) {
				if (!"".equals(tag)) {
					Long lastTimestamp = tagTimestampMap.get(tag);
					long currentTimestamp = System.currentTimeMillis();
					// Strict comparison: with interval 300, last 1000 and now 1200, the gap is 200
					// and the call is skipped, while a gap of exactly 300 passes.
					if (null != lastTimestamp && interval > Math.abs(currentTimestamp - lastTimestamp)) {
						LogUtil.i(TAG, "singleClickJoinPoint: skip " + methodName + " on " + tag);
						return;
					}

					// The time is stored before the View check, so a call later skipped by that
					// check still restarts this tag's window.
					tagTimestampMap.put(tag, currentTimestamp);
				}

				// skip single click by ViewTag
				Object[] methodParams = joinPoint.getArgs();
				View methodArgView = findViewInMethodArgs(methodParams);
				if (null != methodArgView && !isValidSingleClick(methodArgView, interval)) {
					LogUtil.i(TAG, "singleClickJoinPoint: skip " + methodName + " on " + methodArgView);
					return;
				}
			}
		}

		joinPoint.proceed();
	}

	// Returns the first argument that is a View with an id.
	public static View findViewInMethodArgs(Object[] methodParams) {
		// With no arguments there is no View to check, so only the tag check applies.
		if (null == methodParams || methodParams.length == 0)
			return null;

		for (Object param : methodParams) {
			if (param instanceof View) {
				View view = (View) param;
				// Views with id -1 (no id) are passed over, and the search moves on to later
				// arguments.
				if (-1 != view.getId())
					return view;
			}
        }

		return null;
	}

	public static boolean isValidSingleClick(final View view, final int coolDownValue) {
		Object valueTag = view.getTag(R.id.single_click_aspect_interval_tag);
		long currentTimestamp = System.currentTimeMillis();

		// Inclusive comparison, unlike the tag check: with interval 300, a gap of exactly 300 is
		// still rejected.
		if (null != valueTag && coolDownValue >= Math.abs(currentTimestamp - (long) valueTag))
			return false;

		// The time is recorded only when the click is accepted, so the window always runs from the
		// last accepted click.
		view.setTag(R.id.single_click_aspect_interval_tag, currentTimestamp);
		return true;
    }
}
