// Stand-in for Icepick (frankiesardo:icepick; no registry serves it): marks a field that the
// class's generated Name$$Icepick injector saves into and restores from instance state.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
}
