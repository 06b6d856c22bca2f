// Stand-in for the host platform's cronapi API: a Var holds one value of any kind and converts it.
package cronapi;

import java.util.List;

public final class Var {

	private final Object object;

	private Var(Object object) {
		this.object = object;
	}

	public static Var valueOf(Object object) {
		return new Var(object);
	}

	public Boolean isNull() {
		return object == null;
	}

	public Object getObject() {
		return object;
	}

	private Number getObjectAsNumber() {
		return object instanceof Number number ? number : Double.valueOf(object.toString());
	}

	public int getObjectAsInt() {
		return getObjectAsNumber().intValue();
	}

	public double getObjectAsDouble() {
		return getObjectAsNumber().doubleValue();
	}

	public String getObjectAsString() {
		return object == null ? null : object.toString();
	}

	public List getObjectAsList() {
		return (List) object;
	}
}
