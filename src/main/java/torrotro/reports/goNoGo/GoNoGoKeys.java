package torrotro.reports.goNoGo;

import java.time.format.DateTimeFormatter;

public class GoNoGoKeys {
    /**
     * The format of the times in reports.
     */
    public static final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
