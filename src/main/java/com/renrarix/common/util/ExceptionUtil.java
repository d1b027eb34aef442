package com.renrarix.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

/**
 * Exception 相当的工具类。
 */
public class ExceptionUtil {

  private ExceptionUtil() {}

    /**
     * 取出并抛出一个异常抛出链中的实际异常。<br>
     * <br>
     * 如果参数e是RuntimeException，则直接throw；<br>
     * 如果是Error，则直接throw；<br>
     * 其他checked exception则构造一个RuntimeException做为e的wrapper，然后throw。<br>
     * 
     * @param e
     */
    public static void throwActualException(Throwable e) {
        e = getActualException(e);
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        else if (e instanceof Error) {
            throw (Error) e;
        }
        else {
            // Checked exceptions cannot be rethrown without declaring them, so they are wrapped
            // with the same message and kept as the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 从一个异常抛出链中取出实际异常，去除异常抛出链中的Transparent Wrapper。
     * 
     * @param e
     * @return Throwable
     */
    public static Throwable getActualException(Throwable e) {
        boolean done = false;
        // Unwrap repeatedly, because a RemoteException may carry an InvocationTargetException and
        // vice versa; the loop stops at the first throwable that is neither wrapper, or at a
        // wrapper that carries nothing.
        do {
            if (e instanceof RemoteException && null != ((RemoteException) e).detail) {
                e = ((RemoteException) e).detail;
                done = false;
            }
            else if (e instanceof InvocationTargetException && null != e.getCause()) {
                e = e.getCause();
                done = false;
            }
            else {
                done = true;
            }
        } while (!done);

        return e;
    }

    /**
     * @param e
     * @return Exception的完整Stack Trace。Runtime和CheckedException都一样。
     */
    public static String getExceptionDetail(Throwable e) {
        StringWriter sw = new StringWriter();
        // The PrintWriter writes into the StringWriter, so the returned text is the full trace,
        // including causes.
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
