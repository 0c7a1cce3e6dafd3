package elephant.jdbc.util;

import java.util.Arrays;

/**
 * Readable text of a value for printing; an array is shown by its elements.
 */
public class DumpUtil {
	public static String dump(Object value){
		// deepToString also expands nested arrays. A primitive array is not an Object[] and goes
		// to String.valueOf.
		if(value instanceof Object[]){
			return Arrays.deepToString((Object[])value);
		}
		return String.valueOf(value);
	}
}
