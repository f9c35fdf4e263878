/*
 * Runtime-retained class annotation that AbstractSearchProvider reads reflectively to supply a
 * provider's id and searchable target types.
 */
package ru.alrevia.platform.search;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SearchProviderInfo {
	
	public String id();
	public String [] targetTypes();

}
