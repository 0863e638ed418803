package coldfusion.runtime;

/**
 * A scope that the server itself fills, such as the server scope and its coldfusion structure.
 */
public class ProtectedScope extends Struct {
}
