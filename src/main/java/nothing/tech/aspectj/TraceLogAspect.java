/*
 * Wraps methods annotated with TraceLog and logs through LogUtil, so nothing appears unless
 * LogUtil logging is enabled. It logs "+++" before the method runs, and after it returns it logs
 * "---" with the elapsed milliseconds. Each line carries the declaring class and method name.
 */
package nothing.tech.aspectj;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class TraceLogAspect {
    private static final String TAG = "TraceLogAspect";
	private static final String TRACE_LOG_POINTCUT = "@nothing.tech.aspectj.TraceLog * *(..)";

    private final Map<String, Long> tagTimestampMap = new HashMap<>();

    @Pointcut("execution(" + TRACE_LOG_POINTCUT + ")")
    public void traceLogPointcut() {

	}

	@Around("traceLogPointcut()")
	public void aroundTraceLogPointcut(ProceedingJoinPoint joinPoint) throws Throwable {
		CodeSignature codeSignature = (CodeSignature) joinPoint.getSignature();
		final String methodName = codeSignature.getName();

		String className = "";
		String methodNameInfo = "";
		// For a signature that is not a MethodSignature, methodNameInfo stays empty and the lines
		// carry only the markers.
		if (codeSignature instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) codeSignature;
			className = methodSignature.getMethod().getDeclaringClass().getCanonicalName();
			methodNameInfo = className + ": " + methodName;
		}

		long startTimestamp = System.currentTimeMillis();
		LogUtil.i(TAG, methodNameInfo + "+++");

		// If the method throws, the exception propagates and the exit line is not written.
		joinPoint.proceed();

		long endTimestamp = System.currentTimeMillis();
		// Example: start 1000 and end 1042 log "com.x.Foo: bar---42".
		LogUtil.i(TAG, methodNameInfo + "---" + (endTimestamp - startTimestamp));
	}
}
