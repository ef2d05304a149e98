package com.rendarel.apm.bootstrap.log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes to the log file and counts the characters given to write(String), so LoggerThread knows
 * when to roll the file over.
 */
public class LogFileWriter extends Writer {

    private final OutputStreamWriter out;

    private long count;

    public LogFileWriter(OutputStreamWriter out) {
        this.out = out;
    }

    @Override
    public void write(String str) throws IOException {
        out.write(str);
        count += str.length();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        out.write(str, off, len);
    }

    public long getCount() {
        return count;
    }

    public void addCount(int n) {
        count += n;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
