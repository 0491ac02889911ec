/*
 * A marker interface with no methods; implementing it adds no behaviour.
 */
package general;

public interface EditMessageListener {
}
