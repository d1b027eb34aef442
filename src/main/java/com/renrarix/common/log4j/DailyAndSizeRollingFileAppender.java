/*
 * Writes log events to files whose paths carry the current date string, split by size into a ring
 * named <dated name>.<times>.<index>. setFile(String) turns the configured name into the dated
 * base kept in fileName. activateOptions then resumes the counters from the newest matching file
 * on disk and opens it through the four-argument setFile, which always opens getCurrentFile(). On
 * each event subAppend first moves to a new dated path when the date string has changed, then
 * writes through RollingFileAppender, whose size check calls rollOver to advance the counters,
 * empty the next file and delete the one a full ring behind. The base name must be set before
 * activateOptions runs.
 */
package com.renrarix.common.log4j;

import com.renrarix.common.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

public class DailyAndSizeRollingFileAppender extends RollingFileAppender {
    /**
     * Date string of the file being written; subAppend compares each event's date with it to
     * detect a new day.
     */
    private String today = StringUtil.getDateString();
    private String originalFileName = null;
    private String pathPrefix = null;
    private String fileNameWithoutPath = null;
    /**
     * The two counters start at 1 and name the file being written; index counts up to
     * maxBackupIndex, then times advances and wraps after maxRollOverTimes.
     */
    protected long currentRollOverTimes = 1;
    protected long currentRollOverFileIndex = 1;
    protected long maxRollOverTimes = 5;

    public DailyAndSizeRollingFileAppender() {
        super();
    }

    public DailyAndSizeRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
        super(layout, filename, append);
    }

    public DailyAndSizeRollingFileAppender(Layout layout, String filename) throws IOException {
        super(layout, filename);
    }


    @Override
    protected void subAppend(LoggingEvent loggingEvent) {
        // Checked once without the lock and again inside it, so only the first thread to see a new
        // date switches the path and reopens the file; later threads find today already updated.
        String now = StringUtil.getDateString();
        if (!now.equals(this.today)) {
            synchronized (this) {
                if (!now.equals(this.today)) {
                    // A new day starts its ring again at <dated name>.1.1.
                    if (updateFilePath(now)) {
                        this.currentRollOverFileIndex = 1;
                        this.currentRollOverTimes = 1;
                    } else {
                        // When the new path can't be set, the event goes to System.out as level
                        // and rendered message, and the method returns without writing to a file.
                        System.err.println("update current logger file path failed after " + 5
                                + " retries, please check if directory[" + now
                                + " is created or file can be created!Now write log to System.out!");
                        StringBuffer sb = new StringBuffer();
                        sb.append(loggingEvent.getLevel().toString());
                        sb.append(" - ");
                        sb.append(loggingEvent.getRenderedMessage());
                        sb.append(Layout.LINE_SEP);
                        System.out.println(sb.toString());
                        return;
                    }
                    try {
                        // The name argument is ignored by the override below, which opens
                        // getCurrentFile(), now the new day's .1.1 file.
                        setFile(fileName, this.fileAppend, this.bufferedIO, this.bufferSize);
                    } catch (IOException e) {
                        org.apache.log4j.helpers.LogLog.error("setFile(" + fileName + ", true) call failed.", e);
                    }
                }
            }
        }
        try {
            // RollingFileAppender.subAppend writes the event and calls rollOver once the counted
            // size reaches maxFileSize; any exception from it sends the event to System.out
            // instead.
            super.subAppend(loggingEvent);
        } catch (Exception e) {
            System.err.println("write log to file failed!try write log to System.out!");
            StringBuffer sb = new StringBuffer();
            sb.append(loggingEvent.getLevel().toString());
            sb.append(" - ");
            sb.append(loggingEvent.getRenderedMessage());
            sb.append(Layout.LINE_SEP);
            System.out.println(sb.toString());
        }
    }

    private boolean updateFilePath(String now) {
        // Uses the parts split off by setFile(String), so this must run after it: prefix logs/,
        // name /app.log and date D give logs/D/app.log, whose missing directories are created
        // here.
        String newFullPath = this.pathPrefix + now + this.fileNameWithoutPath;
        File newFile = new File(newFullPath);
        File parent = newFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Only the base name changes here; the caller resets the counters, and today moves to now
        // so the check in subAppend stops firing.
        fileName = newFullPath;

        boolean success = true;
        if (success) {
            this.today = now;
        }
        return success;
    }

    @Override
    public void setFile(String fileName) {
        this.originalFileName = fileName;
        // Either the platform separator or a forward slash is accepted as the split point.
        int nPath = fileName.lastIndexOf(File.separator);
        if (nPath == -1) {
            nPath = fileName.lastIndexOf("/");
        }
        if (nPath == -1) {
            this.pathPrefix = "";
            this.fileNameWithoutPath = fileName;
        } else {
            // A name ending in a separator has no file part, so it is rejected.
            if (nPath == fileName.length() - 1) {
                throw new IllegalArgumentException("file[" + fileName + "] is a path!");
            }
            // Both parts keep the separator: logs/app.log gives prefix logs/ and name /app.log, so
            // the date becomes a directory, logs/<date>/app.log; a bare app.log gives
            // <date>app.log.
            this.pathPrefix = fileName.substring(0, nPath + 1);
            this.fileNameWithoutPath = fileName.substring(nPath);
        }
        // the date is inserted between the directory and the file name
        this.fileName = this.pathPrefix + this.today + this.fileNameWithoutPath;
    }

    @Override
    public void activateOptions() {
        // fileName here is the dated base built by setFile(String).
        if (fileName != null) {
            try {
                // Counters are restored from the newest matching file before opening, so a restart
                // continues the ring instead of reopening .1.1.
                contineRollOver(getCurrentFile());
                setFile(fileName, this.fileAppend, bufferedIO, bufferSize);
            } catch (IOException e) {
                errorHandler.error("setFile(" + fileName + "," + fileAppend + ") call failed.", e,
                        ErrorCode.FILE_OPEN_FAILURE);
            }
        } else {
            LogLog.warn("File option not set for appender [" + name + "].");
            LogLog.warn("Are you using FileAppender instead of ConsoleAppender?");
        }
    }

    @Override
    public void rollOver() {
        LogLog.debug("maxBackupIndex=" + maxBackupIndex);
        // With no backups allowed the counters never move and the current file keeps growing.
        if (maxBackupIndex <= 0) {
            return;
        }
        // Example with maxBackupIndex 3 and maxRollOverTimes 5: .1.1, .1.2, .1.3, then .2.1, and
        // after .5.3 back to .1.1.
        if (this.currentRollOverFileIndex >= this.maxBackupIndex) {
            if (this.currentRollOverTimes >= this.maxRollOverTimes) {
                this.currentRollOverTimes = 1;
            } else {
                this.currentRollOverTimes++;
            }
            this.currentRollOverFileIndex = 1;
        } else {
            this.currentRollOverFileIndex++;
        }
        // The counters already point at the next file, so this empties whatever an earlier ring
        // left under that name before it is reopened.
        cleanFileContext(getCurrentFile());
        // getLastRollOverTimes steps times back one with wraparound, naming the file at this index
        // one ring behind: moving from .1.3 to .2.1 deletes .1.1, leaving .1.2, .1.3 and .2.1.
        File currentRollFile = new File(fileName + "." + getLastRollOverTimes(currentRollOverTimes)
                + "." + this.currentRollOverFileIndex);
        try {
            // Reopens at getCurrentFile(), the file just emptied.
            setFile(fileName, this.fileAppend, bufferedIO, bufferSize);
        } catch (IOException e) {
            LogLog.error("setFile(" + fileName + ", true) call failed.", e);
        }
        if (currentRollFile.exists()) {
            boolean deleteSucceeded = currentRollFile.delete();
            org.apache.log4j.helpers.LogLog.debug("Deleting file " + currentRollFile + "  deleteSuccessed = " + deleteSucceeded);
        }
    }

    private void contineRollOver(String fileName) {
        // The newest file in the directory whose name starts with the base name is taken as the
        // last one written.
        String lastModifiedFile = getLastModifiedFile(fileName);
        if (null == lastModifiedFile) {
            return;
        }
        // If nothing is found, as on a first start or with a missing directory, both counters stay
        // at 1.
        getIndex(lastModifiedFile);
    }

    // restores the roll-over counters from a file path of the form <name>.<times>.<index>
    private void getIndex(String fileName) {
        // Example: .../app.log.2.3 gives index 3 and times 2; a name without two numeric suffixes
        // fails to parse, is logged, and leaves the counters as they were.
        String baseName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
        String index = baseName.substring(baseName.lastIndexOf(".") + 1, baseName.length());
        String nameWithoutIndex = baseName.substring(0, baseName.lastIndexOf("."));
        String times = nameWithoutIndex.substring(nameWithoutIndex.lastIndexOf(".") + 1, nameWithoutIndex.length());
        try {
            long rollOverFileIndex = Long.parseLong(index);
            long currentRollOverTimes = Long.parseLong(times);
            File file = new File(fileName);
            // A file still below maxFileSize is resumed as is.
            if (file.length() < maxFileSize) {
                this.currentRollOverTimes = currentRollOverTimes;
                this.currentRollOverFileIndex = rollOverFileIndex;
                return;
            }
            // A full file is passed over the way rollOver would advance: .2.3 with maxBackupIndex
            // 3 continues at .3.1, and at maxRollOverTimes times wraps to 1.
            if (rollOverFileIndex == this.maxBackupIndex) {
                this.currentRollOverFileIndex = 1;
                if (currentRollOverTimes == this.maxRollOverTimes) {
                    this.currentRollOverTimes = 1;
                } else {
                    this.currentRollOverTimes = currentRollOverTimes + 1;
                }
            } else {
                this.currentRollOverTimes = currentRollOverTimes;
                this.currentRollOverFileIndex = rollOverFileIndex + 1;
            }
        } catch (Exception e) {
            LogLog.error("get rollOverFileIndex failed", e);
        }
    }

    private String getLastModifiedFile(String path) {
        // Backslashes become slashes so the directory can be cut at the last slash whichever
        // separator was used.
        String realFilePath = path.replaceAll("\\\\", "/");
        int index = realFilePath.lastIndexOf("/");
        // a bare file name lies in the working directory
        String dirs = index == -1 ? "." : realFilePath.substring(0, index);
        File directory = new File(dirs);
        File[] fs = directory.listFiles();
        // Starting from 0 means a file whose lastModified is 0, which File returns when the time
        // can't be read, is never chosen.
        long maxModiTime = 0;
        String lastRollOverFile = null;
        if (null == fs) {
            return lastRollOverFile;
        }
        for (File f : fs) {
            // Matches on the base name in the fileName field, so any file sharing that prefix
            // qualifies.
            if (f.getName().startsWith(this.getFilenameWhithoutPath(fileName))) {
                long curModiTime = f.lastModified();
                if (curModiTime > maxModiTime) {
                    maxModiTime = curModiTime;
                    lastRollOverFile = f.getPath();
                }
            }
        }
        return lastRollOverFile;
    }

    private String getFilenameWhithoutPath(String filename) {
        String fileNameWithoutDir = filename.replaceAll("\\\\", "/");
        // With no slash, lastIndexOf gives -1 and the whole string is returned.
        return fileNameWithoutDir.substring(fileNameWithoutDir.lastIndexOf("/") + 1, fileNameWithoutDir.length());
    }

    private long getLastRollOverTimes(long times) {
        long lastRollOverTime = 0;
        // Steps back one ring position with wraparound: 4 gives 3, 1 gives maxRollOverTimes.
        if (0 == times - 1) {
            return this.maxRollOverTimes;
        } else {
            lastRollOverTime = times - 1;
        }
        return lastRollOverTime;
    }

    protected void cleanFileContext(String filename) {
        // A missing file has nothing to clear and is not created here.
        if (!new File(filename).exists()) {
            return;
        }
        FileOutputStream ostream = null;
        try {
            // Opening without append truncates the file to zero length; closing it right after
            // leaves it empty.
            ostream = new FileOutputStream(filename, false);
        } catch (Exception ex1) {
            LogLog.error("clear file context failed", ex1);
        } finally {
            try {
                ostream.close();
            } catch (Exception ex2) {
                LogLog.error("ostream close failed", ex2);
            }
        }
    }

    @Override
    public void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
        LogLog.debug("setFile called: " + fileName + ", " + append);
        // The fileName argument is ignored: the file opened is the base name plus the current
        // counters.
        String currentFile = getCurrentFile();
        // FileAppender.reset() below clears fileName, so the base is saved here and restored
        // afterwards; without that getCurrentFile() would build on null.
        String baseFileName = this.fileName;
        if (bufferedIO) {
            setImmediateFlush(false);
        }
        FileOutputStream ostream;
        try {
            ostream = new FileOutputStream(currentFile, append);
        } catch (FileNotFoundException ex) {
            String parentName = new File(currentFile).getParent();
            if (parentName != null) {
                File parentDir = new File(parentName);
                // Retried only when the parent directory was missing and could be made; otherwise
                // the original error is rethrown.
                if (!parentDir.exists() && parentDir.mkdirs()) {
                    ostream = new FileOutputStream(currentFile, append);
                } else {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }
        Writer fw = createWriter(ostream);
        if (bufferedIO) {
            fw = new BufferedWriter(fw, bufferSize);
        }
        reset();
        // RollingFileAppender wraps the writer in a CountingQuietWriter, which the cast below
        // relies on.
        setQWForFiles(fw);
        if (append) {
            // A file opened to append to counts from its current length toward maxFileSize.
            ((CountingQuietWriter) qw).setCount(new File(currentFile).length());
        }
        this.fileName = baseFileName;
        this.fileAppend = append;
        this.bufferedIO = bufferedIO;
        this.bufferSize = bufferSize;
        // Writes the layout's header at the start of each opened file.
        writeHeader();
        LogLog.debug("setFile ended");
    }

    // the file actually written: <fileName>.<rollOverTimes>.<rollOverFileIndex>
    private String getCurrentFile() {
        return fileName + '.' + this.currentRollOverTimes + '.' + this.currentRollOverFileIndex;
    }

    public long getMaxRollOverTimes() {
        return maxRollOverTimes;
    }

    public void setMaxRollOverTimes(long maxRollOverTimes) {
        // A value below the current one is logged as an error but still applied.
        if (maxRollOverTimes < this.maxRollOverTimes) {
            LogLog.error("maxRollOverTimes < " + this.maxRollOverTimes);
        }
        this.maxRollOverTimes = maxRollOverTimes;
    }
}
