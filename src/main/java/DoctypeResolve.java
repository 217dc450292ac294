import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Answers every external entity, such as the PropertyList DTD named in an iTunes library's
 * DOCTYPE, with empty input, so the library parses without the network.
 */
class DoctypeResolve implements EntityResolver {
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
