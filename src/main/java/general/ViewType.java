/*
 * An enum of two sides, LEFT and RIGHT, with no fields or methods.
 */
package general;

public enum ViewType {
    LEFT, RIGHT
}
