/*
 * Static JDOM helpers: parse reads XML from a Reader into a Document with a fresh SAXBuilder per
 * call, and write puts a Document back out.
 */
package xml;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes the XML documents of project files and service capabilities.
 */
public final class ProjectXml {

    private ProjectXml() {
    }

    public static Document parse(Reader reader) throws JDOMException, IOException {
        return new SAXBuilder().build(reader);
    }

    /**
     * Writes the document as UTF-8 without reformatting, so the text of scripts and labels keeps
     * its white space.
     */
    public static void write(Document document, Writer writer) throws IOException {
        // The encoding only goes into the XML declaration, while the Writer decides the real
        // bytes, so callers must pass a UTF-8 writer.
        new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8")).output(document, writer);
    }
}
