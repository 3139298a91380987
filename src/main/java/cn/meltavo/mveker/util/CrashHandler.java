package cn.meltavo.mveker.util;

import android.content.Context;

import cn.meltavo.mveker.local.ShareDataLocal;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：the stack trace of a crash is stored (CheckUtil.sendErrorInfo sends it at the next
 * start), then the system's handler takes the crash on.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		// The guard keeps a second init from storing this handler as its own default, which would
		// call itself forever.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// Stored before passing the crash on, since the next handler may end the process. The
		// context must have been set by init.
		ShareDataLocal.getInstance(context).setErrorInfo(trace.toString());
		// With no earlier handler, nothing further happens.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
