/*
 * Resolves every external entity of a WebDAV reply to empty input, so that parsing never reads a
 * file or the network.
 */
package com.talvavel.tv.legacy.data;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

final class DavEntityResolver implements EntityResolver {
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
