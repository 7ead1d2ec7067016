/*
 * The time watch events are stamped with.
 */
package g;

public interface Clock {
    long now();
}
