package com.essex.core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Program-wide values and system helpers: version, data folder, log, settings and openers.
 */
public class EssexApp {
    public static String appVersion = "1.0";
    public static String appDetailName = "PDF Merger";
    public static String dataPath = System.getProperty("user.home") + File.separator + ".essex";
    public static String logPath = dataPath + File.separator + "essex.log";
    public static Logger logger = initLogger();
    public static EssexSettings settings = new EssexSettings(new File(dataPath, "settings.properties"));

    private static Logger initLogger()
    {
        new File(dataPath).mkdirs();
        PatternLayout layout = new PatternLayout("%d{ISO8601} %-5p [%t] %m%n");
        Logger root = Logger.getRootLogger();
        root.setLevel(Level.DEBUG);
        root.addAppender(new ConsoleAppender(layout));
        try {
            root.addAppender(new FileAppender(layout, logPath, true));
        } catch (IOException e) {
            root.error("Can't write the log file " + logPath, e);
        }
        return Logger.getLogger("essex");
    }

    /**
     * The folder of the program's jar, or the classes folder when it runs unpacked.
     */
    public static String getJarWorkingFolder()
    {
        try {
            File location = new File(EssexApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isFile() ? location.getParent() : location.getPath();
        } catch (Exception e) {
            logger.error(getStackTrace(e));
            return new File("").getAbsolutePath();
        }
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }

    private static boolean isMac()
    {
        return System.getProperty("os.name").startsWith("Mac");
    }

    public static String getStackTrace(Throwable throwable)
    {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The extension without its dot, or null for a name without one.
     */
    public static String getExtension(String name)
    {
        String extension = FilenameUtils.getExtension(name);
        return extension.isEmpty() ? null : extension;
    }

    /**
     * True when another process holds a lock on the file or it can't be opened for writing.
     */
    public static boolean isFileLocked(File file)
    {
        if (!file.isFile()) {
            return false;
        }
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            return lock == null;
        } catch (OverlappingFileLockException | IOException e) {
            return true;
        }
    }

    /**
     * Compares dot-separated version numbers part by part: above 0 when first is newer, below 0
     * when it is older, 0 when both are equal. A missing part counts as 0.
     */
    public static Integer compareVersions(String first, String second)
    {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    public static void systemOpenFile(File file)
    {
        systemOpen(file.getAbsolutePath());
    }

    public static void openWebpage(String url)
    {
        systemOpen(url);
    }

    public static void openEmailClient(String address)
    {
        systemOpen("mailto:" + address);
    }

    /**
     * Hands a file, folder or link to the system's opener.
     */
    private static void systemOpen(String target)
    {
        String[] command = {"xdg-open", target};
        if (isWindows()) {
            command = new String[]{"rundll32", "url.dll,FileProtocolHandler", target};
        } else if (isMac()) {
            command = new String[]{"open", target};
        }
        try {
            logger.debug("Opening " + target);
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            logger.error("Can't open " + target + ": " + getStackTrace(e));
        }
    }
}
