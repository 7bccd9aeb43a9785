/*
 * Keeps one shared record of the most recent error or info report: a level code plus a class name,
 * a method name and a message. Each call to set replaces all four at once. Other classes in the
 * package write to it through getInstance().set, and callers read it back through the getters or
 * toString.
 */
package chm;

import android.annotation.SuppressLint;

import com.android.internal.util.Predicate;

public class ErrorLogger {
    public static final int LEVEL_INFO = 0;
    public static final int LEVEL_ERROR = 1;

    private String message;
    private String className;
    private String methodName;
    private int code;

    private static ErrorLogger instance;

    /**
     * The object is created on the first call and every later call returns it, so reports from all
     * callers overwrite one another.
     */
    public static ErrorLogger getInstance() {
        if(instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }

    private ErrorLogger() {
        message = new String("");
        className = new String("");
        methodName = new String("");
        code = 0;

        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void set(int level, String className, String methodName, String message) {
        this.code = level;
        this.message = message;
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("Code:%d, ClassName:%s, MethodName:%s, message:%s", this.code, this.className, this.methodName, this.message);
    }
}
