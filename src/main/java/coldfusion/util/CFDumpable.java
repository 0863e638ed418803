/*
 * Implementers supply the text that the dump shows as the object's heading.
 */
package coldfusion.util;

/**
 * An object that the page language's dump shows under its label.
 */
public interface CFDumpable {

    String getLabel();
}
