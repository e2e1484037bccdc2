/*
 * Tests one option against candidate classes, such as a descriptor's optionTypes, to find which
 * type accepts it.
 */
package app.youtube;

import java.util.function.Predicate;

/** Kind 0: whether an option type accepts the option. */
public final class OptionMatcher implements Predicate<Class> {
    public final Object option;
    public final int kind;

    public OptionMatcher(Object option, int kind) {
        this.option = option;
        this.kind = kind;
    }

    @Override
    public boolean test(Class type) {
        // isInstance is false for a null option, so null matches no type.
        return type.isInstance(option);
    }
}
