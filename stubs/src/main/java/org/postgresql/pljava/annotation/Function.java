package org.postgresql.pljava.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for PL/Java's Function annotation, which no registry here serves: it names the SQL
 * function that a static method implements.
 */
@Target(ElementType.METHOD)
public @interface Function {
	/**
	 * Only name is declared here, unlike PL/Java's annotation, which also takes schema, type and
	 * more.
	 */
	String name() default "";
}
