/*
 * Keys of MethodRegistry.descriptors; a constant with no entry there looks up as null.
 */
package app.youtube;

/** The request methods that MethodOption can carry options for. */
public enum MethodType {
    GET,
    HEAD,
    POST
}
