package torrotro.util;

import java.util.concurrent.TimeUnit;

/**
 * A span of time written as a number and a unit letter: "30s", "5m", "1h", "2d"; a plain number
 * is in seconds. Null text gives the default.
 */
public class FullTimeUnit {
    private final long time;
    private final TimeUnit timeUnit;

    public FullTimeUnit(String text, long defaultTime, TimeUnit defaultUnit) {
        if (text == null) {
            time = defaultTime;
            timeUnit = defaultUnit;
            return;
        }
        String trimmed = text.trim().toLowerCase();
        char last = trimmed.isEmpty() ? ' ' : trimmed.charAt(trimmed.length() - 1);
        String number = Character.isDigit(last) ? trimmed : trimmed.substring(0, trimmed.length() - 1);
        switch (last) {
            case 'm' -> timeUnit = TimeUnit.MINUTES;
            case 'h' -> timeUnit = TimeUnit.HOURS;
            case 'd' -> timeUnit = TimeUnit.DAYS;
            default -> timeUnit = TimeUnit.SECONDS;
        }
        if (!Character.isDigit(last) && "smhd".indexOf(last) < 0) {
            throw new IllegalArgumentException("Bad time span: " + text + " (e.g. 30s, 5m, 1h)");
        }
        try {
            time = Long.parseLong(number.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad time span: " + text + " (e.g. 30s, 5m, 1h)");
        }
    }

    public long getTime() {
        return time;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }
}
