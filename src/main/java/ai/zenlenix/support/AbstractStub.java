/*
 * Declares an empty abstract base class with no members.
 */
package ai.zenlenix.support;

public abstract class AbstractStub {
}
