package torrotro.util;

import java.time.Duration;

public class DateTimeUtils {

    /**
     * "h:mm:ss.SSS", e.g. "0:01:05.250"; "-" for null.
     */
    public static String format(Duration duration) {
        if (duration == null) {
            return "-";
        }
        return String.format("%d:%02d:%02d.%03d", duration.toHours(), duration.toMinutesPart(),
                duration.toSecondsPart(), duration.toMillisPart());
    }
}
