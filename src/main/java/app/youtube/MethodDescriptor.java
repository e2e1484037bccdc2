/*
 * Keeps the accepted option classes in declaration order; the array is empty when the method takes
 * no options.
 */
package app.youtube;

/** What a method accepts: the option types it supports. */
public final class MethodDescriptor {
    public final Class[] optionTypes;

    public MethodDescriptor(Class... optionTypes) {
        this.optionTypes = optionTypes;
    }
}
