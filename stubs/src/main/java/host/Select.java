package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * Stand-in for the PostgreSQL server running PL/Java, which can't be had here. It does what the
 * server does for SELECT * FROM f(...) when f is declared LANGUAGE java AS 'knn.KNN.KNNPoint':
 * the first argument names the static method as that AS clause does, the others are the SQL
 * arguments, converted to the method's parameter types. Each element of the returned Iterator
 * is printed on a line of its own.
 */
public class Select {
	public static void main(String[] args) throws Throwable {
		int dot = args[0].lastIndexOf('.');
		for (Method method : Class.forName(args[0].substring(0, dot)).getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(args[0].substring(dot + 1))
					&& method.getParameterCount() == args.length - 1) {
				Object[] values = new Object[args.length - 1];
				for (int i = 0; i < values.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					// Only int and long are converted here; every other parameter gets the
					// argument's text, whereas the server converts each value to its declared
					// type.
					values[i] = type == int.class ? Integer.valueOf(args[i + 1])
							: type == long.class ? Long.valueOf(args[i + 1]) : args[i + 1];
				}
				try {
					Iterator<?> rows = (Iterator<?>) method.invoke(null, values);
					rows.forEachRemaining(System.out::println);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				return;
			}
		}
		throw new NoSuchMethodException(args[0]);
	}
}
