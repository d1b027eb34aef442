/*
 * Rolls a log file by size into backups named <fileName>_<yyyyMMdd>.<n>, while the active file
 * keeps its configured name. Its own maxFileSize, maxBackupIndex and nextRollover hide
 * RollingFileAppender's fields, so the inherited limit is pushed out of reach and subAppend checks
 * the size itself after each write. rollOver shifts that day's backups up by one, renames the
 * active file to .1 and reopens it empty. Because the date is taken at roll time, each day's
 * backups form their own sequence.
 */
package com.renrarix.common.log4j;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

public class DateRollingFileAppender extends org.apache.log4j.RollingFileAppender {
    /**
     * Defaults to 10 MB, 10,485,760 bytes, and one backup.
     */
    protected long maxFileSize = 10 * 1024 * 1024;
    protected int maxBackupIndex = 1;
    /**
     * Count the file must also reach before another roll; 0 means no extra wait.
     */
    private long nextRollover = 0;

    {
        // RollingFileAppender.subAppend also checks the size, against its own maxFileSize and
        // nextRollover, which the fields here hide. Set out of reach, it leaves the check to
        // subAppend below.
        super.setMaximumFileSize(Long.MAX_VALUE);
    }

    public DateRollingFileAppender() {
        super();
    }

    public DateRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
        super(layout, filename, append);
    }

    public DateRollingFileAppender(Layout layout, String filename) throws IOException {
        super(layout, filename);
    }

    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public long getMaximumFileSize() {
        return maxFileSize;
    }

    public void rollOver() {
        SimpleDateFormat formatCreateTime = new SimpleDateFormat("yyyyMMdd");
        String today = formatCreateTime.format(new Date());
        String filename = fileName + '_' + today;

        if (qw != null) {
            long size = ((CountingQuietWriter) qw).getCount();
            LogLog.debug("rolling over count=" + size);
            // If the renames below fail, this stays at size plus maxFileSize, so with the 10 MB
            // default a file at 10 MB is not tried again until it reaches 20 MB.
            nextRollover = size + maxFileSize;
        }
        LogLog.debug("maxBackupIndex=" + maxBackupIndex);

        boolean renameSucceeded = true;
        // With maxBackupIndex 0 nothing is renamed and the active file is simply reopened empty.
        if (maxBackupIndex > 0) {
            File file = new File(filename + '.' + maxBackupIndex);

            if (file.exists()) {
                renameSucceeded = file.delete();
            }

            // Walks from the highest index down so each rename targets a name already freed, .2 to
            // .3 before .1 to .2; the first failed delete or rename stops the shift.
            for (int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {
                file = new File(filename + "." + i);

                if (file.exists()) {
                    File target = new File(filename + '.' + (i + 1));
                    LogLog.debug("Renaming file " + file + " to " + target);
                    renameSucceeded = file.renameTo(target);
                }
            }

            if (renameSucceeded) {
                File target = new File(filename + "." + 1);
                // The writer is closed before the rename; if the rename fails the file is reopened
                // for appending so logging goes on in the same file.
                this.closeFile();
                file = new File(fileName);
                LogLog.debug("Renaming file " + file + " to " + target);
                renameSucceeded = file.renameTo(target);

                if (!renameSucceeded) {
                    try {
                        this.setFile(fileName, true, bufferedIO, bufferSize);
                    } catch (IOException e) {
                        LogLog.error("setFile(" + fileName + ", true) call failed.", e);
                    }
                }
            }
        }

        if (renameSucceeded) {
            try {
                // Reopening without append starts the active file empty, and nextRollover returns
                // to 0 so the next roll needs only maxFileSize.
                this.setFile(fileName, false, bufferedIO, bufferSize);
                nextRollover = 0;
            } catch (IOException e) {
                LogLog.error("setFile(" + fileName + ", false) call failed.", e);
            }
        }
    }

    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
            throws IOException {
        super.setFile(fileName, append, this.bufferedIO, this.bufferSize);

        if (append) {
            File f = new File(fileName);
            ((CountingQuietWriter) qw).setCount(f.length());
        }
    }

    public void setMaxBackupIndex(int maxBackups) {
        this.maxBackupIndex = maxBackups;
    }

    public void setMaximumFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setMaxFileSize(String value) {
        // OptionConverter.toFileSize reads values such as 5MB as 5 * 1024 * 1024; a value it can't
        // read falls back to maxFileSize + 1.
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
    }

    protected void setQWForFiles(Writer writer) {
        // The CountingQuietWriter counts bytes written, which the casts in rollOver, setFile and
        // subAppend depend on.
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(event);

        if (fileName != null && qw != null) {
            long size = ((CountingQuietWriter) qw).getCount();

            // Both limits must be reached; after a failed roll nextRollover is above maxFileSize,
            // which delays the retry.
            if (size >= maxFileSize && size >= nextRollover) {
                rollOver();
            }
        }
    }

}
