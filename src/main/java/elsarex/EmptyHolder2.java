/*
 * Declares an empty, package-private final class with no fields or methods.
 */
package elsarex;

final class EmptyHolder2 {
}
