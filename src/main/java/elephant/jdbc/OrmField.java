/*
 * Field annotation kept at runtime so it can be read by reflection; its single flag, ingore, is
 * false unless set.
 */
package elephant.jdbc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value=ElementType.FIELD)
@Retention(value= RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface OrmField {
	boolean ingore() default false;
}
