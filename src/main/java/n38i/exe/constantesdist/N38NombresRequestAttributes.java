/*
 * Declares an empty interface with no constants or methods.
 */
package n38i.exe.constantesdist;

public interface N38NombresRequestAttributes {
}
