package apmtest.xxljob;

import com.xxl.job.core.context.XxlJobContext;
import com.xxl.job.core.handler.impl.MethodJobHandler;

/**
 * An executor's work without an admin server: runs method job handlers as the job thread does,
 * one that succeeds, one that reports a failure code and one that throws.
 */
public class XxlJobApp {

    public void report() {
        System.out.println("REPORT " + XxlJobContext.getXxlJobContext().getJobParam());
    }

    public void refuse() {
        XxlJobContext.getXxlJobContext().setHandleCode(500);
    }

    public void crash() {
        throw new IllegalStateException("disk full");
    }

    public static void main(String[] args) throws Exception {
        XxlJobApp jobs = new XxlJobApp();
        run(jobs, "report", 7);
        run(jobs, "refuse", 8);
        try {
            run(jobs, "crash", 9);
        } catch (Exception e) {
            System.out.println("THROWN " + e.getCause());
        }
    }

    private static void run(XxlJobApp jobs, String name, long jobId) throws Exception {
        XxlJobContext.setXxlJobContext(new XxlJobContext(jobId, "p" + jobId, null, 0, 1));
        new MethodJobHandler(jobs, XxlJobApp.class.getMethod(name), null, null).execute();
    }
}
