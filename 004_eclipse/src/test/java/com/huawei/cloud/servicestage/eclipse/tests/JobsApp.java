package com.huawei.cloud.servicestage.eclipse.tests;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Starts a workbench window and, once it is up, runs the public "job" and "rule" methods declared by
 * WorkbenchJobs (or the subclass named by -Dss.test.class) in name order on a worker thread. Each result goes as one line "name\tOK" or "name\tFAIL\ttrace"
 * (newlines as \u0001) to the file named by -Dss.test.results, then "#done", and the workbench
 * closes.
 */
public class JobsApp implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer c) {
							return new ActionBarAdvisor(c);
						}
					};
				}

				@Override
				public void postStartup() {
					Thread runner = new Thread(() -> {
						runAll();
						display.asyncExec(() -> PlatformUI.getWorkbench().close());
					}, "workbench-jobs");
					runner.setDaemon(true);
					runner.start();
				}
			});
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	private static void runAll() {
		Path out = Path.of(System.getProperty("ss.test.results"));
		String only = System.getProperty("ss.test.only", "");
		WorkbenchJobs jobs;
		Method[] methods;
		try {
			Class<?> cls = Class.forName(System.getProperty("ss.test.class", WorkbenchJobs.class.getName()));
			jobs = (WorkbenchJobs) cls.getDeclaredConstructor().newInstance();
			methods = cls.getDeclaredMethods();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method m : methods) {
			if (m.getParameterCount() != 0 || !java.lang.reflect.Modifier.isPublic(m.getModifiers())
					|| !m.getName().matches("(job|rule)\\d.*") || !m.getName().contains(only)) {
				continue;
			}
			String line;
			try {
				m.invoke(jobs);
				line = m.getName() + "\tOK";
			} catch (Throwable t) {
				Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
				StringWriter sw = new StringWriter();
				cause.printStackTrace(new PrintWriter(sw));
				line = m.getName() + "\tFAIL\t" + sw.toString().replace('\n', '\u0001');
				try {
					jobs.closeDialogs();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			append(out, line);
		}
		append(out, DONE);
	}

	private static void append(Path out, String line) {
		try {
			Files.write(out, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The last line of a complete run. */
	public static final String DONE = "#done";

	@Override
	public void stop() {
	}
}
