/*
 * Declares an abstract base that implements B_2 and adds no members.
 */
package androidx.lifecycle;

public abstract class y_2 implements B_2 {
}
