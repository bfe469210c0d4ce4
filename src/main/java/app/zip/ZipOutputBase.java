/*
 * Empty abstract OutputStream subclass that adds no members of its own.
 */
package app.zip;

import java.io.OutputStream;

public abstract class ZipOutputBase extends OutputStream {

}
