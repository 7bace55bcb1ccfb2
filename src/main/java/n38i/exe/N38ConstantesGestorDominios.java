/*
 * Declares an empty class with no members, state or behaviour.
 */
package n38i.exe;

public class N38ConstantesGestorDominios {
}
