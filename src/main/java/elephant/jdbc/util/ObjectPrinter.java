package elephant.jdbc.util;

/**
 * Builds a titled block of "name: value" lines, such as a data source's settings.
 */
public class ObjectPrinter {
	private StringBuilder text = new StringBuilder();

	public void section(String title){
		text.append("------ ").append(title).append(" ------\n");
	}

	public void print(String name, Object value){
		// %-28s pads the name to 28 columns so the values line up. %n is the platform line
		// separator.
		text.append(String.format("%-28s: %s%n", name, value));
	}

	public String toString(){
		return text.toString();
	}
}
