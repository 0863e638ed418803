/*
 * Represents one scheduled HTTP task whose settings live in the entry itself as map keys, so the
 * cron service can save and reload it as a plain map. activate hands the entry to
 * SchedulerService, which asks getNextRunTime for each time and calls run; run calls runCall,
 * which fetches the URL and, when publishing, writes the body to a file. Text settings go through
 * text, and dates meet their times in at.
 */
package coldfusion.scheduling;

import coldfusion.log.Logger;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A scheduled task. It is itself the map of the task's settings, which the cron service saves and
 * hands back when it loads.
 */
public class CronTabEntry extends HashMap implements SchedulerService.ScheduledTask {

    /**
     * Transient, so it is lost when the map is serialized; the map constructor sets it again on
     * reload.
     */
    private transient boolean logFlag;

    public CronTabEntry(Map settings, boolean logFlag) {
        super(settings);
        this.logFlag = logFlag;
    }

    public CronTabEntry(String task, String operation, String url, String file, String path, Date startdate,
            Date enddate, Date starttime, Date endtime, String interval, boolean publish, String requesttimeout,
            String password, String username, String proxyserver, String proxyUser, String proxyPassword,
            boolean resolveurl, String httpport, String httpproxyport, boolean paused, boolean logFlag) {
        put("task", task);
        put("operation", operation);
        put("url", url);
        put("file", file);
        put("path", path);
        put("start_date", startdate);
        put("end_date", enddate);
        put("start_time", starttime);
        put("end_time", endtime);
        put("interval", interval);
        put("publish", publish);
        put("request_time_out", requesttimeout);
        put("password", password);
        put("username", username);
        put("proxy_server", proxyserver);
        put("proxy_user", proxyUser);
        put("proxy_password", proxyPassword);
        put("resolveurl", resolveurl);
        put("http_port", httpport);
        put("http_proxy_port", httpproxyport);
        put("paused", paused);
        // A new task always starts enabled.
        put("disabled", false);
        this.logFlag = logFlag;
    }

    public String getTask() {
        return (String) get("task");
    }

    public void setModifiedTime(Date date) {
        put("modified", date);
    }

    public void setPaused(boolean paused) {
        put("paused", paused);
    }

    public boolean isPaused() {
        return Boolean.TRUE.equals(get("paused"));
    }

    public void setDisabled(boolean disabled) {
        put("disabled", disabled);
    }

    /** Hands the task to the scheduler for its next run. */
    public void activate() {
        // Throws ServiceNotAvailableException when no scheduler is registered.
        ServiceFactory.getSchedulerService().schedule(this);
    }

    private String text(String name) {
        Object value = get(name);
        // Blank values count as missing and give null; others are trimmed, and non-text values go
        // through toString.
        return value == null || value.toString().trim().length() == 0 ? null : value.toString().trim();
    }

    /** The date of one setting at the time of day of another. */
    private Calendar at(String dateName, String timeName) {
        Date date = (Date) get(dateName);
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Date time = (Date) get(timeName);
        Calendar tc = Calendar.getInstance();
        // With no time the loop below sets the date to midnight; tc falls back to the date only so
        // it is never given null.
        tc.setTime(time == null ? date : time);
        for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
            cal.set(field, time == null ? 0 : tc.get(field));
        }
        return cal;
    }

    /**
     * The first run after the given time: from the start date and time, every interval (once,
     * daily, weekly, monthly or a number of seconds), up to the end date and time.
     */
    public long getNextRunTime(long after) {
        // Without a start date the task never runs.
        Calendar next = at("start_date", "start_time");
        if (next == null) {
            return -1;
        }
        // A blank interval counts as once.
        String interval = text("interval") == null ? "once" : text("interval").toLowerCase();
        if (interval.equals("once")) {
            return next.getTimeInMillis() > after ? next.getTimeInMillis() : -1;
        }
        // Steps forward until strictly past the given time; a daily task starting at 08:00, asked
        // after 09:30 the same day, moves to 08:00 the next day.
        while (next.getTimeInMillis() <= after) {
            if (interval.equals("daily")) {
                next.add(Calendar.DATE, 1);
            } else if (interval.equals("weekly")) {
                next.add(Calendar.DATE, 7);
            } else if (interval.equals("monthly")) {
                next.add(Calendar.MONTH, 1);
            } else {
                // Any other interval is a count of seconds; non-numeric text throws
                // NumberFormatException.
                long seconds = Long.parseLong(interval);
                // Jumps several intervals at once: from a start of 0 with 3 seconds and a time of
                // 10500 ms it moves 3 steps to 9000, and the next pass adds 1 step to reach 12000.
                long steps = Math.max(1, (after - next.getTimeInMillis()) / (seconds * 1000));
                next.setTimeInMillis(next.getTimeInMillis() + steps * seconds * 1000);
            }
        }
        Calendar end = at("end_date", "end_time");
        // An end date with no end time means midnight at the start of that day, so later runs on
        // that day are dropped.
        return end != null && next.after(end) ? -1 : next.getTimeInMillis();
    }

    /** A scheduled run: a paused or disabled task does not run. */
    public void run() {
        // Only the disabled flag is checked here; runCall checks paused itself, so a direct call
        // to runCall also honours it.
        if (!Boolean.TRUE.equals(get("disabled"))) {
            try {
                runCall();
            } catch (Exception e) {
                // Failures are logged and swallowed, so no exception reaches the scheduler.
                log("[" + getTask() + "] Failed at " + new Date() + ": " + e);
            }
        }
    }

    private void log(String message) {
        // With logFlag off nothing is logged, failures included.
        if (logFlag) {
            Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.scheduler");
            logger.info(message);
        }
    }

    /** Requests the task's URL, and with publish set saves the answer to the task's file. */
    public void runCall() throws Exception {
        if (isPaused()) {
            return;
        }
        log("[" + getTask() + "] Executing at " + new Date());
        URL url = new URL(text("url"));
        if (text("http_port") != null) {
            // An explicit port replaces the URL's own port and keeps protocol, host, path and
            // query.
            url = new URL(url.getProtocol(), url.getHost(), Integer.parseInt(text("http_port")), url.getFile());
        }
        Proxy proxy = Proxy.NO_PROXY;
        if (text("proxy_server") != null) {
            // The proxy port defaults to 80.
            int proxyPort = text("http_proxy_port") == null ? 80 : Integer.parseInt(text("http_proxy_port"));
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(text("proxy_server"), proxyPort));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        if (text("request_time_out") != null) {
            // The timeout setting is in seconds; only the read timeout is set.
            connection.setReadTimeout(Integer.parseInt(text("request_time_out")) * 1000);
        }
        if (text("username") != null) {
            // The stored password is decrypted with a seed taken from the runtime service's lib
            // folder; with no password an empty one is sent.
            String password = text("password") == null ? ""
                    : PasswordUtils.decryptPassword(text("password"), PasswordUtils.getSeed(ServiceFactory.getRuntimeService().getLibDir()));
            connection.setRequestProperty("Authorization", basic(text("username"), password));
        }
        if (text("proxy_user") != null) {
            // The proxy password is used as stored, without decryption.
            connection.setRequestProperty("Proxy-Authorization", basic(text("proxy_user"), String.valueOf(get("proxy_password"))));
        }
        try (InputStream in = connection.getInputStream()) {
            if (Boolean.TRUE.equals(get("publish"))) {
                // Publishing writes the body to the file named under path, replacing any existing
                // file.
                Files.copy(in, new File(text("path"), text("file")).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                // The body is read fully even when it is not kept, so the request runs to
                // completion.
                in.readAllBytes();
            }
        }
        log("[" + getTask() + "] Completed at " + new Date() + " with status " + connection.getResponseCode());
    }

    private static String basic(String user, String password) {
        // User a with password b gives "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
