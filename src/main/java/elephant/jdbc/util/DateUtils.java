package elephant.jdbc.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Turns JDBC date and time values into java.time values; a SQL NULL stays null.
 */
public class DateUtils {
	/**
	 * JDBC getters return null for SQL NULL, so each method checks for null first rather than
	 * letting the conversion throw.
	 */
	public static LocalDate asLocalDate(Date date){
		return date == null ? null : date.toLocalDate();
	}

	public static LocalTime asLocalTime(Time time){
		return time == null ? null : time.toLocalTime();
	}

	public static LocalDateTime asLocalDateTime(Timestamp timestamp){
		return timestamp == null ? null : timestamp.toLocalDateTime();
	}
}
